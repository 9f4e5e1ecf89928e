/*
 * Tests destroyApp: a platform URL set in GameConfig is passed to platformRequest while the game's
 * canvas is still on the display, after which the game and music threads end; a null or
 * two-character URL makes no request. recordRequests puts a recording proxy around the host
 * emulator.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class ExitTest {
	/** Each platform request, and whether the game's canvas was still shown then. */
	static final List<String> requests = new ArrayList<>();

	private static void recordRequests() {
		MicroEmulator host = MIDletBridge.getMicroEmulator();
		// Wrapping only once keeps a second call from recording each request twice.
		if (Proxy.isProxyClass(host.getClass())) return;
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(ExitTest.class.getClassLoader(), new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
			if (method.getName().equals("platformRequest"))
				requests.add(args[0] + (Display.getDisplay(GloftMDP2.instance).getCurrent() == GloftMDP2.canvas ? " shown" : ""));
			// Every call, recorded or not, still reaches the real emulator.
			return method.invoke(host, args);
		}));
	}

	@Test
	public void destroyHandsTheUrlOnBeforeTheDisplayIsClearedAndEndsTheLoops() throws Exception {
		Host.start();
		recordRequests();
		GameConfig.platformUrl = "http://localhost/";
		GloftMDP2.instance.destroyApp(true);
		assertEquals("[http://localhost/ shown]", requests.toString());
		Host.waitFor(() -> !Host.running("GameCanvas") && !Host.running("MusicPlayer"));
	}

	@Test
	public void noUrlOrOneOfTwoCharactersIsNotRequested() throws Exception {
		// Each pass starts a new MIDlet, because destroyApp ended the previous one.
		for (String url : new String[] {null, "ab"}) {
			Host.start();
			recordRequests();
			GameConfig.platformUrl = url;
			GloftMDP2.instance.destroyApp(true);
		}
		assertEquals("[]", requests.toString());
	}
}
