package syrenia.security.bcookie;

import java.security.SecureRandom;

import com.google.common.io.BaseEncoding;
import com.google.common.net.InternetDomainName;

/**
 * Makes and reads b-cookies, and names them for a host.
 */
public class BCookieProvider {

	private static final BCookieProvider INSTANCE = new BCookieProvider();

	private final SecureRandom random = new SecureRandom();

	/**
	 * @return the provider
	 */
	public static BCookieProvider getInstance() {
		return INSTANCE;
	}

	/**
	 * @return a new b-cookie with a random id
	 */
	public BCookie createBCookie() {
		final byte[] bytes = new byte[8];
		random.nextBytes(bytes);
		final String id = BaseEncoding.base16().lowerCase().encode(bytes);
		return new BCookie(id + "." + BCookie.sum(id));
	}

	/**
	 * @param value a b-cookie value as received
	 * @return the b-cookie of that value, not yet verified
	 */
	public BCookie createBCookie(final String value) {
		return new BCookie(value);
	}

	/**
	 * @param host host, may have a port
	 * @return "B" if the host has a registrable domain, else null
	 */
	public String getCookieName(final String host) {
		return null == topPrivateDomain(host) ? null : "B";
	}

	/**
	 * @param host host, may have a port
	 * @return "." and the host's registrable domain, or null if it has none
	 */
	public String getCookieDomain(final String host) {
		final InternetDomainName domain = topPrivateDomain(host);
		return null == domain ? null : "." + domain;
	}

	/**
	 * @param host host, may have a port
	 * @return the registrable domain of the host, or null for an IP address, a public suffix or a
	 *         name without one such as localhost
	 */
	private static InternetDomainName topPrivateDomain(final String host) {
		final String name = host == null ? "" : host.replaceFirst(":[0-9]*$", "");
		final InternetDomainName domain = InternetDomainName.isValid(name) ? InternetDomainName.from(name) : null;
		return null != domain && domain.isUnderPublicSuffix() ? domain.topPrivateDomain() : null;
	}
}
