/*
 * Checks BCookie.verify against one valid value and one breach of each rule, and checks
 * BCookieProvider naming for a host with a port, localhost, an IPv4 address, a bracketed IPv6
 * address and a bare public suffix.
 */
package syrenia.security.bcookie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import syrenia.cookie.CookieDataFilterTest;

/**
 * The b-cookie value and naming rules.
 */
public class BCookieTest {

	private final BCookieProvider provider = BCookieProvider.getInstance();

	@Test
	public void verifyAcceptsOnlyAnIdWithItsSum() throws Exception {
		provider.createBCookie(CookieDataFilterTest.VALID_B).verify();
		// In order: null, a wrong sum, uppercase hex, a 15-digit id, and no dot.
		for (final String bad : new String[] { null, "0123456789abcdef.9f9e", "0123456789ABCDEF.9f9f", "123456789abcdef.9f9f",
			"0123456789abcdef9f9f" }) {
			try {
				provider.createBCookie(bad).verify();
				fail(bad);
			}
			catch (final InvalidBCookieException expected) {
			}
		}
	}

	@Test
	public void namedOnlyForRegistrableDomains() {
		assertEquals("B", provider.getCookieName("www.example.co.uk:8080"));
		assertEquals(".example.co.uk", provider.getCookieDomain("www.example.co.uk:8080"));
		for (final String host : new String[] { "localhost", "127.0.0.1", "[::1]", "co.uk" }) {
			assertNull(host, provider.getCookieName(host));
		}
	}
}
