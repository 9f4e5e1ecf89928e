/*
 * Tests Sprite2: paint writes each cell of a sequence into the Image2D's bytes, flipped by its
 * flags, and fill writes one colour; slow devices reuse released images; slots run up to 199.
 * cells is one 2x2 image, with sequence 0 showing it at 0,0 and flipped at 2,0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.m3g.Image2D;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class Sprite2Test {
	static Animation cells;

	@BeforeClass
	public static void start() {
		Host.parts();
		// image 0 is red, green / blue, white; sequence 0 has it at 0,0 and, flipped both ways, at 2,0
		cells = SpriteData.images(0x01000000, 2, 2).shorts(2).bytes(0, 0, 0, 0, 0, 2, 0, 3).shorts(1, 2, 0).ints(0).shorts(0, 0)
				.pixels(new int[][] {{0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF}}, new int[] {0, 1, 2, 3}).load();
	}

	@After
	public void defaults() {
		// slowDevice is static, so it is cleared before the next test.
		Settings.slowDevice = false;
	}

	/**
	 * Keeps the low eight bits of each value, so 255 fits a byte.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
		return b;
	}

	@Test
	public void paintWritesEachCellFlippedByItsFlags() {
		Sprite2 s = new Sprite2(4, 2, 0);
		s.paint(cells, 0, false);
		// Three bytes per pixel. Flipped both ways, the second cell's top row is the image's
		// bottom row reversed, W then B, and its bottom row is G then R.
		assertArrayEquals(bytes(255, 0, 0, 0, 255, 0, 255, 255, 255, 0, 0, 255,
				0, 0, 255, 255, 255, 255, 0, 255, 0, 255, 0, 0), s.image2D.pixels);
		s.image2D = new Image2D(100, 4, 2);
		s.paint(cells, 0, true);
		// A four-byte-per-pixel Image2D gets the same pixels with alpha 255 after each colour.
		assertArrayEquals(bytes(255, 0, 0, 255, 0, 255, 0, 255, 255, 255, 255, 255, 0, 0, 255, 255,
				0, 0, 255, 255, 255, 255, 255, 255, 0, 255, 0, 255, 255, 0, 0, 255), s.image2D.pixels);
		s = new Sprite2(4, 2, 0);
		s.fill(0x123456);
		byte[] colour = new byte[24];
		// Fill writes 0x12, 0x34, 0x56 into each of the 8 pixels.
		for (int i = 0; i < 24; i += 3) System.arraycopy(bytes(0x12, 0x34, 0x56), 0, colour, i, 3);
		assertArrayEquals(colour, s.image2D.pixels);
	}

	@Test
	public void slowDevicesTakeImagesFromThePoolAndGiveThemBack() {
		Settings.slowDevice = true;
		Sprite2 a = new Sprite2(4, 2, 0);
		Image2D image = a.image2D;
		// Two live sprites never share an image.
		assertNotSame(image, new Sprite2(4, 2, 0).image2D);
		a.release();
		// After release the next sprite of the same size gets the released image back.
		assertSame(image, new Sprite2(4, 2, 0).image2D);
	}

	@Test
	public void releaseFreesTheSlotAndSlotsEndAt199() {
		Sprite2 s = Sprite2.create(5, false, 241, 241, 0);
		assertNotNull(Sprite2.slotData[5]);
		s.release();
		assertNull(Sprite2.slotData[5]);
		// A thousand create and release pairs on slot 5 still leave it free.
		for (int i = 0; i < 1000; i++) Sprite2.create(5, false, 241, 241, 0).release();
		assertNotNull(Sprite2.create(199, false, 241, 241, 0));
		// 199 is the last slot; slot 200 gives null.
		assertNull(Sprite2.create(200, false, 241, 241, 0));
	}
}
