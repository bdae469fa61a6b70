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
    static final int UP = 50;
    static final int LEFT = 52;
    static final int FIRE = 53;
    static final int RIGHT = 54;
    static final int DOWN = 56;

    interface Condition {
        boolean holds();
    }

    private Emulator() {
    }

    /** Starts the MIDlet if this JVM has not yet, and waits for the main menu. */
    static synchronized void startToMenu() {
        if (MainClass.instance == null) {
            Headless.main(new String[] {"--resizableDevice", "128", "160", "--appclassloader", "system", "pang.MainClass"});
            waitFor(() -> GameCanvas.instance != null, 10000);
        }
        waitFor(() -> GameCanvas.screenState == 7 || GameCanvas.screenState == 1, 10000);
        if (GameCanvas.screenState == 7) {
            press(FIRE);
        }
        waitFor(() -> GameCanvas.screenState == 1, 10000);
    }

    static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        ticks(2);
    }

    static void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static void ticks(int count) {
        int end = GameCanvas.tickCounter + count;
        long deadline = System.currentTimeMillis() + count * 200L + 2000;
        while (GameCanvas.tickCounter < end && System.currentTimeMillis() < deadline) {
            sleep(10);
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
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
