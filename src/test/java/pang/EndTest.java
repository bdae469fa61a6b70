/*
 * Drives the running MIDlet through how a level ends (time running out, being hit, game over with
 * a high score, clearing a level and the last one), then pausing and sound, then calls the
 * high-score insertion and the record save directly. The MIDlet starts once per JVM and every test
 * shares it, so each one begins at the main menu with no progress and sound on, and each leaves
 * through Emulator.backToMenu with the score and table reset. Writes to GameCanvas statics are
 * made under the canvas lock, so no game tick runs between them.
 */
package pang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 16 to 22 through the real MIDlet, then the rules they rest on. */
public class EndTest {
    /**
     * With levelReached 0, Play opens level 1's map instead of the level list, and with soundOn 1
     * the sound test's first round finds sound on.
     */
    @Before
    public void toMainMenu() {
        Emulator.startToMenu();
        MainClass.instance.levelReached = 0;
        MainClass.instance.soundOn = 1;
    }

    @After
    public void leave() {
        Emulator.backToMenu();
        // Restores the score and the default table, so a high score entered by one test does not
        // shift the table the next test expects.
        GameCanvas.score = 0;
        System.arraycopy(GameConstants.DEFAULT_HI_SCORES, 0, MainClass.instance.hiScores, 0, 5);
    }

    /** Play with no progress: the map, then level 1 once its banner is over. */
    private static void newGame() {
        // FIRE_KEY on the main menu starts play and, with no progress, opens the map (screen 3).
        // Three frames pass there before the next press, as in Emulator.enterLevel.
        Emulator.press(Emulator.FIRE_KEY);
        Emulator.waitFor(() -> GameCanvas.screenState == 3, 2000);
        Emulator.ticks(3);
        Emulator.press(Emulator.FIRE_KEY);
        // A tickCounter above 21 is the same sign that the banner is over which Emulator.playLevel
        // waits for.
        Emulator.waitFor(() -> GameCanvas.screenState == 4 && GameCanvas.tickCounter > 21, 5000);
    }

    /**
     * Puts ball 0 on the player and stops its vertical motion, so the next tick finds them
     * overlapping. pixelX and pixelY are set to the 16.16 position shifted right by 16, matching
     * fixedX and fixedY.
     */
    private static void touchThePlayer() {
        synchronized (GameCanvas.instance) {
            Enemy2 ball = GameCanvas.balls[0];
            ball.fixedX = GameCanvas.playerX;
            ball.fixedY = GameCanvas.playerY;
            ball.velY = 0;
            ball.pixelX = ball.fixedX >> 16;
            ball.pixelY = ball.fixedY >> 16;
        }
    }

    @Test
    public void timeRunningOutCostsALifeOrEndsTheGame() {
        newGame();
        synchronized (GameCanvas.instance) {
            // stopTimer holds the balls still so none reaches the player while the clock runs
            // down. timeRemaining counts tenths of a second, so 10 is one second.
            GameCanvas.stopTimer = 127;
            GameCanvas.timeRemaining = 10;
        }
        Emulator.waitFor(() -> GameCanvas.gameState == 12, 2000);
        // After the time-up state (12) the level restarts in state 8 with one life fewer. The
        // clock is back to level 1's 100 seconds, or 1000 tenths, give or take the 30 tenths that
        // may already have run.
        Emulator.waitFor(() -> GameCanvas.lives == 2 && GameCanvas.gameState == 8, 5000);
        assertEquals("the level restarts", GameConstants.LEVEL_TIMES[0] * 10, GameCanvas.timeRemaining, 30);
        synchronized (GameCanvas.instance) {
            GameCanvas.stopTimer = 127;
            // With one life left, running out again ends the game on screen 6. FIRE then leads to
            // the main menu itself (subScreen 1) rather than the table, since no high score was
            // made.
            GameCanvas.lives = 1;
            GameCanvas.timeRemaining = 10;
        }
        Emulator.waitFor(() -> GameCanvas.screenState == 6, 5000);
        Emulator.ticks(3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameCanvas.screenState == 1, 2000);
        assertEquals(1, Emulator.subScreen());
    }

    @Test
    public void aBallThrowsThePlayerOffUnlessShielded() {
        newGame();
        // The shield takes the first touch: it drops to 0, safeTimer starts, and the player is not
        // thrown off (state 10). The test waits for safeTimer to run out so that the second touch
        // counts.
        GameCanvas.shield = 1;
        touchThePlayer();
        Emulator.waitFor(() -> GameCanvas.shield == 0, 2000);
        assertTrue("safe for a while", GameCanvas.safeTimer > 0);
        assertTrue(GameCanvas.gameState != 10);
        Emulator.waitFor(() -> GameCanvas.safeTimer == 0, 5000);

        touchThePlayer();
        // Without a shield, the touch throws the player off: deathStep advances, then the level
        // restarts with 2 lives, and lastLives follows lives to 2.
        Emulator.waitFor(() -> GameCanvas.gameState == 10, 2000);
        Emulator.waitFor(() -> GameCanvas.deathStep > 0, 5000);
        Emulator.waitFor(() -> GameCanvas.lives == 2 && GameCanvas.gameState == 8, 8000);
        Emulator.waitFor(() -> GameCanvas.lastLives == 2, 3000);
    }

    @Test
    public void aHighFinalScoreEntersTheTableWhichOpens() throws Exception {
        newGame();
        synchronized (GameCanvas.instance) {
            // 35000 falls between the table's 40000 and 30000, and with one life this touch ends
            // the game.
            GameCanvas.score = 35000;
            GameCanvas.lives = 1;
        }
        touchThePlayer();
        Emulator.waitFor(() -> GameCanvas.screenState == 6, 8000);
        assertEquals("the game-over screen keeps the score", 35000, GameCanvas.score);
        Emulator.ticks(3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameCanvas.screenState == 1, 2000);
        // subScreen 0 is the high-score table, shown in place of the menu.
        assertEquals("the table instead of the menu", 0, Emulator.subScreen());
        // 35000 enters at index 2, pushing 30000 and 20000 down one place and dropping 10000.
        int[] table = {50000, 40000, 35000, 30000, 20000};
        assertArrayEquals(table, MainClass.instance.hiScores);
        // The record holds the five scores at indices 0 to 4, so indices 2 and 4 show that the new
        // table was saved.
        int[] saved = Emulator.savedRecord();
        assertEquals(35000, saved[2]);
        assertEquals(20000, saved[4]);
    }

    @Test
    public void clearingALevelPaysTheTimeBonusSavesProgressAndGoesOn() throws Exception {
        newGame();
        Emulator.popAllBalls();
        // State 11 is the clear state; it plays the win tune.
        Emulator.waitFor(() -> GameCanvas.gameState == 11, 2000);
        assertTrue("win tune", GameCanvas.currentMidi == GameCanvas.musicWin);
        int score;
        int bonus;
        synchronized (GameCanvas.instance) {
            score = GameCanvas.score;
            // The bonus is the whole seconds left times 100. For example, 873 tenths gives 873 /
            // 10 = 87, which pays 8700. The score and the clock are read under the lock so both
            // come from the same tick.
            bonus = GameCanvas.timeRemaining / 10 * 100;
        }
        Emulator.waitFor(() -> GameCanvas.screenState == 3, 5000);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(score + bonus, GameCanvas.score);
        assertEquals(1, MainClass.instance.levelReached);
        // Index 5 of the record is levelReached, saved as the cleared level's successor.
        assertEquals(1, Emulator.savedRecord()[5]);
        Emulator.ticks(3);
        Emulator.press(Emulator.FIRE_KEY);
        Emulator.waitFor(() -> GameCanvas.screenState == 4, 2000);
        // FIRE_KEY on this map starts the next level (index 1), not level 1 again.
        assertEquals(1, GameCanvas.currentLevel);
    }

    @Test
    public void progressIsSavedOnlyWhenHigher() throws Exception {
        // Clearing level index 0 would reach 1, which is below the stored 5, so the stored value
        // must stay 5.
        MainClass.instance.levelReached = 5;
        Emulator.playLevel(0);
        Emulator.popAllBalls();
        Emulator.waitFor(() -> GameCanvas.screenState == 3, 8000);
        assertEquals(5, MainClass.instance.levelReached);
    }

    @Test
    public void clearingTheLastLevelShowsTheEnding() {
        // playLevel needs every level open to browse to index 19, so the second cheat sequence is
        // typed on the main menu first.
        Emulator.cheat(1);
        Emulator.playLevel(19);
        Emulator.popAllBalls();
        // Screen 8 is the ending shown after the last level; FIRE returns to the main menu.
        Emulator.waitFor(() -> GameCanvas.screenState == 8, 8000);
        Emulator.ticks(3);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameCanvas.screenState == 1, 2000);
    }

    @Test
    public void pauseFreezesTheLevelThenContinuesOrQuits() {
        newGame();
        // RIGHT_SOFT opens the pause menu. DOWN moves to selection 1 and UP back to 0, the entry
        // that continues.
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(GameCanvas.menuState != 0);
        int tick = GameCanvas.tickCounter;
        int y = GameCanvas.balls[0].fixedY;
        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameCanvas.menuSelection);
        Emulator.press(Emulator.UP);
        assertEquals(0, GameCanvas.menuSelection);
        // Each press waits for frames to be drawn, and frames run paused or not. So an unchanged
        // tickCounter and ball height show that play itself did not advance.
        assertEquals("frozen", tick, GameCanvas.tickCounter);
        assertEquals(y, GameCanvas.balls[0].fixedY);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("continue", 0, GameCanvas.menuState);
        Emulator.ticks(3);
        assertTrue(GameCanvas.tickCounter > tick);

        // The host hides the MIDlet.
        GameCanvas.instance.hideNotify();
        // hideNotify opens the same pause menu. DOWN and then FIRE_KEY choose the entry at index
        // 1, which quits to the main menu.
        assertTrue(GameCanvas.menuState != 0);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE_KEY);
        Emulator.waitFor(() -> GameCanvas.screenState == 1, 2000);
        assertEquals(1, Emulator.subScreen());
    }

    @Test
    public void soundStartsThePlayerOnlyWhenOn() throws Exception {
        // This runs with sound on and then off. Each round quits the level and starts a new game
        // from the menu.
        for (int sound = 1; sound >= 0; sound--) {
            MainClass.instance.soundOn = sound;
            newGame();
            assertTrue(GameCanvas.currentMidi == GameCanvas.musicBreak);
            // 300 is the MMAPI Player's PREFETCHED state, so the music is loaded even with sound
            // off.
            assertEquals("prefetched", 300, GameCanvas.musicPlayer.getState());
            synchronized (GameCanvas.instance) {
                // Ball 0 is held still at the player's column at height 60, so a wire fired from
                // below pops it. updateHitCoeffs is called after the position is set directly.
                GameCanvas.stopTimer = 127;
                GameCanvas.balls[0].fixedX = GameCanvas.playerX;
                GameCanvas.balls[0].fixedY = 60 << 16;
                GameCanvas.balls[0].pixelX = GameCanvas.playerX >> 16;
                GameCanvas.balls[0].pixelY = 60;
                GameCanvas.balls[0].updateHitCoeffs();
            }
            Emulator.fire();
            Emulator.waitFor(() -> GameCanvas.balls[0].kind == 1, 2000);
            // Ball 0 turning into kind 1 marks the pop. The player then reaches STARTED (400) only
            // when sound is on.
            assertEquals("the pop sound", sound == 1 ? 400 : 300, GameCanvas.musicPlayer.getState());
            Emulator.quitLevel();
        }
    }

    @Test
    public void aScoreEntersTheTableAtItsPlaceShiftingLowerOnesDown() throws Exception {
        // insertHighScore is private and static, so it is reached by reflection and invoked with
        // no instance.
        Method insert = GameCanvas.class.getDeclaredMethod("insertHighScore");
        insert.setAccessible(true);
        int[][] tables = {{60000, 50000, 40000, 30000, 20000}, {50000, 40000, 30000, 25000, 20000},
            {50000, 40000, 30000, 20000, 15000}, {50000, 40000, 30000, 20000, 10000}};
        // 60000 enters at the top, 25000 below 30000, and 15000 below 20000, each dropping 10000.
        // A 10000 only ties the lowest entry, so it stays out and the method returns false.
        int[] scores = {60000, 25000, 15000, 10000};
        synchronized (GameCanvas.instance) {
            for (int i = 0; i < scores.length; i++) {
                System.arraycopy(GameConstants.DEFAULT_HI_SCORES, 0, MainClass.instance.hiScores, 0, 5);
                GameCanvas.score = scores[i];
                assertEquals(i < 3, insert.invoke(null));
                assertArrayEquals(tables[i], MainClass.instance.hiScores);
            }
        }
    }

    @Test
    public void theRecordIsWrittenInTheOrderItIsRead() throws Exception {
        MainClass main = MainClass.instance;
        main.hiScores = new int[] {9, 8, 7, 6, 5};
        main.levelReached = 4;
        main.soundOn = 0;
        main.lives = 2;
        main.maxScore = 1;
        main.saveRecord((byte) 0);
        // The record is read back as five scores, levelReached, soundOn, lives and maxScore, in
        // that order.
        assertArrayEquals(new int[] {9, 8, 7, 6, 5, 4, 0, 2, 1}, Emulator.savedRecord());
        main.hiScores = new int[5];
        main.soundOn = 1;
        main.saveRecord((byte) 0);
        // With soundOn 1, index 6 changes from the 0 written before.
        assertFalse(Emulator.savedRecord()[6] == 0);
    }
}
