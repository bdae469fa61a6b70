/*
 * Tests the menu screens by pressing keys through Emulator and reading the menu's private fields
 * by name. Setup starts each test on the main menu, subScreen 1, with Play centred at index 2, so
 * key counts are measured from there. Covered here are scrolling with wrap, the high-score reset
 * and save, help pages, the sound option and the byte it saves, starting and selecting levels, and
 * cheats. Teardown clears levelReached so unlocked levels do not carry into the next test.
 */
package pang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void toMainMenu() {
        Emulator.startToMenu();
        assertEquals(1, Emulator.subScreen());
        assertEquals(0, menuType());
        assertEquals("the centred item is play", 2, menuIndex());
    }

    @After
    public void noProgress() {
        // Progress lives on the shared MainClass instance, so a level unlocked by one test would
        // otherwise change the next test's level select.
        MainClass.instance.levelReached = 0;
    }

    private static int menuIndex() {
        // Emulator.field returns the field boxed, and these fields are bytes.
        return ((Byte) Emulator.field("menuIndex")).intValue();
    }

    private static int menuType() {
        return ((Byte) Emulator.field("menuType")).intValue();
    }

    @Test
    public void mainMenuScrollsBothWaysWithWrap() {
        // The labels are joined with no separator; the first 25 characters are the five items in
        // index order, so index 2 is Play.
        assertEquals("ScoresHelpPlayOptionsExit", ((String) Emulator.field("menuText")).substring(0, 25));
        Emulator.press(Emulator.RIGHT);
        // RIGHT and DOWN both step forward, 2 to 3 to 4.
        Emulator.press(Emulator.DOWN);
        assertEquals(4, menuIndex());
        Emulator.press(Emulator.RIGHT);
        // Stepping forward from the last item wraps to 0, and UP wraps back to 4.
        assertEquals(0, menuIndex());
        Emulator.press(Emulator.UP);
        assertEquals(4, menuIndex());
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(2, menuIndex());
    }

    @Test
    public void highScoresResetToTheDefaultsAndSave() throws Exception {
        MainClass.instance.hiScores[0] = 99;
        Emulator.press(Emulator.LEFT);
        // Two steps back from Play reach Scores at index 0, which FIRE_KEY opens as subScreen 0.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE_KEY);
        assertEquals(0, Emulator.subScreen());
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, Emulator.subScreen());
        assertEquals(GameConstants.DEFAULT_HI_SCORES[0], MainClass.instance.hiScores[0]);
        // The reset is stored as well: record byte 0 holds the default top score.
        assertEquals(GameConstants.DEFAULT_HI_SCORES[0], Emulator.savedRecord()[0]);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, Emulator.subScreen());
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT_SOFT);
        // On the main menu these keys leave subScreen at 1.
        Emulator.press(Emulator.FIRE_KEY);
        assertEquals(1, Emulator.subScreen());
    }

    @Test
    public void helpTurnsItsTenPagesAndReturns() {
        Emulator.press(Emulator.LEFT);
        // On Help, the right soft key opens the pages as subScreen 2.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, Emulator.subScreen());
        for (int i = 0; i < 12; i++) {
            Emulator.press(Emulator.DOWN);
        }
        // Twelve DOWN presses stop at page 9, the last of ten, without wrapping.
        assertEquals(9, ((Byte) Emulator.field("pageIndex")).intValue());
        Emulator.press(Emulator.UP);
        assertEquals(8, ((Byte) Emulator.field("pageIndex")).intValue());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, Emulator.subScreen());
    }

    @Test
    public void optionsToggleTheSoundLabelAndBackSavesIt() throws Exception {
        Emulator.press(Emulator.RIGHT);
        // Options keeps subScreen 1 but switches menuType to 1, whose text lists the sound label
        // before Back.
        Emulator.press(Emulator.FIRE_KEY);
        assertEquals(1, menuType());
        assertTrue(((String) Emulator.field("menuText")).startsWith("Sound: onBack"));
        Emulator.press(Emulator.FIRE_KEY);
        assertEquals(0, MainClass.instance.soundOn);
        assertTrue(((String) Emulator.field("menuText")).startsWith("Sound: offBack"));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE_KEY);
        assertEquals(0, menuType());
        // Leaving through Back saves soundOn as record byte 6.
        assertEquals(0, Emulator.savedRecord()[6]);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE_KEY);
        Emulator.press(Emulator.FIRE_KEY);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE_KEY);
        // The second round turns sound back on and leaves through Back, reached with DOWN, saving
        // 1.
        assertEquals(1, Emulator.savedRecord()[6]);
    }

    @Test
    public void playWithNoProgressStartsANewGameAtLevelOne() {
        // Lives are zeroed first, so the 3 below must come from starting a new game.
        GameCanvas.lives = 0;
        Emulator.press(Emulator.FIRE_KEY);
        assertEquals(3, GameCanvas.screenState);
        assertEquals(3, GameCanvas.lives);
        assertEquals(0, GameCanvas.currentLevel);
        Emulator.press(Emulator.FIRE_KEY);
        // A second FIRE_KEY on screenState 3 starts the level, screenState 4.
        Emulator.waitFor(() -> GameCanvas.screenState == 4, 2000);
        assertEquals(0, GameCanvas.currentLevel);
        Emulator.quitLevel();
    }

    @Test
    public void levelSelectBrowsesWithWrapAndLocksLevelsPastTheProgress() {
        MainClass.instance.levelReached = 2;
        Emulator.press(Emulator.FIRE_KEY);
        assertEquals(5, Emulator.subScreen());
        assertEquals(0, GameCanvas.currentLevel);
        Emulator.press(Emulator.LEFT);
        // LEFT from level 0 wraps to 19, the last of twenty; four RIGHT presses go 19, 0, 1, 2, 3.
        assertEquals(19, GameCanvas.currentLevel);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(3, GameCanvas.currentLevel);
        Emulator.press(Emulator.FIRE_KEY);
        Emulator.press(Emulator.RIGHT_SOFT);
        // Level 3 lies past levelReached 2, so neither FIRE_KEY nor the right soft key leaves the
        // selector.
        assertEquals("locked: no start, no way back", 5, Emulator.subScreen());
        assertEquals(1, GameCanvas.screenState);
        Emulator.press(Emulator.LEFT);
        assertEquals(2, GameCanvas.currentLevel);
        assertEquals("browsing starts nothing", 5, Emulator.subScreen());
        assertEquals(1, GameCanvas.screenState);
        Emulator.press(Emulator.LEFT_SOFT);
        // The left soft key starts the browsed level if it is within reach.
        assertEquals(3, GameCanvas.screenState);
        assertEquals(2, GameCanvas.currentLevel);
        Emulator.press(Emulator.FIRE_KEY);
        Emulator.waitFor(() -> GameCanvas.screenState == 4, 2000);
        Emulator.quitLevel();
    }

    @Test
    public void cheatsToggleInvincibilityAndUnlockEveryLevel() {
        // Cheat 0 switches invincibility on and off; cheat 1 unlocks every level, so level 19
        // starts with levelReached 0.
        Emulator.cheat(0);
        assertTrue(GameCanvas.cheatEnabled != 0);
        Emulator.cheat(0);
        assertEquals(0, GameCanvas.cheatEnabled);
        Emulator.cheat(1);
        Emulator.press(Emulator.FIRE_KEY);
        assertEquals(5, Emulator.subScreen());
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE_KEY);
        assertEquals(3, GameCanvas.screenState);
        assertEquals(19, GameCanvas.currentLevel);
        Emulator.press(Emulator.FIRE_KEY);
        Emulator.waitFor(() -> GameCanvas.screenState == 4, 2000);
        Emulator.quitLevel();
    }
}
