package syrenia.security.yck;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cookie header helpers.
 */
public final class Utils {

	/**
	 * System property holding the key of the login cookies.
	 */
	static final String KEY_PROPERTY = "syrenia.security.yck.key";

	private Utils() {
	}

	/**
	 * Removes the named cookies from a cookie header in place. The others keep their order and
	 * are joined by "; ".
	 * 
	 * @param cookieHeader
	 * @param names the cookie names to remove
	 */
	public static void stripCookies(final StringBuffer cookieHeader, final String[] names) {
		final StringBuilder kept = new StringBuilder();
		for (final String pair : cookieHeader.toString().split(";")) {
			if (pair.trim().length() > 0 && !Arrays.asList(names).contains(name(pair))) {
				kept.append(kept.length() > 0 ? "; " : "").append(pair.trim());
			}
		}
		cookieHeader.replace(0, cookieHeader.length(), kept.toString());
	}

	/**
	 * @param pair a "name=value" pair of a cookie header
	 * @return the trimmed name
	 */
	static String name(final String pair) {
		return pair.split("=", 2)[0].trim();
	}

	/**
	 * @param text
	 * @return the HMAC-SHA256 of text keyed by the system property syrenia.security.yck.key, or
	 *         null when that is not set
	 */
	static byte[] sign(final String text) {
		final String key = System.getProperty(KEY_PROPERTY);
		if (key == null || key.length() == 0) {
			return null;
		}
		try {
			final Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (final GeneralSecurityException gse) {
			throw new IllegalStateException("HmacSHA256 unavailable", gse);
		}
	}
}
