/*
 * Checks that pauseApp halts the game loop and stops track 12 with lastTrack recording it, and
 * that startApp restarts both and sets lastTrack back to -1.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class PauseResumeTest {
	private static int progress(Sprite s) {
		// Frame and tick in one number, so a change in either shows the loop ran.
		return s.frameIndex * 1000 + s.frameTick;
	}

	@Test
	public void pauseStopsTheLoopAndTheMusicAndStartResumesThem() throws Exception {
		GameCanvas canvas = Host.start();
		Player music = MusicPlayer.players[12];
		Host.waitFor(() -> music.getState() == Player.STARTED);
		GloftMDP2.instance.pauseApp();
		Host.waitFor(() -> music.getState() != Player.STARTED);
		assertEquals(12, MusicPlayer.lastTrack);
		// A loop pass that read paused before pauseApp may still update once; waiting past it
		// makes the sample stable.
		Thread.sleep(100);
		int progress = progress(canvas.sprite);
		Thread.sleep(500);
		assertEquals(progress, progress(canvas.sprite));
		GloftMDP2.instance.startApp();
		Host.waitFor(() -> progress(canvas.sprite) != progress && music.getState() == Player.STARTED);
		assertEquals(-1, MusicPlayer.lastTrack);
	}
}
