package pang;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host and presses keys as a player does. The
 * MIDlet starts once per JVM.
 */
final class Emulator {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE_KEY = -5;
    static final int UP = 50;
    static final int LEFT = 52;
    static final int FIRE = 53;
    static final int RIGHT = 54;
    static final int DOWN = 56;

    /** The screens the start went through, in order. */
    static final java.util.List<Integer> SCREENS_SEEN = new java.util.ArrayList<Integer>();

    interface Condition {
        boolean holds();
    }

    private Emulator() {
    }

    static void startToMenu() {
        startToMenu(false);
    }

    /**
     * Starts the MIDlet if this JVM has not yet, and waits for the main menu. The record store is
     * kept in memory, or in files under user.home when fileStore is set.
     */
    static synchronized void startToMenu(boolean fileStore) {
        if (MainClass.instance == null) {
            Headless.main(new String[] {"--rms", fileStore ? "file" : "memory", "--resizableDevice", "128", "160",
                "--appclassloader", "system", "pang.MainClass"});
        }
        waitFor(() -> {
            if (GameCanvas.instance != null && (SCREENS_SEEN.isEmpty() || SCREENS_SEEN.get(SCREENS_SEEN.size() - 1) != GameCanvas.screenState)) {
                SCREENS_SEEN.add((int) GameCanvas.screenState);
            }
            return GameCanvas.screenState == 1;
        }, 20000);
    }

    /** The saved record's nine ints, in the order MainClass writes them. */
    static int[] savedRecord() throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("HiScore", false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[] values = new int[9];
        for (int i = 0; i < 9; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /** At the main menu with the cheats on: no ball hits, every level open. */
    static void startCheating() {
        startToMenu();
        if (GameCanvas.cheatEnabled == 0) {
            cheat(0);
            cheat(1);
        }
    }

    /** Types a cheat sequence on the main menu. */
    static void cheat(int sequence) {
        for (int i = 0; i < GameConstants.CHEAT_CODES[sequence].length; i++) {
            press(GameConstants.CHEAT_CODES[sequence][i]);
        }
    }

    /**
     * From the main menu with all levels unlocked: play, browse to the level (0-based), start it
     * and wait until its banner is over.
     */
    static void playLevel(int level) {
        enterLevel(level);
        waitFor(() -> GameCanvas.tickCounter > 21, 5000);
    }

    /** As playLevel, but returns while the level banner shows. */
    static void enterLevel(int level) {
        press(LEFT_SOFT);
        waitFor(() -> GameCanvas.screenState == 1, 2000);
        for (int i = 0; i < level; i++) {
            press(RIGHT);
        }
        press(LEFT_SOFT);
        waitFor(() -> GameCanvas.screenState == 3, 2000);
        ticks(3);
        press(LEFT_SOFT);
        waitFor(() -> GameCanvas.screenState == 4, 5000);
    }

    /** Holds a key until the condition holds. */
    static void holdUntil(int key, Condition condition) {
        hold(key);
        waitFor(condition, 10000);
        release(key);
        ticks(2);
    }

    static int playerX() {
        synchronized (GameCanvas.instance) {
            return GameCanvas.playerX >> 16;
        }
    }

    static int playerY() {
        synchronized (GameCanvas.instance) {
            return GameCanvas.playerY >> 16;
        }
    }

    /** Back to the main menu from a level, its map, or the end screens. */
    static void backToMenu() {
        if (GameCanvas.screenState == 3 || GameCanvas.screenState == 6 || GameCanvas.screenState == 8) {
            press(FIRE_KEY);
            ticks(3);
        }
        if (GameCanvas.screenState == 4) {
            quitLevel();
        }
        if (Emulator.subScreen() != 1) {
            press(RIGHT_SOFT);
        }
    }

    /** Quits a running level through the pause menu. */
    static void quitLevel() {
        press(LEFT_SOFT);
        press(DOWN);
        press(LEFT_SOFT);
        waitFor(() -> GameCanvas.screenState == 1, 2000);
    }

    /** Pops every ball, the way a wire does, until none is left. */
    static void popAllBalls() {
        for (int round = 0; round < 4; round++) {
            synchronized (GameCanvas.instance) {
                for (int i = 0; i < GameCanvas.ballCount; i++) {
                    if (GameCanvas.balls[i].active && GameCanvas.balls[i].state == 0) {
                        GameCanvas.balls[i].pop();
                    }
                }
            }
        }
    }

    /** A private field of the canvas, as the screen shows it. */
    static Object field(String name) {
        try {
            java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(GameCanvas.instance);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int subScreen() {
        return ((Byte) field("subScreen")).intValue();
    }

    /** Presses a key for two frames of the game, as a player does. */
    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        ticks(2);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        ticks(2);
    }

    static void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Waits for the game to run this many frames, paused or not. */
    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            final long frame = ((Long) field("lastFrameTime")).longValue();
            waitFor(() -> ((Long) field("lastFrameTime")).longValue() != frame, 3000);
        }
    }

    static void waitFor(Condition condition, long millis) {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            sleep(10);
        }
        if (GameCanvas.instance != null) {
            // Lets the tick that met the condition finish.
            synchronized (GameCanvas.instance) {
                GameCanvas.instance.notifyAll();
            }
        }
    }

    /** Fires once the player is free to fire again. */
    static void fire() {
        waitFor(() -> GameCanvas.gameState != 9 && GameCanvas.blinkTimer == 0, 3000);
        press(FIRE);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
