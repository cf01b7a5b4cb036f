package syrenia.security.yiv;

/**
 * Input that is not of the expected form.
 */
public class BadInputException extends YIVException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what was wrong
	 */
	public BadInputException(final String message) {
		super(message);
	}
}
