/*
 * Exercises items and creatures first in running levels and then by calling their rules directly.
 * Before each test, startCheating types both cheat sequences, so balls do not hit the player and
 * every level can be chosen. parkBalls leaves one still ball and no items, so a level neither ends
 * nor disturbs what a test watches. The direct tests call spawn, trigger, update and launch under
 * the canvas lock, so the game loop cannot move anything between the calls.
 */
package pang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 14 and 15 in a running level, then the rules they rest on. */
public class ItemsTest {
    @After
    public void leaveTheLevel() {
        Emulator.backToMenu();
    }

    @Before
    public void toMainMenu() {
        Emulator.startCheating();
    }

    /**
     * Leaves one small ball, held still in the top corner, and no item, so the level goes on
     * untouched.
     */
    private static void parkBalls() {
        synchronized (GameCanvas.instance) {
            // Ball 0 is spawned again at (110, 8), a 16.16 position, with 3 as its last argument.
            // Its speeds are then zeroed so it stays put, and the other balls and all items are
            // turned off.
            for (int i = 1; i < GameCanvas.ballCount; i++) {
                GameCanvas.balls[i].active = false;
            }
            GameCanvas.balls[0].spawn(110 << 16, 8 << 16, (byte) 1, (byte) 1, (byte) 3);
            GameCanvas.balls[0].velX = 0;
            GameCanvas.balls[0].velY = 0;
            for (int i = 0; i < GameCanvas.bubbleCount; i++) {
                GameCanvas.bubbles[i].active = false;
            }
        }
    }

    /** Fires at a flying creature held over the player until the shot lands. */
    private static void shoot(Enemy creature) {
        // The shot is retried up to 8 times until the creature's phase changes. Each try moves the
        // creature to the player's column at height 70 and waits for blinkTimer to clear, since no
        // wire is fired while it runs. It then waits for the wire to end.
        int phase = creature.phase;
        for (int i = 0; i < 8 && creature.phase == phase; i++) {
            Emulator.waitFor(() -> GameCanvas.blinkTimer == 0, 8000);
            synchronized (GameCanvas.instance) {
                creature.posX = Emulator.playerX();
                creature.posY = 70;
            }
            Emulator.fire();
            Emulator.waitFor(() -> !GameCanvas.harpoons[0].active, 3000);
        }
    }

    private static Bubble drop(int type, int x, int y) {
        // All items are turned off first, so slot 0 is free for the new one, which is returned.
        synchronized (GameCanvas.instance) {
            for (int i = 0; i < GameCanvas.bubbleCount; i++) {
                GameCanvas.bubbles[i].active = false;
            }
            GameCanvas.spawnBubble((byte) type, x, y);
            return GameCanvas.bubbles[0];
        }
    }

    /** Drops an item onto the player and waits until it is taken. */
    private static void take(int type) {
        // The item falls from height 60 onto the player. A lifeTicks above 50 shows it was taken
        // and did not run out, since lifeTicks counts down and the item blinks below 30 before it
        // goes.
        Bubble item = drop(type, Emulator.playerX(), 60);
        Emulator.waitFor(() -> !item.active, 3000);
        assertTrue("taken, not timed out", item.lifeTicks > 50);
    }

    @Test
    public void itemsFallRestBlinkVanishAndAreTakenWithTheirEffects() {
        Emulator.playLevel(0);
        // An item (type 5) dropped at x 90 stops on a block at height 27, and one at x 110 falls
        // to the floor at 102.
        Bubble item = drop(5, 90, 10);
        Emulator.waitFor(() -> item.y >> 16 == 27, 3000);
        Emulator.ticks(5);
        assertEquals("rests on the block", 27, item.y >> 16);
        Bubble floor = drop(5, 110, 60);
        Emulator.waitFor(() -> floor.y >> 16 == 102, 3000);
        Emulator.waitFor(() -> floor.lifeTicks < 30, 5000);
        assertTrue("blinks, still there", floor.active);
        Emulator.waitFor(() -> !floor.active, 5000);

        int score = GameCanvas.score;
        // Weapon items 0 to 2 set weaponMode to 1 to 3, and each pays 500, so the three together
        // pay 1500.
        for (int weapon = 0; weapon < 3; weapon++) {
            take(weapon);
            assertEquals(weapon + 1, GameCanvas.weaponMode);
        }
        assertEquals("each item pays 500", score + 1500, GameCanvas.score);
        take(3);
        assertTrue("shield", GameCanvas.shield != 0);
        // Adding tickCounter to the clock cancels the ticks spent waiting, leaving only the 100
        // tenths (10 seconds) that Slow adds.
        int time = GameCanvas.timeRemaining + GameCanvas.tickCounter;
        take(6);
        assertTrue("slow", GameCanvas.slowTimer > 0);
        assertEquals("10 more seconds", time + 100, GameCanvas.timeRemaining + GameCanvas.tickCounter);
        take(5);
        assertTrue("stop", GameCanvas.stopTimer > 0);
        // Extra life (type 7) raises 3 lives to 4, and a second one leaves them at 4.
        take(7);
        assertEquals(4, GameCanvas.lives);
        take(7);
        assertEquals("no more than 4", 4, GameCanvas.lives);
        score = GameCanvas.score;
        // Fruit (type 9) pays the 500 of any item plus 2000 here, shown as a rising score.
        take(9);
        assertEquals("fruit", score + 500 + 2000, GameCanvas.score);
        assertTrue("rising score", GameCanvas.bonusTimer > 0);

        GameCanvas.stopTimer = 0;
        take(4);
        // dynamiteStage falling back to 0 ends the popping. Level 1 starts with one ball of size
        // 0, and each split doubles the count, so sizes 1, 2 and 3 give 2, 4 and then 8 balls.
        Emulator.waitFor(() -> GameCanvas.dynamiteStage == 0, 3000);
        int balls = 0;
        for (int i = 0; i < GameCanvas.ballCount; i++) {
            Enemy2 ball = GameCanvas.balls[i];
            if (ball.active && ball.state == 0) {
                assertEquals("dynamite pops down to the smallest", 3, ball.kind);
                balls++;
            }
        }
        assertEquals(8, balls);
    }

    @Test
    public void aFruitDropsOnceOnALevelThatArmsIt() {
        // Level index 1 has LEVEL_HAS_BONUS set. Putting the clock 11 seconds past its start makes
        // bonusArmed clear as the fruit (type 8 or higher) drops into slot 0.
        Emulator.playLevel(1);
        parkBalls();
        synchronized (GameCanvas.instance) {
            GameCanvas.timeRemaining = (GameConstants.LEVEL_TIMES[1] - 11) * 10;
        }
        Emulator.waitFor(() -> GameCanvas.bonusArmed == 0, 5000);
        assertTrue(GameCanvas.bubbles[0].active);
        assertTrue(GameCanvas.bubbles[0].type >= 8);
        // With the fruit removed, 20 more frames bring no second one.
        GameCanvas.bubbles[0].active = false;
        Emulator.ticks(20);
        assertFalse("once", GameCanvas.bubbles[0].active);
    }

    @Test
    public void creaturesWalkFlyAndFallToTwoShots() {
        Emulator.playLevel(0);
        parkBalls();
        // Kind 0 falls to the floor, walks and turns at the wall.
        Enemy walker = GameCanvas.enemies[0];
        synchronized (GameCanvas.instance) {
            // A kind 0 creature spawned in the air at (100, 60) falls to the floor at 104, walks,
            // and faces 1 after turning at the wall.
            walker.spawn(100, 60, (byte) 0, (byte) 2, (byte) 0);
        }
        Emulator.waitFor(() -> walker.posY == 104, 3000);
        Emulator.waitFor(() -> walker.facing == 1, 3000);
        Enemy2 ball = GameCanvas.balls[0];
        // Ball 0 is moved onto the walker and watched until it leaves state 0, the only state
        // popAllBalls treats as live. parkBalls then sets it back up.
        synchronized (GameCanvas.instance) {
            ball.fixedX = walker.posX << 16;
            ball.fixedY = walker.posY << 16;
            ball.pixelX = walker.posX;
            ball.pixelY = walker.posY;
        }
        Emulator.waitFor(() -> ball.state == 1, 2000);
        parkBalls();
        int score = GameCanvas.score;
        // The first wire stuns the walker (phase 1). A second wire from directly below throws it
        // off (phase 2) for 1000, and it then dies.
        GameCanvas.playerX = (walker.posX - 6) << 16;
        Emulator.fire();
        assertEquals("stunned", 1, walker.phase);
        Emulator.waitFor(() -> GameCanvas.harpoons[0].active == false, 2000);
        GameCanvas.playerX = walker.posX << 16;
        Emulator.fire();
        assertEquals("thrown off", 2, walker.phase);
        assertEquals(score + 1000, GameCanvas.score);
        Emulator.waitFor(() -> !walker.alive, 5000);

        // Kind 1 appears, sways down, circles; touching the player stops its firing.
        Enemy flyer = GameCanvas.enemies[1];
        synchronized (GameCanvas.instance) {
            // Kind 1 shows animations by index: appearing (0), swaying down (4), then flying (1).
            flyer.spawn(40, 20, (byte) 1, (byte) 2, (byte) 0);
        }
        assertEquals(0, flyer.animState);
        Emulator.waitFor(() -> flyer.animState == 4, 2000);
        Emulator.waitFor(() -> flyer.animState == 1, 10000);
        synchronized (GameCanvas.instance) {
            // Touching the player starts blinkTimer. While it runs, FIRE launches no wire.
            flyer.posX = Emulator.playerX();
            flyer.posY = Emulator.playerY();
        }
        Emulator.waitFor(() -> GameCanvas.blinkTimer != 0, 2000);
        synchronized (GameCanvas.instance) {
            flyer.posY = 30;
        }
        Emulator.press(Emulator.FIRE);
        assertFalse("no firing", GameCanvas.harpoons[0].active);
        // The first shot knocks the flyer away (phase 1), and one of effects 2 or 5 is set. Once
        // it is back in phase 0, a second shot ends it (phase 2).
        shoot(flyer);
        assertEquals("knocked away", 1, flyer.phase);
        Emulator.waitFor(() -> flyer.effects[2] != 0 || flyer.effects[5] != 0, 2000);
        Emulator.waitFor(() -> flyer.phase == 0, 5000);
        shoot(flyer);
        assertEquals("ended", 2, flyer.phase);
        Emulator.waitFor(() -> !flyer.alive, 3000);
    }

    @Test
    public void aLineOfFourFliesInLoopsLeavesAndPaysForAllFour() {
        Emulator.playLevel(0);
        parkBalls();
        synchronized (GameCanvas.instance) {
            // spawnCount 4 matches the line's size; trigger uses it to pay when the last member
            // falls. Each member starts 12 px further left and 4 px lower.
            GameCanvas.spawnCount = 4;
            for (int i = 0; i < 4; i++) {
                GameCanvas.enemies[i].spawn(0 - i * 12, 60 + i * 4, (byte) 2, (byte) 2, (byte) (17 + i * 4));
            }
        }
        Enemy first = GameCanvas.enemies[0];
        Emulator.waitFor(() -> first.posX > 20, 3000);
        Enemy2 ball = GameCanvas.balls[0];
        synchronized (GameCanvas.instance) {
            // A ball at the first member's position stuns it, and enemies[3]'s cooldown above 90
            // shows the whole line was stunned.
            ball.fixedX = (first.posX + 3) << 16;
            ball.fixedY = first.posY << 16;
        }
        Emulator.waitFor(() -> first.phase == 1, 2000);
        assertTrue("balls stun the line", GameCanvas.enemies[3].cooldown > 90);
        parkBalls();
        // Action 1 follows the flight in, and action 2 is leaving.
        Emulator.waitFor(() -> first.action == 1, 3000);
        assertTrue("flew in", first.posX > 40);
        Emulator.waitFor(() -> first.action == 2, 3000);
        Emulator.waitFor(() -> !first.alive && !GameCanvas.enemies[3].alive, 8000);
        // Stunned while leaving, it leaves with its flying animation again.
        synchronized (GameCanvas.instance) {
            // A ball spawned on it between two updates stuns it. Within 30 updates phase 1 runs
            // out, leaving it in action 2 with animState 0.
            first.spawn(40, 60, (byte) 2, (byte) 2, (byte) 0);
            first.action = 1;
            first.update();
            ball.spawn(40 << 16, 60 << 16, (byte) 1, (byte) 1, (byte) 3);
            first.update();
            assertEquals(1, first.phase);
            parkBalls();
            for (int i = 0; i < 30 && first.phase == 1; i++) {
                first.update();
            }
            assertEquals(2, first.action);
            assertEquals(0, first.animState);
        }
    }

    @Test
    public void creaturesAppearAfterFortySecondsByTheLevelsChances() {
        Emulator.playLevel(0);
        parkBalls();
        // For 30 frames after the start no creature appears. Putting the clock 41 seconds in
        // brings one, and level 1's chances (30, 0, 0) allow kind 0 only.
        Emulator.ticks(30);
        for (int i = 0; i < GameCanvas.enemyCount; i++) {
            assertFalse(GameCanvas.enemies[i].alive);
        }
        GameCanvas.timeRemaining = (GameConstants.LEVEL_TIMES[0] - 41) * 10;
        Emulator.waitFor(() -> GameCanvas.enemies[0].alive, 3000);
        assertEquals("level 1 sends walkers only", 0, GameCanvas.enemies[0].kind);
    }

    @Test
    public void dropsArePickedByChanceAndNotWhileTheirEffectRuns() {
        // weaponMode 1 is the running weapon that type 0 gives, and shield, dynamite, stop and
        // slow are all cleared. Each of the 300 rounds pops a size-0 ball, turns off the second
        // ball the split puts in slot 1, and records the type of any item in slot 0.
        synchronized (GameCanvas.instance) {
            GameCanvas.currentLevel = 0;
            GameCanvas.weaponMode = 1;
            GameCanvas.shield = 0;
            GameCanvas.dynamiteStage = 0;
            GameCanvas.stopTimer = 0;
            GameCanvas.slowTimer = 0;
            boolean[] seen = new boolean[8];
            for (int n = 0; n < 300; n++) {
                for (int i = 0; i < GameCanvas.bubbleCount; i++) {
                    GameCanvas.bubbles[i].active = false;
                }
                GameCanvas.balls[0].spawn(58 << 16, 50 << 16, (byte) 1, (byte) 0, (byte) 0);
                GameCanvas.balls[0].pop();
                GameCanvas.balls[1].active = false;
                if (GameCanvas.bubbles[0].active) {
                    seen[GameCanvas.bubbles[0].type] = true;
                }
            }
            // Every type 1 to 6 appears, while type 0, the running weapon, and type 7, the extra
            // life, never do.
            assertFalse("the running weapon is not dropped", seen[0]);
            for (int type = 1; type < 7; type++) {
                assertTrue("type " + type, seen[type]);
            }
            assertFalse("no life from balls", seen[7]);
        }
    }

    @Test
    public void creaturesTakeTwoHitsAndTheFormationPaysOnItsLastMember() {
        synchronized (GameCanvas.instance) {
            GameCanvas.currentLevel = 0;
            GameCanvas.score = 0;
            Enemy walker = GameCanvas.enemies[0];
            // A walker takes two hits: the first stuns it and the second throws it off for 1000.
            walker.spawn(50, 104, (byte) 0, (byte) 2, (byte) 0);
            walker.trigger();
            assertEquals(1, walker.phase);
            walker.trigger();
            assertEquals(2, walker.phase);
            assertEquals(1000, GameCanvas.score);

            Enemy flyer = GameCanvas.enemies[1];
            flyer.spawn(50, 50, (byte) 1, (byte) 2, (byte) 0);
            // A flyer ignores hits while appearing (animState 0) and while knocked away (phase 1).
            flyer.trigger();
            assertEquals("ignored while appearing", 0, flyer.phase);
            flyer.animState = 1;
            flyer.trigger();
            assertEquals(1, flyer.phase);
            flyer.trigger();
            assertEquals("ignored while knocked away", 1, flyer.phase);
            flyer.phase = 0;
            flyer.trigger();
            assertEquals(2, flyer.phase);

            GameCanvas.score = 0;
            // The line's first three members pay 500 each, giving 500, 1000 and 1500. The fourth,
            // the spawnCount-th, brings the score to 4000.
            GameCanvas.spawnCount = 4;
            for (int i = 0; i < 4; i++) {
                GameCanvas.enemies[i].spawn(50, 50, (byte) 2, (byte) 2, (byte) 17);
                GameCanvas.enemies[i].trigger();
                assertEquals(i < 3 ? 500 * (i + 1) : 2000 + 2000, GameCanvas.score);
            }
        }
    }

    @Test
    public void aFruitPaysTheAmountItsRisingScoreShows() {
        synchronized (GameCanvas.instance) {
            // On level index 10, a fruit launched at height 100 just above the player at 103 is
            // taken in a single update, paying the 3125 in the assertion.
            GameCanvas.currentLevel = 10;
            GameCanvas.score = 0;
            GameCanvas.gameState = 8;
            GameCanvas.playerX = 58 << 16;
            GameCanvas.playerY = 103 << 16;
            Bubble fruit = GameCanvas.bubbles[0];
            fruit.launch(58, 100, (byte) 9);
            fruit.update();
            assertFalse(fruit.active);
            assertEquals(500 + 125 + 2000 + 500, GameCanvas.score);
        }
    }
}
