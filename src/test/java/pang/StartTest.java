package pang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsToTheMainMenuWithEverySheetLoaded() {
        Emulator.startToMenu();
        Sprite[] sheets = {GameCanvas.textSheet, GameCanvas.smallTextSheet, GameCanvas.enemySheet, GameCanvas.ballSheet,
            GameCanvas.digitSheet, GameCanvas.hudSheet, GameCanvas.blockSheet, GameCanvas.borderSheet, GameCanvas.iconSheet,
            GameCanvas.playerSheet, GameCanvas.shieldSheet, GameCanvas.shotSheet, GameCanvas.frameSheet};
        for (int i = 0; i < sheets.length; i++) {
            assertNotNull("sheet " + i, sheets[i].collision);
            for (int j = 0; j < sheets[i].frames.length; j++) {
                assertNotNull("sheet " + i + " frame " + j, sheets[i].frames[j]);
            }
        }
        System.out.println("screen " + GameCanvas.screenState + " hi " + MainClass.instance.hiScores[0] + " stage " + MainClass.instance.stage);
        int nonZero = 0;
        for (int i = 0; i < GameCanvas.levelData.length; i++) {
            if (GameCanvas.levelData[i] != 0) nonZero++;
        }
        assertTrue(nonZero > 0);
        assertEquals(1, GameCanvas.screenState);
    }
}
