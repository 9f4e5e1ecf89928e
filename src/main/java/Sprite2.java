/*
 * Wraps an M3G Texture2D whose pixels come from Animation parts. create registers a sprite in
 * sprites and gives its slot an Animation, and release undoes both. In full-screen mode, image2D
 * is written row by row from GameCanvas.byteBuffer by fillImage and paintCell. Otherwise each
 * paint draws into an lcdui Image and wraps it in a new Image2D. On slow devices, full-screen
 * buffers come from a pool keyed by format, width and height.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

/**
 * Textured sprite backed by an M3G Texture2D; the static tables hold per-slot animations, every
 * sprite not yet released and a pool of reusable Image2D buffers.
 */
public final class Sprite2 {

	public static Image2D blankImage;
	/**
	 * Both slot tables are indexed 0..199, the only range create accepts.
	 */
	public static boolean[] slotUsed = new boolean[200];
	public static Animation[] slotData = new Animation[200];
	/**
	 * Live sprites occupy the first spriteCount entries; release swaps the last one into the gap,
	 * so order is not kept.
	 */
	public static Sprite2[] sprites = new Sprite2[1000];
	public static int spriteCount;
	Texture2D texture;
	Image2D image2D;
	Image image;
	Graphics graphics;
	int flags;
	short slot;
	short width;
	short height;
	short wrapS;
	short wrapT;
	byte alpha;
	
	// CACHED IMAGE MANAGEMENT
	static Image2D[] cachedImages = new Image2D[100];
	/**
	 * These arrays run parallel to cachedImages and describe the entry at the same index.
	 */
	static int[] cachedWidths = new int[100];
	static int[] cachedHeights = new int[100];
	static int[] cachedDepths = new int[100];
	static boolean[] cachedInUse = new boolean[100];

	/**
	 * Must run before any sprite is built, since create and the non-full-screen constructor both
	 * hand blankImage to a new Texture2D.
	 */
	public static void init() {
		final Image image = Image.createImage(8, 8);
		blankImage = new Image2D(99, image);
		for (int index = 0; index < 200; index++)
			slotUsed[index] = false;
	}

	/**
	 * Returns null for a slot outside 0..199. An existing slot Animation is kept, so sprites
	 * sharing a slot share one Animation.
	 */
	public static Sprite2 create(int slot, boolean filter, int wrapS, int wrapT, int alpha) {
		if (slot < 0 || slot >= 200) {
			return null;
		}

		Sprite2 sprite = new Sprite2();
		sprite.slot = (short) slot;
		sprite.wrapS = (short) wrapS;
		sprite.wrapT = (short) wrapT;
		sprite.flags = 0;
		sprite.alpha = 0;
		// release takes a sprite out again; more than 1000 live sprites overflow the array.
		sprites[spriteCount++] = sprite;
		if (slotData[slot] == null)
			slotData[slot] = new Animation();
		sprite.texture = new Texture2D(blankImage);
		sprite.setFilter(filter, false);
		sprite.texture.setWrapping(wrapS, wrapT);
		sprite.texture.setBlending(228);
		sprite.setAlpha(alpha);
		return sprite;
	}

	public final void setFilter(boolean mipmap, boolean linear) {
		// Filtering settings are gated by Settings flags, so filtering can be switched off globally.
		mipmap &= Settings.mipmapping;
		linear &= Settings.linearFiltering;
		// With mipmap on and linear off, both arguments are 210. With mipmap off, the first
		// argument is 208 whatever linear is.
		texture.setFiltering(mipmap ? linear ? 209 : 210 : 208, linear ? 209 : 210);
	}

	/**
	 * Pooled buffers are only handed back on slow devices, matching the full-screen constructor,
	 * which only draws from the pool there.
	 */
	public final void release() {
		if(texture != null) {
			texture.setImage(blankImage);
		}
		if(Settings.slowDevice) {
			releaseImage(image2D);
		}
		image2D = null;
		texture = null;
		if (slotData[slot] != null) {
			slotData[slot].release();
			slotData[slot] = null;
		}
		slotUsed[slot] = false;
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] == this) {
				sprites[i] = sprites[--spriteCount];
				sprites[spriteCount] = null;
			}
		}
	}

	Sprite2() {}
	/**
	 * In full-screen mode pixels go straight into image2D. Otherwise flag bit 1 keeps a persistent
	 * Image and Graphics, and paint creates and drops them per call when it is clear.
	 */
	Sprite2(int width, int height, int flags)
	{
		this.width = (short)width;
		this.height = (short)height;
		wrapT = wrapS = 241;
		this.flags = flags;
		alpha = 0;
		if(Settings.fullscreen)
		{
			image2D = Settings.slowDevice ? acquireImage(99, width, height) : new Image2D(99, width, height);
			texture = new Texture2D(image2D);
		} else {
			if((this.flags & 1) != 0)
			{
				image = Image.createImage(width, height);
				graphics = image.getGraphics();
			}
			texture = new Texture2D(blankImage);
		}
		setFilter(true, true);
		texture.setWrapping(wrapS, wrapT);
		texture.setBlending(228);
	}
	
	final void setAlpha(int alpha) {
		this.alpha = (byte)alpha;
	}
	
	final void fill(int color) {
		fillImage(image2D, width, height, color);
	}
	

	/**
	 * Builds one row of w RGB triples in byteBuffer and copies it into each of the h rows. For
	 * example, 0x336699 gives r 0x33, g 0x66, b 0x99. Outside full-screen mode nothing is written.
	 */
	private static void fillImage(Image2D image, int w, int h, int color)
	{
		if(Settings.fullscreen)
		{
			byte r = (byte)(color >> 16);
			byte g = (byte)(color >> 8);
			byte b = (byte)(color);
			int index = 0;
			for(int x = 0; x < w; x++)
			{
				GameCanvas.byteBuffer[index++] = r;
				GameCanvas.byteBuffer[index++] = g;
				GameCanvas.byteBuffer[index++] = b;
			}
			for(int y = 0; y < h; y++)
			{
				image.set(0, y, w, 1, GameCanvas.byteBuffer);
			}
		}
	}
	
	final void paint(Animation anim, int frame, boolean filter) {
		paint(anim, frame, filter, 0, alpha);
	}

	final void paint(Animation anim, int frame, boolean filter, int mx, int palette) {
		if (Settings.fullscreen) {
			int count = anim.getPartCount(frame);
			for (int i = 0; i < count; i++) {
				// When partExtra exists, each part's own palette replaces the palette argument.
				if (anim.partExtra != null) {
					int idx = anim.partStart[frame] + i;
					palette = anim.partExtra[idx];
				}
				paintCell(anim, frame, i, palette, filter);
			}
		} else {
			if ((flags & 1) == 0) {
				image = Image.createImage(width, height);
				graphics = image.getGraphics();
			}

			anim.drawSequence(graphics, frame, 0, 0, 0);
			texture.setImage(blankImage);
			image2D = new Image2D(99, image);
			texture.setImage(image2D);

			// Without flag bit 1 the Image is dropped so collectGarbage can reclaim it.
			if ((flags & 1) == 0) {
				graphics = null;
				image = null;
			}
			GameCanvas.collectGarbage();
		}
	}


	private void paintCell(Animation anim, int frame, int cell, int palette, boolean filter)
	{
		if(cell >= anim.getPartCount(frame))
		{
			return;
		}
		// Each part takes four shorts. For example, partStart 5 and cell 2 give off 28: the slot
		// is the low byte of partData[28] and the flags are partData[31].
		int off = (anim.partStart[frame] + cell) << 2;
		short flags = anim.partData[off + 3];
		int slot = anim.partData[off] & 255;
		anim.setPalette(palette);
		anim.copyPixelsToBytes(GameCanvas.byteBuffer, slot, filter);
		int x = anim.getPartX(frame, cell);
		int y = anim.getPartY(frame, cell);
		int w = anim.getPartWidth(frame, cell);
		int h = anim.getPartHeight(frame, cell);
		if(flags == 0)
		{
			image2D.set(x, y, w, h, GameCanvas.byteBuffer);
			return;
		}
		int i = 0;
		int dir = 1;
		// copyPixelsToBytes fills byteBuffer with 4 bytes per pixel when filtering and 3
		// otherwise, so the stride must match.
		int depth = filter ? 4 : 3;
		int stride = w * depth;
		// bit 2: flip vertically
		if((flags & 2) != 0)
		{
			i = h - 1;
			dir = -1;
		}
		byte data[] = new byte[stride];
		for(int dy = 0; dy < h; dy++)
		{
			int d = 1;
			int off2 = 0;
			// bit 1: flip horizontally
			if((flags & 1) != 0)
			{
				// Reading starts at the row's end and steps back one pixel. With w 4 and depth 3,
				// column 0 takes source bytes 9..11 and column 3 takes bytes 0..2.
				off2 = stride;
				d = -1;
			}
			for(int col = 0; col < w; col++)
			{
				if(d == 1)
				{
					for(int k = 0; k < depth; k++)
					{
						data[col * depth + k] = GameCanvas.byteBuffer[(i * stride) + off2 + k];
					}

				} else
				{
					for(int k = 0; k < depth; k++)
					{
						data[col * depth + k] = GameCanvas.byteBuffer[(i * stride) + (off2 - depth) + k];
					}

				}
				off2 += d * depth;
			}

			image2D.set(x, y + dy, w, 1, data);
			i += dir;
		}

	}

	/**
	 * A free entry of matching size and format is reused first. Otherwise the first empty entry
	 * gets a new image. Null is returned once all 100 entries are filled and none matches.
	 */
	private static Image2D acquireImage(int depth, int w, int h) {
		for (int i = 0; i < 100; i++) {
			if (cachedImages[i] == null || cachedInUse[i] || cachedHeights[i] != h || cachedDepths[i] != depth
					|| cachedWidths[i] != w) {
				continue;
			}
			cachedInUse[i] = true;
			return cachedImages[i];
		}
		for (int i = 0; i < 100; i++) {
			if (cachedImages[i] != null) {
				continue;
			}
			cachedImages[i] = new Image2D(depth, w, h);
			cachedHeights[i] = h;
			cachedDepths[i] = depth;
			cachedWidths[i] = w;
			cachedInUse[i] = true;
			return cachedImages[i];
		}
		return null;
	}
	
	private static void releaseImage(Image2D image) {
		// Matches by identity; an image that is not in the pool leaves every entry unchanged.
		for (int i = 0; i < 100; i++) {
			if (cachedImages[i] == image) {
				cachedInUse[i] = false;
				return;
			}
		}
	}

}
