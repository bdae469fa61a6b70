package pang;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Frames of one image resource plus where each frame lies in them.
 */
public final class Sprite implements GameConstants {

    public Image[] frames;

    public short[] frameInfo;

    public int frameCount;

    public boolean columnMajor;

    public boolean loadPngPerFrame = false;

    public boolean loadTpngPerFrame = false;

    public String path;

    public Sprite(InputStream is, String path, int encodedCount,
            int offset, byte[] palette, boolean[] flags,
            byte transparentIdx, short[] frameMap, boolean columnMajor) {
        load(path, encodedCount, palette, flags, frameMap, columnMajor);
    }

    public Sprite(InputStream is, String path, int encodedCount,
            int offset, byte[] palette, boolean[] flags,
            byte transparentIdx, short[] frameMap) {
        load(path, encodedCount, palette, flags, frameMap, false);
    }

    private void load(String path, int encodedCount, byte[] palette,
            boolean[] flags, short[] frameMap, boolean columnMajor) {

        boolean mapAsGiven = false;
        this.frameCount = 1;

        // encodedCount packs three fields: bits 8 to 11 hold the frame count (1 when zero), bit 7
        // takes the map as given, and the low 7 bits hold a count. For example, 0x385 gives 3
        // frames, the map as given and count 5.
        if ((encodedCount & 0xF00) != 0) {
            this.frameCount = (encodedCount & 0xF00) >> 8;
            encodedCount &= 0xFF;
        }

        if ((encodedCount & 0x80) == 128) {
            encodedCount &= 0x7F;
            mapAsGiven = true;
        }

        this.columnMajor = columnMajor;

        // A trailing '*' or '?' marks frames that drawSprite loads one file each (.png or .tpng):
        // the low count is frameCount and no image is loaded here. A trailing '+' is only stripped.
        String suffix = path.substring(path.length() - 1, path.length());
        if (suffix.compareTo("*") == 0) {
            this.loadPngPerFrame = true;
            this.path = path.substring(0, path.length() - 1);
            this.frameCount = encodedCount;
        } else if (suffix.compareTo("?") == 0) {
            this.loadTpngPerFrame = true;
            this.path = path.substring(0, path.length() - 1);
            this.frameCount = encodedCount;
        } else if (suffix.compareTo("+") == 0) {
            this.path = path.substring(0, path.length() - 1);
        }

        if (this.loadPngPerFrame || this.loadTpngPerFrame) {
            return;
        }

        this.frames = new Image[this.frameCount];

        // All frames come from one PNG. Its header and data are read once, each frame is built by
        // index, and then the shared buffers are released.
        if (this.frameCount != 1) {

            InputStream stream = GameCanvas.instance.openResource(path.toString());
            GameCanvas.instance.readPngHeader(stream);
            GameCanvas.instance.loadPngData(stream);
            GameCanvas.closeStream(stream);

            for (int i = 0; i < this.frameCount; i++) {
                this.frames[i] = GameCanvas.instance.createPngImage(
                        GameCanvas.pngHeaderData,
                        GameCanvas.idatBuffer, i);
            }

            GameCanvas.instance.clearPngBuffers();

        } else {
            // A failed load leaves frames[0] null.
            try {
                this.frames[0] = Image.createImage(path.toString());
            } catch (Exception e) {
            }
        }

        if (!mapAsGiven) {
            short[] rawData = frameMap;
            // Without a map the low count is used. A map holds pairs of shorts, so the count is
            // half its length.
            int count = (frameMap == null)
                    ? encodedCount : (frameMap.length >> 1);

            this.frameInfo = MainClass.splitFrames(rawData, count,
                    this.frames[0]);
        } else {
            this.frameInfo = frameMap;
        }
    }
}
