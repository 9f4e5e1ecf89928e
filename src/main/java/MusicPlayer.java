import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Playback runs on its own thread, acting on request fields set by request; other threads only
 * write these fields.
 */
public final class MusicPlayer implements Runnable
{

	static int tickCount = 0;
	static int capacity;
	static ByteArrayInputStream[] midiData;
	static Player[] players = new Player[17];
	static Player currentPlayer;
	static boolean running;
	static boolean suspended;
	static boolean stopping;
	static boolean forceStop = false;
	static int requestedTrack;
	static int currentTrack;
	static int lastTrack = -1;
	static int queuedTrack;
	static int volume;
	static boolean legacyDevice = false;

	MusicPlayer()
	{
		// Chooses the path that builds a fresh Player per play instead of reusing preloaded ones.
		legacyDevice = GameCanvas.platformId == 101 && GameCanvas.platformVersion == 1;
		init(17);
	}

	public final void run() {
		running = true;
		lastTrack = -1;
		while (running) {
			tickCount++;
			try
			{
				// Requests are copied once per pass so one iteration acts on a consistent set.
				int nextTrack = requestedTrack;
				int playNext = queuedTrack;
				boolean shouldStop = stopping;
				if (suspended) {
					// remember the track that was playing when suspended
					if (currentTrack >= 0 && lastTrack < 0) {
						if (currentTrack > 11) {
							lastTrack = currentTrack;
						}
					}
				}
				if (currentPlayer != null && !isPlaying()) {
					// the current track has finished playing
					if (playNext < 0 || nextTrack == currentTrack && !shouldStop) {
						nextTrack = currentTrack;
						// MicroEmulator closes a player at its end: a preloaded track is loaded again.
						if (currentPlayer.getState() == Player.CLOSED && currentPlayer == players[currentTrack]) {
							load(currentTrack);
							currentPlayer = players[currentTrack];
						}
						try {
							currentPlayer.stop();
						} catch (Exception e) {
						}
						// Players made from stream data are fully torn down so the next play
						// creates a new one; preloaded players are only stopped and reused.
						if (Settings.demoMode || (legacyDevice && currentTrack > 11)) {
							try {
								currentPlayer.setMediaTime(0);
							} catch (Exception e) {
							}
							try {
								currentPlayer.deallocate();
							} catch (Exception e) {
							}
							try {
								currentPlayer.close();
								currentPlayer = null;
							} catch (Exception e) {
							}
						}
						try {
							Thread.sleep(10);
						} catch (Exception e) {
						}
					}
				}
				if (shouldStop) {
					// Stops only when a different valid track is requested or forceStop is set;
					// otherwise the stop request is just cleared.
					if (currentPlayer != null && (currentTrack != nextTrack && nextTrack >= 0 || forceStop)) {
						forceStop = false;
						try {
							try {
								currentPlayer.stop();
							} catch (Exception e) {
							}
							if(Settings.demoMode || (legacyDevice && currentTrack > 11))
							{
								try {
									currentPlayer.setMediaTime(0);
								} catch (Exception e) {
								}
								try {
									currentPlayer.deallocate();
								} catch (Exception e) {
								}
								  try {
									  currentPlayer.close();
								  } catch (Exception e) {
								  	// ignore close() exception
								  }
							}
							currentPlayer = null;
							try {
								Thread.sleep(10);
							} catch (Exception e) {
							}
						} catch (Exception e) {
							stopping = false;
						}
						currentTrack = -1;
					}
					// clear the stop request
					stopping = false;
				} else if (nextTrack != -1 && !suspended) {
					try
					{
						if (currentPlayer == null)
						{
							if(Settings.demoMode || (legacyDevice && nextTrack > 11))
							{
								// The stream is rewound because it is read again each time a
								// player is created from it.
								midiData[nextTrack].reset();
								String mime = "audio/midi";
								// Tracks below 11 are WAV, the rest MIDI.
								if(nextTrack < 11) {
									mime = "audio/wav";
								}
								currentPlayer = Manager.createPlayer(midiData[nextTrack], mime);
							} else
							{
								currentPlayer = players[nextTrack];
							}
						}
						try {
							currentPlayer.realize();
						} catch (Exception e) {
						}
						try {
							currentPlayer.prefetch();
						} catch (Exception e) {
						}
						((VolumeControl) currentPlayer.getControl("VolumeControl")).setLevel(volume);
						currentPlayer.setMediaTime(0);
						currentPlayer.start();
						try {
							Thread.sleep(10);
						} catch (Exception e) {
						}
						currentTrack = nextTrack;
					} catch (Exception e)
					{
						// The player that failed to start is released like any other, and no track
						// is current.
						currentTrack = nextTrack;
						stopCurrent(true);
						currentTrack = -1;
					}
					// Clears the request only if no newer request arrived while starting.
					synchronized (MusicPlayer.class) {
						if (nextTrack == requestedTrack)
						{
							requestedTrack = -1;
						}
					}
				}
				try
				{
					Thread.sleep(5);
				} catch (Exception e)
				{
				}
			}
			catch (Exception e)
			{
				// Any failure in a pass drops the pending request and releases the current player
				// so the loop continues.
				requestedTrack = -1;
				stopCurrent(true);
			}
		}
		// release all possible resources
		stopCurrent(true);
	}

	private static void stopCurrent(boolean forceRelease) {
		stopping = false;
		if (currentTrack != -1 && currentPlayer != null) {
			try {
				currentPlayer.stop();
			} catch (Exception e) {
				forceRelease = true;
			}
			if (forceRelease) {
				if (Settings.demoMode || (legacyDevice && currentTrack > 11)) {
					try {
						currentPlayer.setMediaTime(0);
						currentPlayer.deallocate();
					} catch (Exception e) {
					}
				}
				try {
					if (Settings.demoMode || (legacyDevice && currentTrack > 11))
						currentPlayer.close();
				} catch (Exception e) {
				}
				currentPlayer = null;
			}
			currentTrack = -1;
			try {
				Thread.sleep(5);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Updates the request fields that the playback thread acts upon.
	 * @param track
	 * 		Your track index to request.
	 * @param stop
	 * 		Requests that the current track be stopped.
	 * @param queued
	 * 		Queued track; 0 is stored as -1.
	 * @param volume
	 * 		Volume level passed to the VolumeControl.
	 */
	static synchronized void request(int track, boolean stop, int queued, int volume)
	{
		stopping = stop;
		requestedTrack = track;
		// A queued value of 0 means none and is stored as -1.
		queuedTrack = queued == 0 ? -1 : queued;
		MusicPlayer.volume = volume;
	}

	/**
	 * This method allows checking for a playing state
	 *
	 * @return boolean Equals false if no track is current; else true if the state check is disabled or the current player is started.
	 */
	static boolean isPlaying()
	{
		if(currentTrack == -1 || currentPlayer == null)
		{
			return false;
		}
		boolean result = true;
		// Without Settings.cheat the state is not checked and the current track is taken as still
		// playing.
		if(Settings.cheat)
		{
			result = currentPlayer.getState() == Player.STARTED;
		}
		return result;
	}

	private static void init(int capacity)
	{
		requestedTrack = -1;
		currentTrack = -1;
		MusicPlayer.capacity = capacity;
		if (Settings.demoMode || legacyDevice)
		{
			// Stream buffers are only needed when players are created per play.
			midiData = new ByteArrayInputStream[MusicPlayer.capacity];
		}
	}

	/**
	 * Loads a track into memory.
	 * @param index
	 * 		Index of the track to load.
	 */
	static void load(int index)
	{
		try
		{
			byte[] data = GameCanvas.loadResource(index);
			// Must use the same test as run so each track is stored in the table run reads it
			// from.
			if(Settings.demoMode || (legacyDevice && index > 11))
			{
				midiData[index] = new ByteArrayInputStream(data);
			} else
			{
				String mime = "audio/midi";
				if(index < 11) {
					mime = "audio/wav";
				}
				MusicPlayer.players[index] = Manager.createPlayer(new ByteArrayInputStream(data), mime);
				MusicPlayer.players[index].realize();
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Unloads the given track from memory.
	 * @param track
	 * 		Your track index.
	 */
	static void unload(int track)
	{
		if (track < 0)
		{
			return;
		}
		// Only the preloaded player reference is dropped; the player is not closed here.
		MusicPlayer.players[track] = null;
		System.gc();
	}
}
