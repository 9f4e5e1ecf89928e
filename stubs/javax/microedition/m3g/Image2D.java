/*
 * Stand-in for M3G's Image2D (JSR 184, which no registry serves): keeps the bytes set into it,
 * at the bytes per pixel of its format (ALPHA 96, LUMINANCE 97, LUMINANCE_ALPHA 98, RGB 99,
 * RGBA 100).
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D {
	public final int format, width, height;
	public final byte[] pixels;

	public Image2D(int format, int width, int height) {
		this.format = format;
		this.width = width;
		this.height = height;
		pixels = new byte[width * height * bytesPerPixel()];
	}

	/** Takes the size of the given lcdui Image; its pixels are not read. */
	public Image2D(int format, Object image) {
		this(format, ((Image) image).getWidth(), ((Image) image).getHeight());
	}

	public void set(int x, int y, int width, int height, byte[] image) {
		int bpp = bytesPerPixel();
		// Writes even into an image built from an Image, which M3G refuses as immutable.
		for (int row = 0; row < height; row++)
			System.arraycopy(image, row * width * bpp, pixels, ((y + row) * this.width + x) * bpp, width * bpp);
	}

	private int bytesPerPixel() {
		return format == 100 ? 4 : format == 99 ? 3 : format == 98 ? 2 : 1;
	}
}
