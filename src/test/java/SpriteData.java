import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Writes sprite bytes in Animation.loadData's little-endian format.
 */
final class SpriteData extends ByteArrayOutputStream {
	SpriteData bytes(int... values) {
		// write keeps only the low 8 bits, so callers may pass unshifted or unmasked values.
		for (int v : values) write(v);
		return this;
	}

	SpriteData shorts(int... values) {
		// Little-endian, low byte first: 0x5602 writes 0x02 then 0x56.
		for (int v : values) bytes(v, v >> 8);
		return this;
	}

	SpriteData ints(int... values) {
		// Low half first: 0x01000000 writes 00 00 00 01.
		for (int v : values) shorts(v, v >> 16);
		return this;
	}

	/** The header with flags and images of the sizes given. */
	static SpriteData images(int flags, int... sizes) {
		// sizes holds width, height pairs, so the image count is half its length.
		SpriteData d = new SpriteData().shorts(0).ints(flags).shorts(sizes.length / 2);
		for (int i = 0; i < sizes.length; i += 2) {
			// With flag bit 2 set, two zero bytes precede each image's size.
			if ((flags & 2) != 0) d.bytes(0, 0);
			d.bytes(sizes[i], sizes[i + 1]);
		}
		return d;
	}

	/** One module placing image 0 at x, y, sequence 0 of it, and animation 0 of frames of it with these delays. */
	SpriteData oneModule(int x, int y, int... delays) {
		shorts(1).bytes(0, x, y, 0).shorts(1, 1, 0).ints(0).shorts(delays.length);
		for (int delay : delays) bytes(0, delay, 0, 0, 0);
		return shorts(1).bytes(delays.length, 0).shorts(0);
	}

	/** Palettes of ARGB colours (code 0x8888), then each image's pixels, one index a byte. */
	SpriteData pixels(int[][] palettes, int[]... images) {
		shorts(0x8888).bytes(palettes.length, palettes[0].length);
		for (int[] palette : palettes) ints(palette);
		shorts(0x5602);
		for (int[] image : images) shorts(image.length).bytes(image);
		return this;
	}

	Animation load() {
		Animation a = new Animation();
		a.loadData(toByteArray(), 0);
		return a;
	}

	/** One w x h image at 0, 0 in palettes of ARGB colours. */
	static Animation sprite(int w, int h, int[][] palettes, int... pixels) {
		return images(0x01000000, w, h).oneModule(0, 0, 1).pixels(palettes, pixels).load();
	}

	static int[] rgb(Image image) {
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}
}
