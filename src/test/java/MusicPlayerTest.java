/*
 * Tests the MusicPlayer thread: requests to start, switch and stop tracks, restarting an ended
 * track, and the demo and legacy paths that make a player per request. Requests are handled on
 * that thread, so checks wait with Host.waitFor or sleep. start runs the thread with the given
 * tracks loaded; end stops it and resets the shared statics so the next test starts clean.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Test;

public class MusicPlayerTest {
	/**
	 * Static so the proxy's lambda can store each setLevel value.
	 */
	static int level;
	Thread thread;

	/** The music thread with its tracks loaded from the music file, as the start makes it. */
	private void start(int... tracks) throws Exception {
		// The state check reads player state only with cheat set.
		Settings.cheat = true;
		MusicPlayer music = new MusicPlayer();
		for (int track : tracks) MusicPlayer.load(track);
		thread = new Thread(music);
		thread.start();
		Host.waitFor(() -> MusicPlayer.running);
	}

	@After
	public void end() throws Exception {
		MusicPlayer.running = false;
		// Joining makes sure the old thread has ended before the next test starts one.
		thread.join();
		MusicPlayer.currentPlayer = null;
		MusicPlayer.players = new Player[17];
		Settings.demoMode = false;
		Settings.cheat = true;
		// The legacy case changes the platform fields, so they are reset here.
		GameCanvas.platformId = GameCanvas.platformVersion = 0;
	}

	private static boolean started(int track) {
		return MusicPlayer.players[track].getState() == Player.STARTED;
	}

	/** The player, with a VolumeControl that keeps its level in level. */
	private static Player volumeKept(Player player) {
		// The control records setLevel into level and returns null for every other method.
		Object volume = Proxy.newProxyInstance(MusicPlayerTest.class.getClassLoader(), new Class<?>[] {VolumeControl.class},
				(proxy, method, args) -> method.getName().equals("setLevel") ? level = (Integer) args[0] : null);
		return (Player) Proxy.newProxyInstance(MusicPlayerTest.class.getClassLoader(), new Class<?>[] {Player.class},
				(proxy, method, args) -> method.getName().equals("getControl") ? volume : method.invoke(player, args));
	}

	@Test
	public void requestsStartAndSwitchTracksAndAStopRequestNeedsForceOrAnotherTrack() throws Exception {
		start(12, 13);
		MusicPlayer.players[12] = volumeKept(MusicPlayer.players[12]);
		MusicPlayer.request(12, false, 0, 60);
		Host.waitFor(() -> started(12) && level == 60);
		// A stop request without forceStop leaves track 12 playing.
		MusicPlayer.request(-1, true, 0, 60);
		Thread.sleep(200);
		assertTrue(started(12));
		// A request for another track stops the one playing and starts the new one.
		MusicPlayer.request(13, true, 0, 70);
		Host.waitFor(() -> !started(12) && started(13));
		MusicPlayer.forceStop = true;
		MusicPlayer.request(-1, true, 0, 70);
		Host.waitFor(() -> !started(13));
		MusicPlayer.unload(13);
		assertNull(MusicPlayer.players[13]);
	}

	@Test
	public void anEndedTrackStartsAgainOnlyWhenNoneIsQueued() throws Exception {
		start(12, 13);
		MusicPlayer.request(12, false, 0, 50);
		Host.waitFor(() -> started(12));
		MusicPlayer.players[12].setMediaTime(2900000);
		// Track 12 is moved to 2.9 s; seeing it playing again below 2 s shows it started again.
		Host.waitFor(() -> started(12) && MusicPlayer.players[12].getMediaTime() < 2000000);
		MusicPlayer.request(13, true, 5, 50);
		Host.waitFor(() -> started(13));
		MusicPlayer.players[13].setMediaTime(2900000);
		Thread.sleep(1000);
		// Track 13 is moved to 2.9 s as well, and a second later it has not started again.
		assertTrue(!started(13));
		// without the state check a playing track is left to play on
		Settings.cheat = false;
		MusicPlayer.request(12, true, 0, 50);
		Host.waitFor(() -> started(12));
		Thread.sleep(500);
		// More than 0.3 s in after half a second shows track 12 was not started anew.
		assertTrue(MusicPlayer.players[12].getMediaTime() > 300000);
	}

	@Test
	public void demoAndLegacyDevicesMakeEachPlayerFromTheRewoundStream() throws Exception {
		Settings.demoMode = true;
		start(12, 13);
		// In demo mode loading makes no player, and each request makes its own.
		assertNull(MusicPlayer.players[12]);
		MusicPlayer.request(12, false, 0, 50);
		Host.waitFor(() -> MusicPlayer.currentPlayer != null && MusicPlayer.currentPlayer.getState() == Player.STARTED);
		Player first = MusicPlayer.currentPlayer;
		MusicPlayer.request(13, true, 0, 50);
		// Switching closes the player of the track before.
		Host.waitFor(() -> first.getState() == Player.CLOSED && MusicPlayer.currentTrack == 13);
		MusicPlayer.request(12, true, 0, 50);
		Host.waitFor(() -> MusicPlayer.currentTrack == 12 && MusicPlayer.currentPlayer.getState() == Player.STARTED);
		end();
		GameCanvas.platformId = 101;
		GameCanvas.platformVersion = 1;
		start(11, 12);
		assertNotNull(MusicPlayer.players[11]);
		// With platform 101 version 1, track 11 gets a player at load and track 12 does not.
		assertNull(MusicPlayer.players[12]);
		MusicPlayer.request(12, false, 0, 50);
		Host.waitFor(() -> MusicPlayer.currentPlayer != null && MusicPlayer.currentPlayer.getState() == Player.STARTED);
		Player legacy = MusicPlayer.currentPlayer;
		MusicPlayer.request(11, true, 0, 50);
		Host.waitFor(() -> legacy.getState() == Player.CLOSED && MusicPlayer.currentTrack == 11);
	}
}
