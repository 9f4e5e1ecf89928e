/**
 * Global mutable switches and values read across the game, all static, with defaults set at class
 * load.
 */
public final class Settings {
	static boolean musicOn = true;
	static boolean debugDraw = false;
	static boolean paused = false;
	static boolean mipmapping = true;
	static boolean linearFiltering = true;
	static boolean fullscreen = true;
	static boolean slowDevice = false;
	static boolean useFloatMath = true;
	static float screenScale = 1.0f;
	static boolean showFps = false;
	static boolean showHud = false;
	static int maxScore = 100000;
	static boolean cheat = false;
	static boolean unlocked = false;
	/**
	 * Reading a static field through a null cast dereferences nothing, so trialMode starts as the
	 * inverse of unlocked, which is true with these defaults.
	 */
	static boolean trialMode = !((Settings)null).unlocked;
	static boolean demoMode = false;
	static boolean soundLoop = true;
	static boolean netEnabled = false;
	static boolean testMode = false;
	static boolean vsync = true;
	static boolean antialias = true;
	static boolean shadows = true;
}
