/**
 * Settings of the build the game runs as; a platform URL set here is handed to the platform when
 * the MIDlet is destroyed.
 */
final class GameConfig {
	/**
	 * A null or two-character value is not requested.
	 */
	static String platformUrl;
}
