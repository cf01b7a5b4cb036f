package syrenia.security.yck;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

/**
 * A Y/T login cookie pair. The last part of T, z, signs Y and the rest of T.
 */
public class YTCookie {

	private final String y;
	private final String t;
	private final String scope;

	/**
	 * @param y the Y value, may be null
	 * @param t the T value
	 * @param scope the sc part of T, may be null
	 */
	YTCookie(final String y, final String t, final String scope) {
		this.y = y;
		this.t = t;
		this.scope = scope;
	}

	/**
	 * @return true if the key is set, Y is there and z is the base64url HMAC-SHA256 of
	 *         {@code <Y>;<T before its last "&z=">}
	 */
	public boolean checkIntegrity() {
		final int z = t.lastIndexOf("&z=");
		final byte[] signature = y == null || z < 0 ? null : Utils.sign(y + ";" + t.substring(0, z));
		return signature != null && MessageDigest.isEqual(
			Base64.getUrlEncoder().withoutPadding().encode(signature),
			t.substring(z + 3).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return the user's scopes joined by commas, or null
	 */
	public String getScope() {
		return scope;
	}
}
