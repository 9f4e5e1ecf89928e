import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Starts the MIDlet as the README does, headless with the null sound device; each test class runs
 * in a JVM of its own.
 */
final class Host {
	static GameCanvas start() throws Exception {
		// Headless.main runs once per JVM; later starts only build a new MIDlet.
		if (GloftMDP2.instance == null) org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "GloftMDP2"});
		else new GloftMDP2();
		// run sets sprite last, so a non-null sprite means loading has finished.
		waitFor(() -> GloftMDP2.canvas != null && GloftMDP2.canvas.sprite != null);
		return GloftMDP2.canvas;
	}

	/** Whether a thread runs a method of the class. */
	static boolean running(String className) {
		// Scans every thread's stack for a frame of that class.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack) if (frame.getClassName().equals(className)) return true;
		return false;
	}

	/**
	 * The host with no MIDlet, and the parts set up as GameCanvas.run sets them.
	 */
	static void parts() {
		org.microemu.app.Headless.main(new String[0]);
		Sprite2.init();
		Animation.initCrcTable();
		Animation.pixelBuffer = new int[32768];
		FixedMath.loadTables();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 × 50 ms, 10 s, before failing.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}
}
