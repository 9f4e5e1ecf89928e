/*
 * Tests Animation's decoding and drawing against data built with SpriteData: palette encodings,
 * pixel formats, module placement and mirroring, solid parts, shared palettes and alpha masks, the
 * single-image PNG form, render modes and scaled images. Host.parts starts the headless host and
 * sets up the shared tables and pixel buffer once for the class. Animation reads several static
 * Settings flags, so defaults resets them after each test. Most checks decode with createImages
 * and read pixels back with SpriteData.rgb, or draw into a fresh mutable image and index its
 * row-major pixels.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationTest {
	/**
	 * Opaque red, green, blue and white; W is also the colour a new mutable image starts with, so
	 * untouched pixels are expected as W.
	 */
	static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, W = 0xFFFFFFFF;

	@BeforeClass
	public static void start() {
		Host.parts();
	}

	/**
	 * Settings and Animation.filtered are static, so a flag one test turns on would change how the
	 * next test decodes or draws.
	 */
	@After
	public void defaults() {
		Settings.netEnabled = false;
		Settings.debugDraw = false;
		Animation.filtered = false;
	}

	/**
	 * Fills row 0 of images and returns image 0 of that row; the first argument of createImages
	 * picks the row, as images[1][0] after createImages(1, ...) shows below.
	 */
	private static int[] pixels(Animation a) {
		a.createImages(0, 0, -1, -1);
		return SpriteData.rgb(a.images[0][0]);
	}

	/**
	 * For each code the stored entries map to colours, e.g. with 0x4444 the entry 0xF80C becomes
	 * 0xFF8800CC, each hex digit doubled, and 0x0000 stays fully transparent.
	 */
	@Test
	public void eachPaletteEncodingGivesItsArgbColours() {
		// code, entries as stored, the colours they give
		int[][] cases = {
			{0x4444, 0x0000, 0xF80C, 0x8F00, 0xFFFF}, {0, 0xFF8800CC, 0x88FF0000, W},
			{0x5515, 0x001F, 0xFC00, 0x83E0, 0xFFFF}, {0x000000F8, 0xFFF80000, 0xFF00F800, 0xFFF8F8F8},
			{0x6505, 0xF81F, 0xF800, 0x07E0, 0xFFFF}, {0x00F800F8, 0xFFF80000, 0xFF00FC00, 0xFFF8FCF8},
		};
		// Cases come in pairs, the code with its four stored entries and then the expected
		// colours, so the loop steps by two.
		for (int c = 0; c < cases.length; c += 2) {
			// The 0x5602 block stores one byte per pixel, and its bytes 0, 1, 2, 3 make the
			// decoded row show the four palette entries in order.
			SpriteData d = SpriteData.images(0x01000000, 4, 1).oneModule(0, 0, 1).shorts(cases[c][0]).bytes(1, 4);
			for (int i = 1; i < 5; i++) d.shorts(cases[c][i]);
			assertArrayEquals(cases[c + 1], pixels(d.shorts(0x5602, 4).bytes(0, 1, 2, 3).load()));
		}
		// The sprite helper stores ARGB directly, so a half alpha such as 0x80FF0000 must come
		// back unchanged.
		int[] argb = {0, 0xFF112233, 0x80FF0000, G};
		assertArrayEquals(argb, pixels(SpriteData.sprite(4, 1, new int[][] {argb}, 0, 1, 2, 3)));
	}

	/**
	 * Each format is checked with one 8x1 row; bytes are counted after the format, so
	 * shorts(format, length - 1) writes that count.
	 */
	@Test
	public void eachPixelFormatDecodesItsIndices() {
		// format, bytes, the indices they give
		int[][] cases = {
			{0x64F0, 0x00, 0x09, 0x02, 0x07, 0x00}, {0, 1, 1, 1, 2, 3, 3, 0},
			{0x27F1, 0x00, 0x83, 1, 2, 0x82, 3, 0}, {0, 1, 1, 1, 2, 3, 3, 0},
			{0x56F2, 0x81, 0, 3, 1, 0x81, 2, 2, 3, 1, 0}, {0, 1, 1, 1, 2, 3, 3, 0},
			{0x1600, 0x01, 0x11, 0x23, 0x30}, {0, 1, 1, 1, 2, 3, 3, 0},
			{0x0400, 0x15, 0xBC}, {0, 1, 1, 1, 2, 3, 3, 0},
			{0x0200, 0x71}, {0, 1, 1, 1, 0, 0, 0, 1},
			{0x5602, 0, 1, 1, 1, 2, 3, 3, 0}, {0, 1, 1, 1, 2, 3, 3, 0},
		};
		// The palette turns indices into colours: index 0 is W, 1 is R, 2 is G and 3 is B.
		int[] palette = {W, R, G, B};
		for (int c = 0; c < cases.length; c += 2) {
			SpriteData d = SpriteData.images(0x01000000, 8, 1).oneModule(0, 0, 1).shorts(0x8888).bytes(1, 4).ints(palette);
			d.shorts(cases[c][0], cases[c].length - 1);
			for (int i = 1; i < cases[c].length; i++) d.bytes(cases[c][i]);
			int[] expected = new int[8];
			for (int i = 0; i < 8; i++) expected[i] = palette[cases[c + 1][i]];
			// The message names the format in hex, so a failure shows which case broke. The rows
			// show the packing, e.g. 0x0200 with 0x71, bits 01110001, gives one index per bit from
			// the top; 0x0400 with 0x15 and 0xBC gives two bits each, 0,1,1,1 then 2,3,3,0; 0x1600
			// gives one per nibble; and in 0x27F1 0x83 then 1 repeats index 1 three times.
			assertArrayEquals(Integer.toHexString(cases[c][0]), expected, pixels(d.load()));
		}
	}

	/** Image 0 is R G; module 0 places it at 1,0, module 1 draws sequence 0 at 3,0 (0x10), module 2 places it turned (0x04); frame 0 shows sequence 0 at 2,1. */
	private static Animation modules() {
		return SpriteData.images(0x01000000, 2, 1).shorts(3).bytes(0, 1, 0, 0, 0, 3, 0, 0x10, 0, 0, 0, 4)
				.shorts(3, 1, 0, 1, 1, 1, 2).ints(0, 0, 0).shorts(1).bytes(0, 1, 2, 1, 0).shorts(1).bytes(1, 0).shorts(0)
				.pixels(new int[][] {{R, G}}, new int[] {0, 1}).load();
	}

	/**
	 * A negative frame draws the whole sequence instead of one frame. The anchor is 10,10 on a
	 * 20x20 image, so pixel x,y is p[y * 20 + x].
	 */
	private static int[] draw(Animation a, int seq, int frame, int flags) {
		Image image = Image.createImage(20, 20);
		if (frame < 0) a.drawSequence(image.getGraphics(), seq, 10, 10, flags);
		else a.drawFrame(image.getGraphics(), seq, frame, 10, 10, flags);
		return SpriteData.rgb(image);
	}

	@Test
	public void drawingPlacesModulesAndMirrorsThemAboutTheAnchor() {
		Animation a = modules();
		int[] p = draw(a, 0, 0, 0);
		// Frame 0 offsets sequence 0 by 2,1 and module 0 adds 1,0, so R lands at x 10 + 2 + 1 =
		// 13, y 10 + 1 = 11, with G at 14.
		assertArrayEquals(new int[] {W, R, G, W}, new int[] {p[11 * 20 + 12], p[11 * 20 + 13], p[11 * 20 + 14], p[11 * 20 + 15]});
		p = draw(a, 0, 0, 1);
		// Flag 1 mirrors about the anchor: x 13 maps to 10 - 3 - 1 = 6 and x 14 to 5, so the row
		// reads G then R.
		assertArrayEquals(new int[] {W, G, R, W}, new int[] {p[11 * 20 + 4], p[11 * 20 + 5], p[11 * 20 + 6], p[11 * 20 + 7]});
		p = draw(a, 1, -1, 0);
		// Sequence 1 reaches sequence 0 through module 1 at 3,0, and module 0's own 1,0 is added,
		// so R is at 10 + 3 + 1 = 14.
		assertArrayEquals(new int[] {W, R, G}, new int[] {p[10 * 20 + 13], p[10 * 20 + 14], p[10 * 20 + 15]});
		p = draw(a, 2, -1, 0);
		// The turned placement makes the two-pixel row a column: R at 10,10, G below it, and 11,10
		// left white.
		assertArrayEquals(new int[] {R, G, W}, new int[] {p[10 * 20 + 10], p[11 * 20 + 10], p[10 * 20 + 11]});
		p = draw(a, 2, -1, 1);
		// Mirrored, the column starts at 10 - 0 - 1 = 9.
		assertArrayEquals(new int[] {R, G, W}, new int[] {p[10 * 20 + 9], p[11 * 20 + 9], p[10 * 20 + 10]});
		int[] rect = new int[4];
		a.getSpriteRect(rect, 0, 10, 10, 0, 0, 0);
		// The rectangle is left, top, right, bottom with right and bottom one past the last pixel:
		// x 11 to 13 and y 10 to 11 for the 2x1 image.
		assertArrayEquals(new int[] {11, 10, 13, 11}, rect);
		a.getSpriteRect(rect, 0, 10, 10, 1, 0, 0);
		// Mirrored about x 10, the span 11 to 13 becomes 7 to 9.
		assertArrayEquals(new int[] {7, 10, 9, 11}, rect);
		a.getFrameRect(rect, 0, 0, 10, 10, 0x20, 0, 0);
		// With flags 0x20 frame 0's 2,1 offset is added, moving the rectangle to 13,11.
		assertArrayEquals(new int[] {13, 11, 15, 12}, rect);
		a.getFrameRect(rect, 0, 0, 10, 10, 0x21, 0, 0);
		assertArrayEquals(new int[] {5, 11, 7, 12}, rect);
	}

	@Test
	public void solidPartsOutlineFillAndFillAGradientOrTranslucently() {
		// an outline, a 1x1 colour, a fill (the gradient to it), a translucent fill and a fill
		Animation a = new SpriteData().shorts(0).ints(0x01000000).shorts(5).bytes(0xFF).ints(0x0000FF).bytes(3, 2)
				.bytes(0xFE).ints(0x00FF00).bytes(1, 1).bytes(0xFE).ints(0).bytes(2, 4).bytes(0xFE).ints(0x80FF0000).bytes(2, 2)
				.bytes(0xFE).ints(0x00FF00).bytes(1, 2).shorts(5).bytes(0, 0, 0, 0, 1, 0, 0, 0, 2, 5, 0, 0, 3, 8, 0, 0, 4, 10, 0, 0)
				.shorts(1, 5, 0).ints(0).shorts(0).shorts(0).pixels(new int[][] {{0}}, new int[0], new int[0], new int[0], new int[0], new int[0]).load();
		// The solid parts below are drawn with netEnabled on; defaults clears it afterwards.
		Settings.netEnabled = true;
		Image image = Image.createImage(12, 8);
		// Anchored at 1,1 on a 12-wide image, so pixel x,y is p[y * 12 + x].
		a.drawSequence(image.getGraphics(), 0, 1, 1, 0);
		int[] p = SpriteData.rgb(image);
		// The blue outline covers 1,1, 4,3 and 1,3, while 2,2 inside it stays white.
		assertArrayEquals(new int[] {B, B, W, B}, new int[] {p[13], p[40], p[26], p[37]});
		// In the gradient fill at x 6, the upper pixels 6,1 and 7,2 are black and the lower ones
		// 6,3 and 7,4 are 0x7F green, half of the 1x1 colour.
		assertArrayEquals(new int[] {0xFF000000, 0xFF000000, 0xFF007F00, 0xFF007F00}, new int[] {p[18], p[31], p[42], p[55]});
		assertEquals(-1, a.pendingColor);
		// At 9,1, red at alpha 0x80 over white gives 0xFF, 0x7F, 0x7F; the last plain fill puts G
		// at 11,1.
		assertArrayEquals(new int[] {0xFFFF7F7F, G}, new int[] {p[21], p[23]});
	}

	@Test
	public void imagesShareASourcePaletteAndTakeAnAlphaMask() {
		Animation a = SpriteData.sprite(2, 1, new int[][] {{R, G}, {B, W}}, 0, 1);
		a.createImages(0, 0, -1, -1);
		// A last argument of 0 makes palette 1's row take palette 0's images, so the same Image
		// object is in both rows.
		a.createImages(1, 0, -1, 0);
		assertSame(a.images[0][0], a.images[1][0]);
		int[] alphas = new int[130];
		alphas[129] = 0x80;
		// The mask's palette has 130 entries, all zero but entry 129, which is 0x80, and its two
		// pixels index 129 and 0.
		Animation mask = SpriteData.sprite(2, 1, new int[][] {alphas}, 129, 0);
		Animation b = SpriteData.sprite(2, 1, new int[][] {{R, G}}, 0, 1);
		b.createImages(0, 0, -1, -1, mask);
		// The mask's values become alpha: R takes 0x80 and G takes 0, which leaves 0x0000FF00.
		assertArrayEquals(new int[] {0x80FF0000, 0x0000FF00}, SpriteData.rgb(b.images[0][0]));
	}

	/**
	 * Builds a PNG chunk: a big-endian length, the four-byte type, the data, then a CRC-32 over
	 * the type and data only, bytes 4 to length + 7.
	 */
	private static byte[] chunk(String type, byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream chunk = new DataOutputStream(out);
		chunk.writeInt(data.length);
		chunk.writeBytes(type);
		chunk.write(data);
		CRC32 crc = new CRC32();
		crc.update(out.toByteArray(), 4, data.length + 4);
		chunk.writeInt((int) crc.getValue());
		return out.toByteArray();
	}

	/**
	 * Reads a big-endian int, the byte order PNG uses for its CRCs.
	 */
	private static int crcAt(byte[] data, int pos) {
		return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
	}

	@Test
	public void theSingleImageFormTakesItsPaletteWithFreshCrcs() throws IOException {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		// IHDR: width 2, height 1, bit depth 8, colour type 3, which is indexed colour in PNG.
		png.write(chunk("IHDR", new byte[] {0, 0, 0, 2, 0, 0, 0, 1, 8, 3, 0, 0, 0}));
		png.write(chunk("PLTE", new byte[6]));
		png.write(chunk("tRNS", new byte[2]));
		ByteArrayOutputStream rows = new ByteArrayOutputStream();
		DeflaterOutputStream deflate = new DeflaterOutputStream(rows);
		// One scanline: filter byte 0, then pixel indices 0 and 1.
		deflate.write(new byte[] {0, 0, 1});
		deflate.close();
		png.write(chunk("IDAT", rows.toByteArray()));
		png.write(chunk("IEND", new byte[0]));
		// palette 1: colours, a CRC to be made, alphas, a CRC to be made
		SpriteData d = SpriteData.images(0x20000002, 2, 1).oneModule(0, 0, 1).shorts(png.size());
		d.write(png.toByteArray(), 0, png.size());
		// two palettes, each colours, a CRC to be made, alphas and a CRC to be made
		Animation a = d.bytes(2, 2).bytes(1, 2, 3, 4, 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
				.bytes(0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0, 0, 0, 0, 0xFF, 0x80, 0, 0, 0, 0).load();
		// Palette 1 splices its colours 11 22 33 and 44 55 66 and alphas FF and 80 in, giving
		// 0xFF112233 and 0x80445566.
		a.createImages(1, 0, -1, -1);
		assertArrayEquals(new int[] {0xFF112233, 0x80445566}, SpriteData.rgb(a.images[1][0]));
		CRC32 crc = new CRC32();
		// The signature takes 8 bytes and IHDR 25, so PLTE starts at 33: its type and six colour
		// bytes are bytes 37 to 46 and its CRC is at 47.
		crc.update(a.pixelData, 37, 10);
		assertEquals((int) crc.getValue(), crcAt(a.pixelData, 47));
		crc.reset();
		// tRNS follows at 51: its type and two alphas are bytes 55 to 60 and its CRC is at 61.
		crc.update(a.pixelData, 55, 6);
		assertEquals((int) crc.getValue(), crcAt(a.pixelData, 61));
		// debug drawing reads the image's pixels at the image's own offset
		Settings.debugDraw = true;
		a = d.load();
		a.currentPalette = 1;
		Image image = Image.createImage(10, 10);
		a.drawSprite(image.getGraphics(), 0, 5, 5, 0);
		// Pixel 5,5 on the 10-wide image is p[55], and it shows palette 1's first colour.
		assertEquals(0xFF112233, SpriteData.rgb(image)[55]);
	}

	@Test
	public void renderModesScaleAlphaAndOutlineOverTheBackBuffer() {
		Animation a = SpriteData.sprite(1, 1, new int[][] {{R}}, 0);
		a.renderMode = 4;
		a.alpha = 128;
		Image image = Image.createImage(10, 10);
		a.drawSequence(image.getGraphics(), 0, 5, 5, 0);
		// Red at alpha 128 over white leaves 255 in red and brings green and blue to 0x80.
		assertEquals(0xFFFF8080, SpriteData.rgb(image)[55]);
		// green, the key colour, then 0xFF00FF twice, which lets the back buffer show
		Animation outline = SpriteData.sprite(4, 1, new int[][] {{G, 0xFF123456, 0x00FF00FF}}, 0, 1, 2, 2);
		outline.renderMode = 7;
		outline.alpha = 0x123456;
		outline.fadeLevel = 256;
		// Mode 7 reads the back buffer, so it gets a blue 10x10 one here; with cheat set the
		// outline mode reads it, as GameCanvas.run notes.
		GameCanvas.backBuffer = Image.createImage(10, 10);
		Graphics g = GameCanvas.backBuffer.getGraphics();
		g.setColor(B);
		g.fillRect(0, 0, 10, 10);
		Settings.cheat = true;
		outline.drawSequence(g, 0, 3, 5, 0);
		int[] p = SpriteData.rgb(GameCanvas.backBuffer);
		// Drawn at 3,5, the four pixels are p[53] to p[56]; the last is left as the back buffer's
		// blue.
		assertArrayEquals(new int[] {0xFF7F7FFF, 0xFF81FD12, 0xFF7F7FFF, B}, new int[] {p[53], p[54], p[55], p[56]});
	}

	@Test
	public void scaledImagesSampleOrBlendTheirNeighbours() {
		for (int filtered = 0; filtered < 2; filtered++) {
			Animation a = SpriteData.sprite(2, 1, new int[][] {{R, B}}, 0, 1);
			a.format = 1;
			a.scaledWidths = new short[] {4};
			a.scaledHeights = new short[] {1};
			Animation.filtered = filtered == 1;
			// Scaling the 2x1 row to 4 wide, unfiltered sampling gives R, R, B, B, while filtering
			// turns the second pixel into 0xFF7F007F, midway between R and B.
			assertArrayEquals(new int[] {R, filtered == 1 ? 0xFF7F007F : R, B, B}, pixels(a));
		}
		// format 2 draws the scaled rows in batches that fit the pixel buffer
		Animation a = SpriteData.sprite(1, 1, new int[][] {{R}}, 0);
		a.format = 2;
		a.scaledWidths = new short[] {64};
		// 64 x 600 = 38400 pixels, more than the 32768-int pixel buffer Host.parts sets, so the
		// image cannot be drawn in one pass.
		a.scaledHeights = new short[] {600};
		int[] p = pixels(a);
		assertArrayEquals(new int[] {R, R}, new int[] {p[0], p[p.length - 1]});
	}
}
