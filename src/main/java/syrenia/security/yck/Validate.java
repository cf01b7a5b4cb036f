package syrenia.security.yck;

/**
 * Checks of the login cookies in a cookie header.
 */
public final class Validate {

	public static final int FLAG_NONE = 0;
	public static final int FLAG_ENCRYPT_REQUIRE = 1;

	public static final int OK = 0;
	public static final int TOO_MANY_YT = 1;
	public static final int ENCRYPT_RECEIVED_T = 2;

	private static final String[] YT = { "T", "Y" };

	private Validate() {
	}

	/**
	 * Checks that Y and T each appear at most once, and that no T is sent while encryption is
	 * required. When either fails, Y and T are stripped from the header.
	 * 
	 * @param cookieHeader
	 * @param flags FLAG_NONE or FLAG_ENCRYPT_REQUIRE
	 * @return OK, TOO_MANY_YT or ENCRYPT_RECEIVED_T
	 */
	public static int cookieHeader(final StringBuffer cookieHeader, final int flags) {
		int y = 0;
		int t = 0;
		for (final String pair : cookieHeader.toString().split(";")) {
			final String name = Utils.name(pair);
			y += "Y".equals(name) ? 1 : 0;
			t += "T".equals(name) ? 1 : 0;
		}
		int result = OK;
		if (y > 1 || t > 1) {
			result = TOO_MANY_YT;
		}
		else if (t > 0 && (flags & FLAG_ENCRYPT_REQUIRE) != 0) {
			result = ENCRYPT_RECEIVED_T;
		}
		if (result != OK) {
			Utils.stripCookies(cookieHeader, YT);
		}
		return result;
	}
}
