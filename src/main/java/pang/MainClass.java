/*
 * Starts the game as a MIDlet and keeps its profile as nine ints (36 bytes) in record 1 of the
 * HiScore record store. The first startApp allocates GameCanvas's shared PNG buffers, reads or
 * creates the record, and loads the music and full-screen sprites. It then shows a new GameCanvas
 * and starts its thread; any later startApp only restarts that thread. destroyApp drops
 * GameCanvas's static resources, and quit ends the MIDlet through it. splitFrames turns an image
 * and a list of sizes into frame rectangles.
 */
package pang;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point. It also owns the saved record (five high scores, then levelReached, soundOn,
 * lives and maxScore) and writes it through saveRecord.
 */
public class MainClass extends MIDlet implements GameConstants {
    private GameCanvas canvas;
    public int[] hiScores;
    public int maxScore;
    public int levelReached;
    public int soundOn;
    public int lives;

    public static MainClass instance;
    /**
     * It is static, so a startApp that runs again after a pause skips setup and only restarts the
     * canvas thread.
     */
    private static volatile boolean started;

    static {
        System.gc();
    }

    public MainClass() {
        instance = this;
    }

    public final void startApp() {
        if (started) {
            canvas.startThread();
            return;
        }

        started = true;
        hiScores = new int[5];
        System.gc();

        // These buffers are set up before loadRecordAndAssets creates the first sprites.
        GameCanvas.pngOutBuffer = new byte[8192];
        GameCanvas.pngScratch = new byte[8192];
        GameCanvas.pngHeaderData = new byte[64];
        GameCanvas.idatBuffer = new byte[8192];

        loadRecordAndAssets();

        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startThread();
    }

    public final void pauseApp() {
    }

    /**
     * Releases GameCanvas's static images, level tables, object arrays and music references. It
     * does not touch the record store.
     */
    public final void destroyApp(boolean unconditional) {
        GameCanvas.random = null;
        GameCanvas.currentGraphics = null;
        GameCanvas.playerSheet = null;
        GameCanvas.ballSheet = null;
        GameCanvas.balls = null;
        GameCanvas.enemySheet = null;
        GameCanvas.enemies = null;
        GameCanvas.shotSheet = null;
        GameCanvas.harpoons = null;
        GameCanvas.blockSheet = null;
        GameCanvas.tileSheets = null;
        GameCanvas.effects = null;
        GameCanvas.iconSheet = null;
        GameCanvas.bubbles = null;
        GameCanvas.digitSheet = null;
        GameCanvas.hudSheet = null;
        GameCanvas.levelData = null;
        GameCanvas.tileMap = null;
        GameCanvas.levelTiles = null;
        GameCanvas.musicMenu = null;
        GameCanvas.musicIntro = null;
        GameCanvas.musicBreak = null;
        GameCanvas.musicWin = null;
        GameCanvas.musicDeath = null;
        GameCanvas.musicGameOver = null;
        GameCanvas.textSheet = null;
        GameCanvas.screenSheet = null;
        GameCanvas.frameSheet = null;
    }

    /**
     * notifyDestroyed is called on instance before the field is cleared, so this order must stay.
     */
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    private void loadRecordAndAssets() {
        try {
            recordStore = RecordStore.openRecordStore("HiScore", true);

            // An empty store means a first run. Defaults are set, the store is closed, and
            // saveRecord(1) adds the record, which RMS numbers as record 1.
            if (recordStore.getNumRecords() == 0) {
                for (int i = 0; i < 5; i++) {
                    hiScores[i] = DEFAULT_HI_SCORES[i];
                }

                levelReached = 0;
                soundOn = 1;
                lives = 1;
                maxScore = DEFAULT_HI_SCORES[4];

                recordStore.closeRecordStore();
                saveRecord((byte) 1);
            } else {
                // Fields are read in the same order saveRecord writes them. A short record throws
                // part way, leaving the fields not yet read at their previous values.
                byte[] record = recordStore.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

                for (int i = 0; i < 5; i++) {
                    hiScores[i] = in.readInt();
                }

                levelReached = in.readInt();
                soundOn = in.readInt();
                lives = in.readInt();
                maxScore = in.readInt();
                in.close();
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            // A failed read still closes the store it opened.
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeFailed) {
                // already closed
            }
        }

        // The assets load whether or not reading the record succeeded.
        GameCanvas.musicMenu = GameCanvas.passString("/pang/Resources/present.mid");
        GameCanvas.musicIntro = GameCanvas.passString("/pang/Resources/intro.mid");
        GameCanvas.musicWin = GameCanvas.passString("/pang/Resources/clearphase.mid");
        GameCanvas.musicDeath = GameCanvas.passString("/pang/Resources/deadmain.mid");
        GameCanvas.musicBreak = GameCanvas.passString("/pang/Resources/breakbrick.mid");
        GameCanvas.musicGameOver = GameCanvas.passString("/pang/Resources/gameover.mid");

        GameCanvas.titleSheet = new Sprite(null, "/pang/Resources/topgam.png", 0, 0, FULLSCREEN_SPRITE_X, FULLSCREEN_SPRITE_Y, (byte) 0, null);
        GameCanvas.presentsSheet = new Sprite(null, "/pang/Resources/presents.png", 0, 0, FULLSCREEN_SPRITE_X, FULLSCREEN_SPRITE_Y, (byte) 0, null);
        GameCanvas.noiseSheet = new Sprite(null, "/pang/Resources/ruido.png", 4, 0, FULLSCREEN_SPRITE_X, FULLSCREEN_SPRITE_Y, (byte) 0, null);
        GameCanvas.textSheet = new Sprite(null, "/pang/Resources/typo.png", 91, 0, FONT_SPRITE_X, FONT_SPRITE_Y, (byte) 0, FONT_GLYPH_SIZES, true);
        GameCanvas.darkTextSheet = new Sprite(null, "/pang/Resources/typo_dark.png", 91, 0, FONT_SPRITE_X, FONT_SPRITE_Y, (byte) 0, FONT_GLYPH_SIZES, true);
    }

    /**
     * Returns four shorts per frame (width, height, x, y). The two shortcut cases instead return a
     * single width and height pair. If the image cannot be measured, its size falls back to 1 by
     * 1.
     */
    static short[] splitFrames(short[] rects, int count, Image image) {
        int imgWidth = 1;
        int imgHeight = 1;

        try {
            imgHeight = image.getHeight();
            imgWidth = image.getWidth();
        } catch (Exception e) {
            // fallback
        }

        // With no size list, the image is cut into count equal strips stacked downward. For
        // example, a 60-pixel-high image with count 3 gives 20-pixel frames at y 0, 20 and 40. A
        // count of 0 is treated as 1.
        if (rects == null) {
            if (count == 0) {
                count = 1;
            }

            // frames are stacked vertically, each the full image width
            short w = (short) imgWidth;
            short h = (short) (imgHeight / count);
            short[] out = new short[count * 4];

            short offsetY = 0;
            for (int i = 0; i < count; i++) {
                out[i * 4 + 0] = w;
                out[i * 4 + 1] = h;
                out[i * 4 + 2] = 0;
                out[i * 4 + 3] = offsetY;
                offsetY += h;
            }

            return out;
        }

        // A first entry of -1 means the whole image is one frame.
        if (rects[0] == -1) {
            return new short[] {(short) imgWidth, (short) imgHeight};
        }

        if (count == 1) {
            return new short[] {rects[0], rects[1]};
        }

        // Frames fill a column from top to bottom, and a new column starts when the next frame
        // would pass the image height. maxHeight holds the widest frame in the current column,
        // which sets the step to the next column. For a 40-pixel-high image with rects {10,16} and
        // count 3, the frames land at (0,0), (0,16) and (10,0).
        short col = 0;
        short row = 0;
        int srcIndex = 0;
        short maxHeight = 0;
        short[] out = new short[count * 4];

        for (int i = 0; i < count; i++) {
            if (row + rects[srcIndex * 2 + 1] > image.getHeight()) {
                row = 0;
                col += maxHeight;
                maxHeight = 0;
            }

            out[i * 4 + 0] = rects[srcIndex * 2];
            out[i * 4 + 1] = rects[srcIndex * 2 + 1];
            out[i * 4 + 2] = col;
            out[i * 4 + 3] = row;
            row += rects[srcIndex * 2 + 1];
            if (maxHeight < out[i * 4 + 0]) {
                maxHeight = out[i * 4 + 0];
            }

            // When count exceeds the number of pairs, the size list is reused from its start.
            srcIndex++;
            if (srcIndex * 2 >= rects.length) {
                srcIndex = 0;
            }
        }

        return out;
    }

    /**
     * Writes the five high scores, then levelReached, soundOn, lives and maxScore, as big-endian
     * ints. Mode 1 adds the record to a new store; any other mode overwrites record 1, which must
     * already exist. A failure is swallowed once the store is closed.
     */
    public final void saveRecord(byte mode) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);

        try {
            for (int i = 0; i < 5; i++) {
                out.writeInt(hiScores[i]);
            }

            out.writeInt(levelReached);
            out.writeInt(soundOn);
            out.writeInt(lives);
            out.writeInt(maxScore);
            out.close();

            byte[] data = baos.toByteArray();
            recordStore = RecordStore.openRecordStore("HiScore", true);

            if (mode == 1) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            // A failed write still closes the store it opened.
            try {
                recordStore.closeRecordStore();
            } catch (Exception closeFailed) {
                // already closed
            }
        }
    }

    /**
     * Shared by loadRecordAndAssets and saveRecord. Each of them opens it and closes it again
     * within the same call.
     */
    public static RecordStore recordStore;
}
