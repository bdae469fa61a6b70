/*
 * Selects Exit, two places right of Play on the main menu, and checks that the MIDlet ends and
 * that GameCanvas.random is cleared.
 */
package pang;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Emulator.startToMenu();
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.hold(Emulator.FIRE_KEY);
        Emulator.waitFor(() -> MainClass.instance == null, 2000);
        assertNull(GameCanvas.random);
    }
}
