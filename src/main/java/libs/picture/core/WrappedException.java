package libs.picture.core;

/**
 * RuntimeException that wraps another exception.
 */
public class WrappedException extends RuntimeException {

	/**
	 * Lets a checked exception pass as unchecked. getCause returns the original.
	 */
	public WrappedException(Throwable e) {
		super(e);
	}
}
