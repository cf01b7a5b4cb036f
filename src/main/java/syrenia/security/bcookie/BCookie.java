package syrenia.security.bcookie;

import java.nio.charset.StandardCharsets;

import com.google.common.hash.Hashing;

/**
 * Browser cookie value: {@code <id>.<sum>}, id 16 lowercase hex digits, sum the first 4 hex
 * digits of the SHA-256 of id.
 */
public class BCookie {

	private String value;

	/**
	 * @param value the cookie value
	 */
	BCookie(final String value) {
		this.value = value;
	}

	/**
	 * @param id
	 * @return the first 4 hex digits of the SHA-256 of id
	 */
	static String sum(final String id) {
		return Hashing.sha256().hashString(id, StandardCharsets.UTF_8).toString().substring(0, 4);
	}

	/**
	 * @throws InvalidBCookieException if the value is not an id followed by its sum
	 */
	public void verify() throws InvalidBCookieException {
		if (value == null || !value.matches("[0-9a-f]{16}\\.[0-9a-f]{4}")
			|| !value.substring(17).equals(sum(value.substring(0, 16)))) {
			throw new InvalidBCookieException("invalid b-cookie value: " + value);
		}
	}

	/**
	 * Releases the value.
	 */
	public void close() {
		value = null;
	}

	/**
	 * @return the cookie value
	 */
	@Override
	public String toString() {
		return value;
	}
}
