/*
 * Stand-in for the phone maker's UI API (com.nokia.mid.ui, which no registry serves): draws
 * through the MIDP Graphics it wraps. A manipulation is a rotation in degrees counter-clockwise,
 * then the flips.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int TYPE_INT_888_RGB = 888;
	public static final int TYPE_INT_8888_ARGB = 8888;
	/** MIDP's Sprite transforms by clockwise quarter turn, unmirrored and mirrored. */
	private static final int[][] TRANSFORMS = {{0, 5, 3, 6}, {2, 7, 1, 4}};
	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/** MIDP's Graphics ignores the alpha of a colour. */
	public void setARGBColor(int argb) {
		g.setColor(argb);
	}

	/** The pixels are ARGB whatever the format. */
	public void drawPixels(int[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
		int flips = manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL);
		boolean mirror = flips == FLIP_HORIZONTAL || flips == FLIP_VERTICAL;
		int turn = (360 - manipulation % FLIP_HORIZONTAL % 360) % 360;
		if (mirror) turn = (360 - turn) % 360;
		if ((manipulation & FLIP_VERTICAL) != 0) turn = (turn + 180) % 360;
		int transform = TRANSFORMS[mirror ? 1 : 0][turn / 90];
		// drawn as an image: MicroEmulator's Graphics.drawRGB ignores alpha
		int[] rgb = new int[width * height];
		for (int row = 0; row < height; row++) System.arraycopy(pixels, offset + row * scanlength, rgb, row * width, width);
		g.drawRegion(Image.createRGBImage(rgb, width, height, transparency), 0, 0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** MIDP gives no way to read a Graphics back: the array is left as it is. */
	public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
	}
}
