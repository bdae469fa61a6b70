package pang;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Frames of one image resource plus their collision data.
 */
public final class Sprite implements GameConstants {

    public Image[] frames;

    public short[] collision;

    public int frameCount;

    public boolean cached;

    public boolean loop = false;

    public boolean oneShot = false;

    public String path;

    public Sprite(InputStream is, String path, int encodedCount,
            int offset, byte[] palette, boolean[] flags,
            byte transparentIdx, short[] collisionMap, boolean useCache) {
        load(path, encodedCount, palette, flags, collisionMap, useCache);
    }

    public Sprite(InputStream is, String path, int encodedCount,
            int offset, byte[] palette, boolean[] flags,
            byte transparentIdx, short[] collisionMap) {
        load(path, encodedCount, palette, flags, collisionMap, false);
    }

    private void load(String path, int encodedCount, byte[] palette,
            boolean[] flags, short[] collisionMap, boolean useCache) {

        boolean noCollision = false;
        this.frameCount = 1;

        // encodedCount packs three fields: bits 8 to 11 hold the frame count (1 when zero), bit 7
        // is the no-collision flag, and the low 7 bits hold a count. For example, 0x385 gives 3
        // frames, no collision and count 5.
        if ((encodedCount & 0xF00) != 0) {
            this.frameCount = (encodedCount & 0xF00) >> 8;
            encodedCount &= 0xFF;
        }

        if ((encodedCount & 0x80) == 128) {
            encodedCount &= 0x7F;
            noCollision = true;
        }

        this.cached = useCache;

        // A trailing '*' or '?' marks an animation that takes the low count as frameCount and
        // loads no images. A trailing '+' is only stripped from this.path.
        String suffix = path.substring(path.length() - 1, path.length());
        if (suffix.compareTo("*") == 0) {
            this.loop = true;
            this.path = path.substring(0, path.length() - 1);
            this.frameCount = encodedCount;
        } else if (suffix.compareTo("?") == 0) {
            this.oneShot = true;
            this.path = path.substring(0, path.length() - 1);
            this.frameCount = encodedCount;
        } else if (suffix.compareTo("+") == 0) {
            this.path = path.substring(0, path.length() - 1);
        }

        if (this.loop || this.oneShot) {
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

        if (!noCollision) {
            short[] rawData = collisionMap;
            // Without a map the low count is used. A map holds pairs of shorts, so the count is
            // half its length.
            int count = (collisionMap == null)
                    ? encodedCount : (collisionMap.length >> 1);

            this.collision = MainClass.splitFrames(rawData, count,
                    this.frames[0]);
        } else {
            this.collision = collisionMap;
        }
    }
}
