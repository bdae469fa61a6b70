/*
 * Tests the level through Emulator in two ways. The first tests start a real level from the menu
 * and drive it with key presses and ticks. The later tests hold the lock on GameCanvas.instance
 * and call ball, shot and block methods directly on a field cleared by emptyField. The helpers
 * read level pixels, count live shots, freeze balls at a point, place blocks and step a shot by
 * hand. All tests share GameCanvas's static state, which the @Before and @After steps enter and
 * leave through Emulator.
 */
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
    /**
     * JUnit runs this after each test, pass or fail, so a test that stops inside a level still
     * goes back to the menu before the next one starts.
     */
    @After
    public void leaveTheLevel() {
        Emulator.backToMenu();
    }

    @Before
    public void toMainMenu() {
        Emulator.startCheating();
    }

    /**
     * getRGB gives ARGB, so the mask drops the alpha byte to compare with 0xRRGGBB constants: an
     * opaque 0xff969696 reads as 0x969696.
     */
    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ((Image) Emulator.field("levelBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Only the first harpoonCount entries are scanned, so a shot beyond that count is never
     * counted.
     */
    private static int activeDrops() {
        int count = 0;
        for (int i = 0; i < GameCanvas.harpoonCount; i++) {
            if (GameCanvas.harpoons[i].active) {
                count++;
            }
        }
        return count;
    }

    /** Freezes the balls, as the stop item does, with ball 0 moved to (x, y). */
    private static void freezeBalls(int x, int y) {
        // Positions live twice, as 16.16 fixed point and as whole pixels, and both are written
        // under the canvas lock so they agree: x = 100 gives fixedX 100 << 16 = 6553600.
        synchronized (GameCanvas.instance) {
            GameCanvas.stopTimer = 127;
            GameCanvas.balls[0].fixedX = x << 16;
            GameCanvas.balls[0].fixedY = y << 16;
            GameCanvas.balls[0].pixelX = x;
            GameCanvas.balls[0].pixelY = y;
            // The hit coefficients are rebuilt after the move, as ball() does after spawn, since
            // they depend on the position just written.
            GameCanvas.balls[0].updateHitCoeffs();
        }
    }

    @Test
    public void aLevelStartsWithItsBlocksBallsPlayerAndBanner() {
        Emulator.enterLevel(4);
        synchronized (GameCanvas.instance) {
            // The banner shows while tickCounter is still at most 20; later checks wait past 24
            // for play to begin.
            assertTrue("banner", GameCanvas.tickCounter <= 20);
            // 638 cells are 22 rows of 29 columns, and level 4's data starts at 4 * 638. Only the
            // low five bits are compared, so flag bits such as 0x8000 that block() sets are
            // ignored.
            for (int i = 0; i < 638; i++) {
                assertEquals("cell " + i, GameCanvas.levelData[4 * 638 + i] & 31, GameCanvas.tileMap[i] & 31);
            }
            // LEVEL_BALLS holds three shorts per ball, so length / 3 balls are active and every
            // later slot is inactive.
            short[] balls = GameConstants.LEVEL_BALLS[4];
            for (int i = 0; i < GameCanvas.ballCount; i++) {
                assertEquals(i < balls.length / 3, GameCanvas.balls[i].active);
            }
            // Stored coordinates are scaled on load, x by 4/6 and y by 5/7: a stored x of 150
            // gives pixel 100.
            assertEquals(balls[0] * 4 / 6, GameCanvas.balls[0].pixelX);
            assertEquals(balls[1] * 5 / 7, GameCanvas.balls[0].pixelY);
            // Entry 8 is 2 * 4, so the start table holds two values per level. The start value
            // times 4 plus 2 is the player's pixel x, read from the 16.16 playerX.
            assertEquals(GameConstants.PLAYER_STARTS[8] * 4 + 2, GameCanvas.playerX >> 16);
            assertEquals(GameConstants.LEVEL_TIMES[4] * 10, GameCanvas.timeRemaining);
            // the platform's block over the world's background
            assertEquals(0x969696, pixel(1, 61));
            assertEquals(0x965a3c, pixel(1, 1));
        }
        assertEquals("the feet rest on the floor", 103, Emulator.playerY());
        Emulator.waitFor(() -> GameCanvas.tickCounter > 24, 3000);
        assertTrue("balls move after the banner", GameCanvas.balls[0].pixelY != GameConstants.LEVEL_BALLS[4][1] * 5 / 7);
    }

    @Test
    public void thePlayerWalksClimbsFallsAndStepsUp() {
        // Unlike enterLevel, playLevel is used by tests that need to move at once, so none of them
        // waits for the banner.
        Emulator.playLevel(4);
        Emulator.hold(Emulator.RIGHT);
        Emulator.ticks(4);
        Emulator.release(Emulator.RIGHT);
        // Three ticks after release let the player settle, and the three after that must not move
        // him.
        Emulator.ticks(3);
        int stopped = Emulator.playerX();
        assertTrue(stopped > 62);
        Emulator.ticks(3);
        assertEquals("stops on release", stopped, Emulator.playerX());

        Emulator.holdUntil(Emulator.LEFT, () -> Emulator.playerX() < 38);
        // gameState 8 marks climbing; y 53 is the ladder's top, and 103 is the floor where the
        // feet rest.
        Emulator.holdUntil(Emulator.UP, () -> GameCanvas.gameState == 8 && Emulator.playerY() == 53);
        assertEquals("centred on the ladder", 34, Emulator.playerX());
        Emulator.holdUntil(Emulator.DOWN, () -> GameCanvas.gameState == 8 && Emulator.playerY() == 103);
        assertEquals("climbed down the ladder", 34, Emulator.playerX());

        Emulator.holdUntil(Emulator.UP, () -> GameCanvas.gameState == 8 && Emulator.playerY() == 53);
        // From the ladder top the player walks right until onGround turns 2, then falls to the
        // floor at 103.
        Emulator.holdUntil(Emulator.RIGHT, () -> GameCanvas.onGround == 2);
        Emulator.waitFor(() -> Emulator.playerY() == 103, 3000);
        // Walking into a one-cell block lifts the feet from 103 to 98 instead of stopping the
        // player.
        Emulator.holdUntil(Emulator.RIGHT, () -> Emulator.playerY() == 98);
        assertTrue("on the one-cell block", Emulator.playerX() > 80);
        Emulator.holdUntil(Emulator.RIGHT, () -> Emulator.playerX() == 114);
        assertEquals("off the block", 103, Emulator.playerY());
        Emulator.holdUntil(Emulator.LEFT, () -> Emulator.playerX() == 2);
        // At the left wall no cell lies to the left: the row above's last cell is no step.
        GameCanvas.tileMap[20 * 29 + 28] = 10;
        Emulator.ticks(8);
        assertEquals("no step at the left wall", 103, Emulator.playerY());
    }

    @Test
    public void eachWeaponFiresItsShotsWhichStopAtBlocksAndPassLadders() {
        Emulator.playLevel(4);
        // Parking ball 0 at (100, 10) keeps it out of every shot's path, so shots end only at
        // blocks or the ceiling.
        freezeBalls(100, 10);
        Emulator.fire();
        // The second press while the first wire flies adds nothing: weapon 0 allows one wire at a
        // time.
        Emulator.fire();
        assertEquals("weapon 0: one wire", 1, activeDrops());
        // Each weapon check waits for all shots to end, so the next count starts from zero.
        Emulator.waitFor(() -> activeDrops() == 0, 3000);

        GameCanvas.weaponMode = 1;
        Emulator.fire();
        Emulator.fire();
        // Three presses under weapon 1 give two wires, its limit.
        Emulator.fire();
        assertEquals("weapon 1: two wires", 2, activeDrops());
        Emulator.waitFor(() -> activeDrops() == 0, 3000);

        GameCanvas.weaponMode = 2;
        Emulator.press(Emulator.FIRE);
        assertEquals(2, GameCanvas.harpoons[0].mode);
        // Weapon 2 is one harpoon with four slots, and every slot is live right after firing.
        for (int i = 0; i < 4; i++) {
            assertTrue(GameCanvas.harpoons[0].slotState[i] != 0);
        }
        Emulator.waitFor(() -> activeDrops() == 0, 3000);

        // The hook stops under the platform and holds 30 + 15 ticks.
        GameCanvas.weaponMode = 3;
        // Left of x 20 the player stands under the platform, whose underside stops the hook at tip
        // 65.
        Emulator.holdUntil(Emulator.LEFT, () -> Emulator.playerX() < 20);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameCanvas.harpoons[0].phase == 1, 2000);
        int held = GameCanvas.tickCounter;
        assertEquals(65, GameCanvas.harpoons[0].slotY[0]);
        Emulator.waitFor(() -> GameCanvas.harpoons[0].phase == 2, 5000);
        Emulator.waitFor(() -> !GameCanvas.harpoons[0].active, 5000);
        int ticks = GameCanvas.tickCounter - held;
        // 30 + 15 is 45 ticks; the range 44 to 47 leaves slack for the ticks between a wait's
        // checks.
        assertTrue("held " + ticks, ticks >= 44 && ticks <= 47);

        // Through the ladder's cells up to the ceiling.
        GameCanvas.playerX = 34 << 16;
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameCanvas.harpoons[0].phase == 1, 2000);
        assertEquals(0, GameCanvas.harpoons[0].slotY[0]);
    }

    @Test
    public void aHitBallPopsForItsScoreAndSplitsDownToTheSmallest() {
        Emulator.playLevel(0);
        for (int kind = 0; kind < 4; kind++) {
            final int target = kind;
            int x = Emulator.playerX();
            synchronized (GameCanvas.instance) {
                // Every other ball in state 0 is turned off, including the half made by the last
                // split. Balls already popping keep running, so ball 0 is the only live target.
                for (int i = 1; i < GameCanvas.ballCount; i++) {
                    GameCanvas.balls[i].active = GameCanvas.balls[i].active && GameCanvas.balls[i].state != 0;
                }
                // Bubbles are cleared so dropped items cannot interfere with the next shot or the
                // score.
                for (int i = 0; i < GameCanvas.bubbleCount; i++) {
                    GameCanvas.bubbles[i].active = false;
                }
            }
            // Ball 0 is frozen at the player's x, 70 pixels down, where the next wire hits it.
            freezeBalls(x, 70);
            // Each round's split leaves ball 0 one size smaller, so its kind matches the loop: 0,
            // 1, 2, then 3.
            assertEquals(kind, GameCanvas.balls[0].kind);
            int score = GameCanvas.score;
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor(() -> GameCanvas.balls[0].popTimer != 0, 3000);
            synchronized (GameCanvas.instance) {
                assertEquals(GameConstants.ballScores[kind], GameCanvas.score - score);
                if (kind < 3) {
                    // A split keeps ball 0 as one half at the next kind and uses ball 1 for the
                    // other half.
                    assertEquals(kind + 1, GameCanvas.balls[0].kind);
                    assertTrue(GameCanvas.balls[1].active);
                    assertEquals(kind + 1, GameCanvas.balls[1].kind);
                } else {
                    assertEquals("the smallest pops", 1, GameCanvas.balls[0].state);
                }
            }
            // The pop effect must end before the next round, since popTimer != 0 is what each
            // round waits for.
            Emulator.waitFor(() -> GameCanvas.balls[0].popTimer == 0, 3000);
        }
        assertFalse("gone after its pop effect", GameCanvas.balls[0].active);
    }

    @Test
    public void aWireBreaksAChainRestoresTheBackgroundAndDropsItsItem() {
        Emulator.playLevel(0);
        freezeBalls(100, 10);
        // Left of x 24 the wire rises under row 7, column 3, the end of a six-cell chain.
        Emulator.holdUntil(Emulator.LEFT, () -> Emulator.playerX() < 24);
        int score = GameCanvas.score;
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor(() -> GameCanvas.tileMap[7 * 29 + 3] == 0, 3000);
        synchronized (GameCanvas.instance) {
            int columns = 0;
            // Effects hold four ints per entry: offset 3 is the kind, 7 for crumbling, and offset
            // 2 is the column.
            for (int i = 0; i < 6; i++) {
                assertEquals(0, GameCanvas.tileMap[7 * 29 + 3 + i]);
                assertEquals("crumbles", 7, GameCanvas.effects[i * 4 + 3]);
                columns |= 1 << GameCanvas.effects[i * 4 + 2];
            }
            // 0x1f8 sets bits 3 to 8, one for each column from 3 through 8, so each broken cell
            // got exactly one effect.
            assertEquals(0x1f8, columns);
            assertEquals(500, GameCanvas.score - score);
            assertTrue(GameCanvas.bubbles[0].active);
            assertEquals("item code 1: the double wire", 0, GameCanvas.bubbles[0].type);
        }
        Emulator.waitFor(() -> GameCanvas.effects[0] == 0, 3000);
        // When the crumble effects end, the cell's pixels are redrawn with the world's background.
        assertEquals("background again", 0x506eaa, pixel(12, 36));
    }

    /**
     * Empties the grid, balls and bubbles, and puts the player at (58, 103) on the floor. Shots
     * from there rise through column 14, where the direct-call tests place their blocks.
     */
    private static void emptyField() {
        GameCanvas.currentLevel = 0;
        GameCanvas.score = 0;
        GameCanvas.weaponMode = 0;
        GameCanvas.playerX = 58 << 16;
        GameCanvas.playerY = 103 << 16;
        for (int i = 0; i < 638; i++) {
            GameCanvas.tileMap[i] = 0;
        }
        for (int i = 0; i < GameCanvas.ballCount; i++) {
            GameCanvas.balls[i].active = false;
        }
        for (int i = 0; i < GameCanvas.bubbleCount; i++) {
            GameCanvas.bubbles[i].active = false;
        }
    }

    /** A block as the level loader leaves it: its byte, and the flag on the cells around it. */
    private static void block(int column, int row, int value) {
        // Only the low byte is kept: the shape in bits 0 to 4 and the item code in bits 5 to 7.
        GameCanvas.tileMap[row * 29 + column] = (short) (value & 0xff);
        // The flag covers a 5 by 5 square clamped to the grid: block(0, 0, v) marks rows 0 to 2
        // and columns 0 to 2 only.
        for (int m = Math.max(0, row - 2); m <= Math.min(21, row + 2); m++) {
            for (int k = Math.max(0, column - 2); k <= Math.min(28, column + 2); k++) {
                GameCanvas.tileMap[m * 29 + k] |= 0x8000;
            }
        }
    }

    /** Runs a shot from the player until it ends or holds; returns the highest tip reached. */
    private static int shoot(Harpoon shot) {
        shot.reset();
        int top = shot.slotY[0];
        // At most 60 steps run, ending early once the shot ends or leaves phase 0, as a holding
        // hook does.
        for (int i = 0; i < 60 && shot.active && shot.phase == 0; i++) {
            shot.update();
            // A smaller y is higher, so the minimum is the highest tip reached.
            top = Math.min(top, shot.slotY[0]);
        }
        return top;
    }

    private static Enemy2 ball(int x, int y, int direction, int floating, int kind) {
        // Every call reuses balls[0], so the ball returned by an earlier call is overwritten.
        Enemy2 ball = GameCanvas.balls[0];
        ball.spawn(x << 16, y << 16, (byte) direction, (byte) floating, (byte) kind);
        ball.updateHitCoeffs();
        return ball;
    }

    @Test
    public void ballsBounceOffTheFacesAndCornersOfBlocksAndTheField() {
        synchronized (GameCanvas.instance) {
            emptyField();
            block(14, 10, 10);
            // A kind-2 ball falling onto the top face of the solid block at column 14, row 10.
            Enemy2 ball = ball(58, 47, 1, 0, 2);
            ball.velY = 50000;
            ball.collideTiles();
            assertEquals("top face", 46 << 16, ball.fixedY);
            // The reflected speed first loses twice the per-move gravity checked at the end: 50000
            // - 2 * 6554 = 36892, returned as -36892.
            assertEquals(-(50000 - 2 * 6554), ball.velY);
            ball = ball(58, 58, 1, 0, 2);
            ball.velY = -50000;
            ball.collideTiles();
            assertEquals("bottom face", 59 << 16, ball.fixedY);
            // Off the bottom face the speed flips with no loss: -50000 becomes 50000.
            assertEquals(50000, ball.velY);
            ball = ball(53, 52, 1, 0, 2);
            ball.collideTiles();
            assertEquals("left face", 52 << 16, ball.fixedX);
            // A kind-2 ball moving right into the left face is pushed back to x 52 and turns left
            // at its 38000 speed.
            assertEquals(-38000, ball.velX);
            ball = ball(63, 52, -1, 0, 2);
            ball.collideTiles();
            assertEquals("right face", 64 << 16, ball.fixedX);
            assertEquals(38000, ball.velX);
            ball = ball(54, 48, 1, 0, 0);
            ball.velY = 50000;
            ball.collideTiles();
            // A kind-0 ball striking a corner has both speeds reversed at once.
            assertEquals("corner", -30000, ball.velX);
            assertEquals(-50000, ball.velY);

            ball = ball(58, 108, 1, 0, 2);
            ball.bounce();
            assertEquals("floor", 106, ball.pixelY);
            // The floor bounce gives a fixed speed, 307700 * 4 / 7 = 175828 after integer
            // division, whatever speed the ball had.
            assertEquals(-(307700 * 4 / 7), ball.velY);
            ball = ball(58, 2, 1, 0, 2);
            ball.velY = -50000;
            ball.bounce();
            assertEquals("ceiling", 4, ball.pixelY);
            assertEquals(50000, ball.velY);
            ball = ball(2, 50, -1, 0, 2);
            ball.bounce();
            // The side wall puts the ball back to x 4 and sends it right.
            assertEquals("wall", 4, ball.pixelX);
            assertEquals(38000, ball.velX);
            ball.move();
            // One move adds 6554 to velY.
            assertEquals("gravity", 6554, ball.velY);
        }
    }

    @Test
    public void aPopSplitsABallIntoTwoOfTheNextSizeAndTheSmallestVanishes() {
        synchronized (GameCanvas.instance) {
            emptyField();
            Enemy2 ball = ball(58, 50, 1, 0, 0);
            ball.pop();
            Enemy2 half = GameCanvas.balls[1];
            assertEquals(1, ball.kind);
            assertEquals(1, half.kind);
            assertEquals(6, ball.size);
            // The split places the halves 6 pixels either side of 58, at 52 and 64, moving apart
            // at 34000 each.
            assertEquals(52, ball.pixelX);
            assertEquals(64 << 16, half.fixedX);
            assertEquals(-34000, ball.velX);
            assertEquals(34000, half.velX);
            // Both halves rise at 369900 / 4 = 92475.
            assertEquals(-(369900 / 4), ball.velY);
            assertEquals(-(369900 / 4), half.velY);

            emptyField();
            ball = ball(58, 50, 1, 1, 1);
            ball.pop();
            // A floating ball's halves move slower: 45000 sideways and 70000 upward.
            assertEquals("floating", -45000, ball.velX);
            assertEquals(-70000, ball.velY);
            assertEquals(-70000, GameCanvas.balls[1].velY);

            emptyField();
            ball = ball(58, 50, 1, 0, 3);
            ball.pop();
            assertEquals(3, ball.kind);
            // The smallest kind stays kind 3 and turns to state 1, staying active for four ticks.
            assertEquals("popping", 1, ball.state);
            for (int i = 0; i < 4; i++) {
                assertTrue(ball.active);
                ball.tick();
            }
            assertFalse(ball.active);
        }
    }

    @Test
    public void shotsStopAtSolidBlocksBreakBreakableOnesPassLaddersAndScoreHits() {
        synchronized (GameCanvas.instance) {
            Harpoon shot = GameCanvas.harpoons[0];
            emptyField();
            block(14, 5, 10);
            int top = shoot(shot);
            // Solid block 10 stops the tip between 26 and 30 and is left in place.
            assertTrue("stops under the block: " + top, top >= 26 && top <= 30);
            assertEquals(10, GameCanvas.tileMap[5 * 29 + 14] & 31);
            emptyField();
            block(14, 5, 24);
            // Value 24 lets the shot pass, so the tip reaches 0 or above.
            assertTrue("passes a ladder", shoot(shot) <= 0);
            emptyField();
            block(14, 5, 9);
            shoot(shot);
            // Value 9 breaks on a hit, clearing the whole cell, flag bits included, and scoring
            // 500.
            assertEquals("breaks", 0, GameCanvas.tileMap[5 * 29 + 14]);
            assertEquals(500, GameCanvas.score);

            emptyField();
            GameCanvas.weaponMode = 3;
            block(14, 5, 10);
            shoot(shot);
            assertEquals("the hook holds", 1, shot.phase);
            // The hook stops at the same block and holds in phase 1 with its tip at 30.
            assertEquals(30, shot.slotY[0]);
            emptyField();
            GameCanvas.weaponMode = 3;
            block(14, 5, 9);
            shoot(shot);
            assertFalse("a broken block ends the hook", shot.active);

            emptyField();
            GameCanvas.weaponMode = 2;
            // Solid blocks across columns 10 to 18 lie over all four spread slots, which stop at
            // 28.
            for (int column = 10; column < 19; column++) {
                block(column, 5, 10);
            }
            shot.reset();
            for (int i = 0; i < 20; i++) {
                shot.update();
            }
            for (int i = 0; i < 4; i++) {
                assertEquals("spread slot " + i, 28, shot.slotY[i]);
            }

            emptyField();
            Enemy2 ball = ball(58, 60, 1, 0, 0);
            shoot(shot);
            assertEquals(1, ball.kind);
            // A wire popping a kind-0 ball scores 50 and splits it.
            assertEquals("a wire scores in full", 50, GameCanvas.score);
            emptyField();
            GameCanvas.weaponMode = 2;
            ball = ball(56, 60, 1, 0, 3);
            shot.reset();
            for (int i = 0; i < 20 && ball.state == 0; i++) {
                shot.update();
            }
            assertEquals(1, ball.state);
            // The kind-3 ball popped by the spread shot adds 100 to the score.
            assertEquals("the spread shot scores half", 100, GameCanvas.score);
            emptyField();
            GameCanvas.weaponMode = 2;
            ball = ball(56, 60, 1, 0, 3);
            Enemy2 other = GameCanvas.balls[1];
            other.spawn(56 << 16, 60 << 16, (byte) 1, (byte) 0, (byte) 3);
            other.updateHitCoeffs();
            shot.reset();
            // Only slot 1 is left live, to show one slot pops only one of two balls at the same
            // spot.
            shot.slotState[0] = shot.slotState[2] = shot.slotState[3] = 0;
            for (int i = 0; i < 20 && shot.active; i++) {
                shot.update();
            }
            assertEquals(1, ball.state);
            assertEquals("a spread slot pops one ball", 0, other.state);
        }
    }

    @Test
    public void aChainBreaksWholeFromEitherEndAndKeepsItsItemBits() {
        // Horizontal chains use shape codes 1, 3, 2, 4; vertical ones use 5, 6, 7, 8.
        int[][] chains = {{1, 3, 2, 4}, {5, 6, 7, 8}};
        synchronized (GameCanvas.instance) {
            for (int vertical = 0; vertical < 2; vertical++) {
                // Hit takes 0 and 3 only, the chain's two ends.
                for (int hit = 0; hit < 4; hit += 3) {
                    emptyField();
                    for (int i = 0; i < 4; i++) {
                        // Only the third block carries item bits, 2 << 5 = 64.
                        block(vertical == 0 ? 10 + i : 10, vertical == 0 ? 10 : 10 + i, chains[vertical][i] | (i == 2 ? 2 << 5 : 0));
                    }
                    // A solid block right after the chain's last cell, which the break must leave
                    // standing.
                    block(vertical == 0 ? 14 : 10, vertical == 0 ? 10 : 14, 10);
                    GameCanvas.itemCode = 0;
                    GameCanvas.instance.breakBlock(vertical == 0 ? 10 + hit : 10, vertical == 0 ? 10 : 10 + hit);
                    for (int i = 0; i < 4; i++) {
                        assertEquals(0, GameCanvas.tileMap[(vertical == 0 ? 10 * 29 + 10 + i : (10 + i) * 29 + 10)]);
                    }
                    assertEquals("the next block stays", 10, GameCanvas.tileMap[vertical == 0 ? 10 * 29 + 14 : 14 * 29 + 10] & 31);
                    // The item code is taken from the third block's bits 5 to 7 wherever the chain
                    // was hit.
                    assertEquals(2, GameCanvas.itemCode);
                }
            }
        }
    }

    @Test
    public void itemCodesInBlocksDropTheirItems() {
        // Codes 1 to 6 map by index to bubble types: code 3 is 9 | 3 << 5 = 105 and drops type
        // items[2] = 2.
        int[] items = {0, 1, 2, 3, 5, 7};
        synchronized (GameCanvas.instance) {
            for (int code = 1; code <= 7; code++) {
                for (int lifeTaken = 0; lifeTaken < 2; lifeTaken++) {
                    emptyField();
                    GameCanvas.lifeArmed = (byte) (1 - lifeTaken);
                    block(14, 5, 9 | code << 5);
                    shoot(GameCanvas.harpoons[0]);
                    int type = GameCanvas.bubbles[0].type;
                    // Code 7 always drops a fruit, type 8 to 21. Code 6 gives type 7 only while
                    // lifeArmed is 1, and a fruit once it is 0.
                    if (code == 7 || code == 6 && lifeTaken == 1) {
                        assertTrue("fruit " + type, type >= 8 && type <= 21);
                    } else {
                        assertEquals("code " + code, items[code - 1], type);
                    }
                }
            }
        }
    }
}
