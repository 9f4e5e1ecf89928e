/*
 * Tests how a Sprite steps through one two-frame animation, built once from sprite bytes, by
 * updating fresh sprites a set number of times and checking frameIndex, state, frameTick and
 * whether the red pixel shows. Only the loaded animation is shared between tests.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
	static Animation frames;

	@BeforeClass
	public static void start() {
		Host.parts();
		// animation 0: two frames of a red pixel, lasting 2 and 3 updates
		frames = SpriteData.images(0x01000000, 1, 1).oneModule(0, 0, 2, 3).pixels(new int[][] {{0xFFFF0000}}, new int[] {0}).load();
	}

	private static Sprite updated(int flags, int updates) {
		Sprite s = new Sprite(frames, 5, 5);
		s.flags = flags;
		for (int i = 0; i < updates; i++) s.update();
		return s;
	}

	private static boolean drawn(Sprite s) {
		Image image = Image.createImage(10, 10);
		s.render(image.getGraphics());
		// Pixel 55 is x 5, y 5 of the 10-wide image, where each sprite is placed.
		return SpriteData.rgb(image)[55] == 0xFFFF0000;
	}

	@Test
	public void framesAdvanceByTheirDelaysThenLoopHoldOrStop() {
		// Frame 0 lasts 2 updates and frame 1 lasts 3, so under flag 0x10000 the index wraps to 0
		// on update 5.
		assertEquals(0, updated(0x10000, 1).frameIndex);
		assertEquals(1, updated(0x10000, 2).frameIndex);
		assertEquals(1, updated(0x10000, 4).frameIndex);
		assertEquals(0, updated(0x10000, 5).frameIndex);
		// Under 0x100000 the last frame is held past the end.
		assertEquals(1, updated(0x100000, 9).frameIndex);
		Sprite stopped = updated(0, 5);
		assertEquals(0, stopped.state);
		assertEquals(false, drawn(stopped));
		assertEquals(true, drawn(updated(0, 4)));
	}

	@Test
	public void flagsAndTheDelayTimerHideOrFreeze() {
		Sprite hidden = updated(0x40000, 2);
		assertEquals(0, hidden.frameIndex);
		assertEquals(false, drawn(hidden));
		Sprite frozen = updated(0x80000, 2);
		assertEquals(0, frozen.frameIndex);
		assertEquals(true, drawn(frozen));
		Sprite delayed = new Sprite(frames, 5, 5);
		delayed.delayTimer = 3;
		delayed.update();
		delayed.update();
		assertEquals(0, delayed.frameTick);
		assertEquals(false, drawn(delayed));
		Sprite s = updated(0, 2);
		s.setAnim(0);
		assertEquals(1, s.frameIndex);
		s.setAnim(1);
		assertEquals(0, s.frameIndex);
	}
}
