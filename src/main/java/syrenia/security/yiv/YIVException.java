package syrenia.security.yiv;

/**
 * Input that fails validation.
 */
public class YIVException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what was wrong
	 */
	public YIVException(final String message) {
		super(message);
	}
}
