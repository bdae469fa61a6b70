/*
 * Simulates restarts by running this class's main in a fresh child JVM for each step, each given
 * the same temporary user.home so that whatever one run saves is read by the next. run launches
 * the child with an action name and returns the state line it prints, which each test compares to
 * an expected string.
 */
package pang;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Starts the MIDlet in child JVMs that share a file record store, as a player restarts the game.
 */
public class RestartTest {

    /** Child JVM: start to the menu, do the named action, print the record's state and exit. */
    public static void main(String[] args) {
        Emulator.startToMenu(true);
        // The action name picks a key sequence; any other name, such as "none", only reaches the
        // menu and reports.
        if (args[0].equals("sound")) {
            Emulator.press(Emulator.RIGHT);
            Emulator.press(Emulator.LEFT_SOFT);
            Emulator.press(Emulator.LEFT_SOFT);
            Emulator.press(Emulator.RIGHT);
            Emulator.press(Emulator.LEFT_SOFT);
        } else if (args[0].equals("clear")) {
            Emulator.press(Emulator.LEFT_SOFT);
            // The clear path waits for each screen change before its next step, and ends back on
            // screen 3 once every ball is popped.
            Emulator.waitFor(() -> GameCanvas.screenState == 3, 2000);
            Emulator.ticks(3);
            Emulator.press(Emulator.LEFT_SOFT);
            Emulator.waitFor(() -> GameCanvas.screenState == 4 && GameCanvas.tickCounter > 21, 5000);
            Emulator.popAllBalls();
            Emulator.waitFor(() -> GameCanvas.screenState == 3, 10000);
        } else if (args[0].equals("play")) {
            Emulator.press(Emulator.LEFT_SOFT);
        }
        Emulator.ticks(3);
        System.out.println("state sound=" + MainClass.instance.soundOn + " progress=" + MainClass.instance.levelReached
            + " screen=" + GameCanvas.screenState + " select=" + (Emulator.subScreen() == 5));
        System.exit(0);
    }

    private static String run(File home, String action) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
            RestartTest.class.getName(), action);
        // Stderr is merged and all output is read to the end before waitFor, so the child does not
        // block on a full pipe.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        String state = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.startsWith("state ")) {
                // Drops the six-character "state " prefix; if no such line appears, null is
                // returned and the assertion fails.
                state = line.substring(6);
            }
        }
        process.waitFor();
        return state;
    }

    @Test
    public void aLaterStartReadsBackTheSoundSetting() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // The first start shows the default sound=1; after the sound action writes 0, a third
        // start still reads 0.
        assertEquals("sound=1 progress=0 screen=1 select=false", run(home, "none"));
        assertEquals("sound=0 progress=0 screen=1 select=false", run(home, "sound"));
        assertEquals("sound=0 progress=0 screen=1 select=false", run(home, "none"));
    }

    @Test
    public void aClearedLevelIsOfferedByLevelSelectAfterARestart() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // Clearing the first level records progress=1, and in the next process the first menu
        // press lands on subScreen 5, level select.
        assertEquals("sound=1 progress=1 screen=3 select=false", run(home, "clear"));
        assertEquals("sound=1 progress=1 screen=1 select=true", run(home, "play"));
    }
}
