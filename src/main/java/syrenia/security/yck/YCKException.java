package syrenia.security.yck;

/**
 * Cookie data that cannot be read.
 */
public class YCKException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what was wrong
	 * @param cause the failure behind it, may be null
	 */
	public YCKException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
