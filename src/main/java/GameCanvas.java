import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

/**
 * The game's canvas: run sets every part going and drives the game loop, and paint draws each
 * frame into backBuffer. A resource file is a row of numbered blocks, each a 4-byte little-endian
 * length followed by that many bytes.
 */
public final class GameCanvas extends Canvas implements Runnable {
	static boolean needsResume = false;
	static Image backBuffer;
	/**
	 * Scratch space for openResource; each read fills at most its 32768 bytes before they go to
	 * the output stream.
	 */
	static byte[] byteBuffer = new byte[32768];
	static int platformId, platformVersion;
	static byte[] resource;
	static byte[] block;
	Sprite sprite;
	MeshModel mesh;

	GameCanvas() {
		backBuffer = Image.createImage(getWidth(), getHeight());
	}

	public void run() {
		// MusicPlayer.isPlaying and Animation's outline mode read the player's state and backBuffer
		// only with cheat set; this host reports one and reads back the other, so it is set.
		Settings.cheat = true;
		Sprite2.init();
		Animation.initCrcTable();
		Animation.pixelBuffer = new int[32768];
		FixedMath.loadTables();
		FixedMath.seedRandom();
		MusicPlayer music = new MusicPlayer();
		for (int i = 0; i < 17; i++) MusicPlayer.load(i);
		new Thread(music).start();
		MusicPlayer.request(12, false, 0, 100);
		openResource("/game");
		Animation animation = new Animation();
		animation.loadData(readBlock(0), 0);
		animation.createImages(0, 0, -1, -1);
		Sprite sprite = new Sprite(animation, getWidth() / 2, getHeight() / 2);
		sprite.flags = 0x10000;
		mesh = new MeshModel();
		mesh.loadMesh(0, readBlock(1), 0, null);
		releaseResource();
		// Set only after the mesh has loaded. paint returns while sprite is null, so it never
		// draws a half-built frame.
		this.sprite = sprite;
		// The loop ends once GloftMDP2.canvas points elsewhere or is cleared, and then the music
		// thread is stopped as well.
		while (GloftMDP2.canvas == this) {
			// While paused, the sprite neither advances nor repaints, but the loop keeps polling
			// so that it notices a resume or an exit.
			if (!Settings.paused) {
				sprite.update();
				repaint();
			}
			try {
				// Each tick is 50 ms, so about 20 updates a second.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		MusicPlayer.running = false;
	}

	protected void paint(Graphics g) {
		if (sprite == null) return;
		Graphics frame = backBuffer.getGraphics();
		frame.setColor(0);
		frame.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
		sprite.render(frame);
		Graphics3D g3d = Graphics3D.getInstance();
		// The mesh is drawn over the sprite into the same buffer. The target is released before
		// the buffer is copied to the screen.
		g3d.bindTarget(frame);
		mesh.render(g3d);
		g3d.releaseTarget();
		g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The music thread remembers the playing track in lastTrack and stops it.
	 */
	static void pause() {
		Settings.paused = true;
		needsResume = true;
		MusicPlayer.suspended = true;
		MusicPlayer.forceStop = true;
		MusicPlayer.request(-1, true, 0, MusicPlayer.volume);
	}

	static void resume() {
		Settings.paused = false;
		needsResume = false;
		MusicPlayer.suspended = false;
		MusicPlayer.forceStop = false;
		MusicPlayer.request(MusicPlayer.lastTrack, false, 0, MusicPlayer.volume);
		MusicPlayer.lastTrack = -1;
	}

	static void collectGarbage() {
		System.gc();
	}

	/**
	 * MicroEmulator's Graphics.drawRGB ignores alpha, so the pixels are drawn as an image, which
	 * keeps it.
	 */
	static void drawRGB(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int w, int h, boolean alpha) {
		// Copies w pixels from each row. With offset 0, scanlength 10 and w 4, row 1 comes from
		// 10..13 and lands at 4..7.
		int[] pixels = new int[w * h];
		for (int row = 0; row < h; row++) System.arraycopy(rgb, offset + row * scanlength, pixels, row * w, w);
		g.drawImage(Image.createRGBImage(pixels, w, h, alpha), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Reads a whole resource file into resource.
	 */
	static void openResource(String name) {
		// Cleared first, so a failed read leaves null instead of the previous file's bytes.
		resource = null;
		try {
			InputStream in = GameCanvas.class.getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int n; (n = in.read(byteBuffer)) > 0; ) out.write(byteBuffer, 0, n);
			in.close();
			resource = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static byte[] readBlock(int index) {
		int pos = 0;
		// Each earlier block takes 4 bytes plus its length. A 6-byte block 0 puts block 1's length
		// at 10 and its data at 14.
		for (int i = 0; i < index; i++) pos += 4 + readInt(pos);
		byte[] data = new byte[readInt(pos)];
		System.arraycopy(resource, pos + 4, data, 0, data.length);
		return data;
	}

	private static int readInt(int pos) {
		// The low byte comes first, so 06 00 00 00 gives 6. A top byte of 0x80 or more gives a
		// negative int.
		return (resource[pos] & 0xFF) + ((resource[pos + 1] & 0xFF) << 8) + ((resource[pos + 2] & 0xFF) << 16) + ((resource[pos + 3] & 0xFF) << 24);
	}

	static void verifyBlock(byte[] data) {
		// Keeps only the reference. readSineTable and readTableBlock read it until closeResource
		// drops it.
		block = data;
	}

	static short[] readSineTable() {
		short[] table = new short[1025];
		// Needs at least 2050 bytes, low byte first. The high byte is not masked, so its sign
		// carries: 00 10 gives 4096, and 00 F0 gives -4096.
		for (int i = 0; i < 1025; i++) table[i] = (short) ((block[i * 2] & 0xFF) + (block[i * 2 + 1] << 8));
		return table;
	}

	static byte[] readTableBlock() {
		return block;
	}

	static void closeResource() {
		block = null;
	}

	static void releaseResource() {
		resource = null;
	}

	/**
	 * A music track is block track of /music.
	 */
	static byte[] loadResource(int track) {
		// Replaces and then clears resource, so it must not run while another file is open.
		openResource("/music");
		byte[] data = readBlock(track);
		releaseResource();
		return data;
	}
}
