/*
 * Starts the emulated game once to the main menu and checks what that startup left behind: the
 * screens passed, every loaded sprite sheet, the level data and the default saved record. A second
 * test drives the canvas's PNG helpers directly to rebuild one stored image under each palette.
 */
package pang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    /**
     * Runs once for the class, so both tests share the one started game and its static state.
     */
    @BeforeClass
    public static void start() {
        Emulator.startToMenu();
    }

    @Test
    public void startsToTheMainMenuWithEveryResourceLoadedAndTheDefaultRecord() throws Exception {
        // intro, loading, menu
        assertEquals(java.util.Arrays.asList(7, 2, 1), Emulator.SCREENS_SEEN);
        assertEquals(1, Emulator.subScreen());
        Sprite[] sheets = {GameCanvas.textSheet, GameCanvas.darkTextSheet, GameCanvas.frameSheet, GameCanvas.enemySheet,
            GameCanvas.ballSheet, GameCanvas.digitSheet, GameCanvas.hudSheet, GameCanvas.blockSheet,
            GameCanvas.borderSheet, GameCanvas.iconSheet, GameCanvas.playerSheet, GameCanvas.shieldSheet,
            GameCanvas.shotSheet};
        // Each sheet needs its frame table and every frame image; the message names the sheet
        // index and frame so a failure points at the gap.
        for (int i = 0; i < sheets.length; i++) {
            assertNotNull("sheet " + i, sheets[i].frameInfo);
            for (int j = 0; j < sheets[i].frames.length; j++) {
                assertNotNull("sheet " + i + " image " + j, sheets[i].frames[j]);
            }
        }
        // Level data is kept as the raw bytes of fases.bin, byte for byte.
        assertArrayEquals(resource("fases.bin"), GameCanvas.levelData);

        // Record layout: entries 0 to 4 are the high scores, 5 the level reached and 6 the sound
        // flag.
        int[] record = Emulator.savedRecord();
        for (int i = 0; i < 5; i++) {
            assertEquals(GameConstants.DEFAULT_HI_SCORES[i], record[i]);
        }
        assertEquals("progress", 0, record[5]);
        assertEquals("sound", 1, record[6]);
    }

    @Test
    public void aStoredTpngIsRebuiltWithThePaletteAsked() throws Exception {
        // Holds the canvas monitor while the static buffers pngHeaderData and idatBuffer are
        // filled and used.
        synchronized (GameCanvas.instance) {
            for (int palette = 0; palette < 3; palette++) {
                InputStream stream = GameCanvas.instance.openResource("/pang/Resources/bloques.tpng");
                // The header is read and the data loaded before createPngImage, which builds from
                // those buffers; clearPngBuffers then empties them for the next palette.
                GameCanvas.instance.readPngHeader(stream);
                GameCanvas.instance.loadPngData(stream);
                Image image = GameCanvas.instance.createPngImage(GameCanvas.pngHeaderData, GameCanvas.idatBuffer, palette);
                GameCanvas.closeStream(stream);
                GameCanvas.instance.clearPngBuffers();
                assertEquals(4, image.getWidth());
                assertEquals(140, image.getHeight());
                int[] solid = new int[1];
                // Frame 9 (kind 10) is solid: its colour is the palette's second entry.
                image.getRGB(solid, 0, 1, 1, 47, 1, 1);
                int[] expected = {0x969696, 0x7878aa, 0xaa7878};
                // The mask drops the alpha byte so only the RGB value is compared.
                assertEquals(expected[palette], solid[0] & 0xffffff);
            }
        }
    }

    private static byte[] resource(String name) throws Exception {
        InputStream in = StartTest.class.getResourceAsStream("/pang/Resources/" + name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Copies the resource one byte at a time until read returns -1.
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }
}
