/*
 * Loads one image or a set of images for an animation. It decodes a packed count argument and a
 * one-character name suffix, then builds a frame offset table through PangCanvas.buildFrameTable.
 * A suffix of "*" or "?" only records the flag and count and loads no image.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageSequence {
	public Image[] frames;
	public short[] frameOffsets;

	public int frameCount;
	public boolean looping = false;
	public boolean once = false;
	public String name;
	public boolean reversed;

	public ImageSequence(InputStream inputStream, String name, int frameCount,
			int imageIndex, byte[] sx, boolean[] hasDataHeader,
			byte formatFlags, short[] frameData, boolean reversed) {
		load(inputStream, name, frameCount, imageIndex, sx, hasDataHeader,
				formatFlags, frameData, reversed);
	}

	public ImageSequence(InputStream inputStream, String name, int frameCount,
			int imageIndex, byte[] sx, boolean[] hasDataHeader,
			byte formatFlags, short[] frameData) {
		load(inputStream, name, frameCount, imageIndex, sx, hasDataHeader,
				formatFlags, frameData, false);
	}

	private void load(InputStream inputStream, String name, int frameCount,
			int imageIndex, byte[] sx, boolean[] hasDataHeader,
			byte formatFlags, short[] frameData, boolean reverseData) {
		boolean mapAsGiven = false;
		String fname = name;
		this.frameCount = 1;

		// bits 8-11 hold the image count, bit 7 selects precomputed frame data
		if ((frameCount & 0xF00) != 0) {
			// For 0x305 this gives three images and leaves 5 in frameCount.
			this.frameCount = (frameCount & 0xF00) >> 8;
			frameCount &= 0xFF;
		}
		// Bit 7 is cleared once tested, so 0x85 becomes 5 with mapAsGiven set.
		if ((frameCount & 0x80) == 128) {
			frameCount &= 0x7F;
			mapAsGiven = true;
		}

		reversed = reverseData;

		// The last character of the name selects the mode; "+" strips the suffix but still loads
		// images.
		String suffix = fname.substring(fname.length() - 1,
				fname.length());
		if (suffix.compareTo("*") == 0) {
			looping = true;
			this.name = fname.substring(0, fname.length() - 1);
			this.frameCount = frameCount;
		} else if (suffix.compareTo("?") == 0) {
			once = true;
			this.name = fname.substring(0, fname.length() - 1);
			this.frameCount = frameCount;
		} else if (suffix.compareTo("+") == 0) {
			this.name = fname.substring(0, fname.length() - 1);
		}
		if (looping || once) {
			return;
		}

		frames = new Image[this.frameCount];
		// For several images, the resource is read through PangCanvas helpers, createPngImage
		// builds image i from PangCanvas.pngHeader and pngData, and clearPngChunks runs after the
		// loop.
		if (this.frameCount != 1) {
			InputStream is = PangCanvas.instance.openResource(name.toString());
			PangCanvas.instance.readShort(is);
			PangCanvas.instance.readAll(is);
			PangCanvas.instance.closeStream(is);
			for (int i = 0; i < this.frameCount; i++) {
				frames[i] = PangCanvas.instance.createPngImage(
						PangCanvas.pngHeader, PangCanvas.pngData, i);
			}
			PangCanvas.instance.clearPngChunks();
		} else {
			try {
				// A failed load is swallowed, which leaves frames[0] null when it is passed to the
				// table builder.
				frames[0] = Image.createImage(name.toString());
			} catch (Exception e) {
			}
		}
		// With bit 7 set, the caller's frameData is used unchanged as the offset table.
		if (mapAsGiven) {
			this.frameOffsets = frameData;
			return;
		}

		// Otherwise buildFrameTable gets the packed count when frameData is null, or else the
		// number of pairs in frameData: 8 shorts give 4 frames.
		if (frameData == null) {
			this.frameOffsets = PangCanvas.buildFrameTable(frameData, frameCount,
					frames[0]);
		} else {
			this.frameOffsets = PangCanvas.buildFrameTable(frameData,
					(frameData == null) ? frameCount : frameData.length >> 1,
					frames[0]);
		}
	}
}
