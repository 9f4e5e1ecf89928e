/*
 * Starts the MIDlet through Host and checks what GameCanvas.run sets going: the sine and atan
 * tables are filled, the loop moves the sprite's frame, and track 12, the one run requests, plays
 * past one second.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class GameStartTest {
	@Test
	public void startLoadsTablesAnimatesTheSpriteAndPlaysTheFirstMusicTrack() throws Exception {
		GameCanvas canvas = Host.start();
		assertEquals(4096, FixedMath.sineTable[0]);
		// Entry 512 is half a quarter turn, 45 degrees, and 4096 x 0.7071 is about 2896.
		assertEquals(2896, FixedMath.sineTable[512]);
		assertEquals(255, FixedMath.table[1024] & 0xFF);
		int frame = canvas.sprite.frameIndex;
		Host.waitFor(() -> canvas.sprite.frameIndex != frame);
		Player music = MusicPlayer.players[12];
		// Media time is in microseconds, so 1000000 is one second of play.
		Host.waitFor(() -> music.getState() == Player.STARTED && music.getMediaTime() > 1000000);
	}
}
