package app.collage.assets;

/**
 * Logging stubs; both methods do nothing.
 */
public class Logger {
	/**
	 * Both bodies are empty, so every error that callers log here is dropped.
	 */
	public static void log(String text) {
	}

	public static void logException(Throwable throwable) {
	}
}
