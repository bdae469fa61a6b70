package pang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 9 to 13 in a level started from the menu, then the rules they rest on. */
public class LevelTest {
    @After
    public void leaveTheLevel() {
        Emulator.backToMenu();
    }

    @Before
    public void toMainMenu() {
        Emulator.startToMenu();
        if (GameCanvas.cheatEnabled == 0) {
            Emulator.cheat(0);
            Emulator.cheat(1);
        }
    }

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) Emulator.field("levelBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    private static int activeDrops() {
        int count = 0;
        for (int i = 0; i < GameCanvas.dropCount; i++) {
            if (GameCanvas.drops[i].active) {
                count++;
            }
        }
        return count;
    }

    /** Freezes the balls, as the stop item does, with ball 0 moved to (x, y). */
    private static void freezeBalls(int x, int y) {
        synchronized (GameCanvas.instance) {
            GameCanvas.hitCooldown = 127;
            GameCanvas.enemies[0].fixedX = x << 16;
            GameCanvas.enemies[0].fixedY = y << 16;
            GameCanvas.enemies[0].pixelX = x;
            GameCanvas.enemies[0].pixelY = y;
            GameCanvas.enemies[0].updateSortKeys();
        }
    }

    @Test
    public void aLevelStartsWithItsBlocksBallsPlayerAndBanner() {
        Emulator.enterLevel(4);
        synchronized (GameCanvas.instance) {
            assertTrue("banner", GameCanvas.tickCounter <= 20);
            for (int i = 0; i < 638; i++) {
                assertEquals("cell " + i, GameCanvas.levelData[4 * 638 + i] & 31, GameCanvas.tileMap[i] & 31);
            }
            short[] balls = GameConstants.LEVEL_BALLS[4];
            for (int i = 0; i < GameCanvas.enemyCount; i++) {
                assertEquals(i < balls.length / 3, GameCanvas.enemies[i].active);
            }
            assertEquals(balls[0] * 4 / 6, GameCanvas.enemies[0].pixelX);
            assertEquals(balls[1] * 5 / 7, GameCanvas.enemies[0].pixelY);
            assertEquals(GameConstants.PLAYER_STARTS[8] * 4 + 2, GameCanvas.playerX >> 16);
            assertEquals(GameConstants.LEVEL_TIMES[4] * 10, GameCanvas.timeRemaining);
            // the platform's block over the world's background
            assertEquals(0x969696, pixel(1, 61));
            assertEquals(0x965a3c, pixel(1, 1));
        }
        assertEquals("the feet rest on the floor", 103, Emulator.playerY());
        Emulator.waitFor(() -> GameCanvas.tickCounter > 24, 3000);
        assertTrue("balls move after the banner", GameCanvas.enemies[0].pixelY != GameConstants.LEVEL_BALLS[4][1] * 5 / 7);
    }

    @Test
    public void thePlayerWalksClimbsFallsAndStepsUp() {
        Emulator.playLevel(4);
        Emulator.hold(Emulator.RIGHT);
        Emulator.ticks(4);
        Emulator.release(Emulator.RIGHT);
        Emulator.ticks(3);
        int stopped = Emulator.playerX();
        assertTrue(stopped > 62);
        Emulator.ticks(3);
        assertEquals("stops on release", stopped, Emulator.playerX());

        Emulator.holdUntil(Emulator.LEFT, () -> Emulator.playerX() < 38);
        Emulator.holdUntil(Emulator.UP, () -> GameCanvas.gameState == 8 && Emulator.playerY() == 53);
        assertEquals("centred on the ladder", 34, Emulator.playerX());
        Emulator.holdUntil(Emulator.DOWN, () -> GameCanvas.gameState == 8 && Emulator.playerY() == 103);
        assertEquals("climbed down the ladder", 34, Emulator.playerX());

        Emulator.holdUntil(Emulator.UP, () -> GameCanvas.gameState == 8 && Emulator.playerY() == 53);
        Emulator.holdUntil(Emulator.RIGHT, () -> GameCanvas.onGround == 2);
        Emulator.waitFor(() -> Emulator.playerY() == 103, 3000);
        Emulator.holdUntil(Emulator.RIGHT, () -> Emulator.playerY() == 98);
        assertTrue("on the one-cell block", Emulator.playerX() > 80);
        Emulator.holdUntil(Emulator.RIGHT, () -> Emulator.playerX() == 114);
        assertEquals("off the block", 103, Emulator.playerY());
        Emulator.holdUntil(Emulator.LEFT, () -> Emulator.playerX() == 2);
    }

    @Test
    public void eachWeaponFiresItsShotsWhichStopAtBlocksAndPassLadders() {
        Emulator.playLevel(4);
        freezeBalls(100, 10);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals("weapon 0: one wire", 1, activeDrops());
        Emulator.waitFor(() -> activeDrops() == 0, 3000);

        GameCanvas.weaponMode = 1;
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals("weapon 1: two wires", 2, activeDrops());
        Emulator.waitFor(() -> activeDrops() == 0, 3000);

        GameCanvas.weaponMode = 2;
        Emulator.press(Emulator.FIRE);
        assertEquals(2, GameCanvas.drops[0].mode);
        for (int i = 0; i < 4; i++) {
            assertTrue(GameCanvas.drops[0].slotState[i] != 0);
        }
        Emulator.waitFor(() -> activeDrops() == 0, 3000);

        // The hook stops under the platform and holds 30 + 15 ticks.
        GameCanvas.weaponMode = 3;
        Emulator.holdUntil(Emulator.LEFT, () -> Emulator.playerX() < 20);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameCanvas.drops[0].phase == 1, 2000);
        int held = GameCanvas.tickCounter;
        assertEquals(65, GameCanvas.drops[0].slotY[0]);
        Emulator.waitFor(() -> GameCanvas.drops[0].phase == 2, 5000);
        Emulator.waitFor(() -> !GameCanvas.drops[0].active, 5000);
        int ticks = GameCanvas.tickCounter - held;
        assertTrue("held " + ticks, ticks >= 44 && ticks <= 47);

        // Through the ladder's cells up to the ceiling.
        GameCanvas.playerX = 34 << 16;
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameCanvas.drops[0].phase == 1, 2000);
        assertEquals(0, GameCanvas.drops[0].slotY[0]);
    }

    @Test
    public void aHitBallPopsForItsScoreAndSplitsDownToTheSmallest() {
        Emulator.playLevel(0);
        for (int kind = 0; kind < 4; kind++) {
            final int target = kind;
            int x = Emulator.playerX();
            synchronized (GameCanvas.instance) {
                for (int i = 1; i < GameCanvas.enemyCount; i++) {
                    GameCanvas.enemies[i].active = GameCanvas.enemies[i].active && GameCanvas.enemies[i].state != 0;
                }
                for (int i = 0; i < GameCanvas.bubbleCount; i++) {
                    GameCanvas.bubbles[i].active = false;
                }
            }
            freezeBalls(x, 70);
            assertEquals(kind, GameCanvas.enemies[0].kind);
            int score = GameCanvas.score;
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor(() -> GameCanvas.enemies[0].timer != 0, 3000);
            synchronized (GameCanvas.instance) {
                assertEquals(GameConstants.enemyScores[kind], GameCanvas.score - score);
                if (kind < 3) {
                    assertEquals(kind + 1, GameCanvas.enemies[0].kind);
                    assertTrue(GameCanvas.enemies[1].active);
                    assertEquals(kind + 1, GameCanvas.enemies[1].kind);
                } else {
                    assertEquals("the smallest pops", 1, GameCanvas.enemies[0].state);
                }
            }
            Emulator.waitFor(() -> GameCanvas.enemies[0].timer == 0, 3000);
        }
        assertFalse("gone after its pop effect", GameCanvas.enemies[0].active);
    }

    @Test
    public void aWireBreaksAChainRestoresTheBackgroundAndDropsItsItem() {
        Emulator.playLevel(0);
        freezeBalls(100, 10);
        Emulator.holdUntil(Emulator.LEFT, () -> Emulator.playerX() < 24);
        int score = GameCanvas.score;
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameCanvas.tileMap[7 * 29 + 3] == 0, 3000);
        synchronized (GameCanvas.instance) {
            int columns = 0;
            for (int i = 0; i < 6; i++) {
                assertEquals(0, GameCanvas.tileMap[7 * 29 + 3 + i]);
                assertEquals("crumbles", 7, GameCanvas.effects[i * 4 + 3]);
                columns |= 1 << GameCanvas.effects[i * 4 + 2];
            }
            assertEquals(0x1f8, columns);
            assertEquals(500, GameCanvas.score - score);
            assertTrue(GameCanvas.bubbles[0].active);
            assertEquals("item code 1: the double wire", 0, GameCanvas.bubbles[0].type);
        }
        Emulator.waitFor(() -> GameCanvas.effects[0] == 0, 3000);
        assertEquals("background again", 0x506eaa, pixel(12, 36));
    }
}
