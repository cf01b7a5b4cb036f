package syrenia.security.bcookie;

/**
 * A b-cookie value that is not one this provider makes.
 */
public class InvalidBCookieException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what was wrong
	 */
	public InvalidBCookieException(final String message) {
		super(message);
	}
}
