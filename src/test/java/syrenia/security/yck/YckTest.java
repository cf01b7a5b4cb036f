/*
 * Unit tests of the yck helpers that reuse the constants of CookieDataFilterTest, so both test
 * classes share one signed and one encrypted sample. The key property is set before and cleared
 * after each test, because Utils.sign reads it on every call and a leftover value would leak into
 * other tests.
 */
package syrenia.security.yck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static syrenia.cookie.CookieDataFilterTest.ENCRYPTED;
import static syrenia.cookie.CookieDataFilterTest.T;
import static syrenia.cookie.CookieDataFilterTest.Y;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules of the login cookies: stripping, validation, parsing, signature and decryption.
 */
public class YckTest {

	@Before
	public void setKey() {
		System.setProperty(Utils.KEY_PROPERTY, "secret");
	}

	@After
	public void clearKey() {
		System.clearProperty(Utils.KEY_PROPERTY);
	}

	@Test
	public void stripKeepsTheOthersInOrder() {
		// Pairs are trimmed and names must match whole, so "b=3" is kept without its odd spacing
		// and YY survives while Y and T go.
		final StringBuffer header = new StringBuffer("a=1; Y=2;b=3; T=4; YY=5");
		Utils.stripCookies(header, new String[] { "T", "Y" });
		assertEquals("a=1; b=3; YY=5", header.toString());
	}

	@Test
	public void validateCountsAndStrips() {
		// A single T passes without flags; with FLAG_ENCRYPT_REQUIRE the same header fails, and Y
		// and T are stripped in place, leaving only c=3.
		StringBuffer header = new StringBuffer("Y=1; c=3; Y=2");
		assertEquals(Validate.TOO_MANY_YT, Validate.cookieHeader(header, Validate.FLAG_NONE));
		assertEquals("c=3", header.toString());
		header = new StringBuffer("T=1; c=3");
		assertEquals(Validate.OK, Validate.cookieHeader(header, Validate.FLAG_NONE));
		assertEquals("T=1; c=3", header.toString());
		assertEquals(Validate.ENCRYPT_RECEIVED_T, Validate.cookieHeader(header, Validate.FLAG_ENCRYPT_REQUIRE));
		assertEquals("c=3", header.toString());
	}

	@Test
	public void jarParsesFirstOfEachNameAndParts() throws Exception {
		// The leading space is trimmed from the name, the second Y is ignored, and "junk" has no
		// '=' so it is skipped.
		final CookieJar jar = new CookieJar(" Y=" + Y + ";T=" + T + "; Y=other; junk");
		assertEquals(Y, jar.getFullCookie("Y"));
		assertEquals("bob", jar.getCookiePart("Y", "l"));
		assertNull(jar.getCookiePart("Y", "z"));
		assertTrue(jar.createTCookie().checkIntegrity());
		try {
			new CookieJar(null);
			fail();
		}
		catch (final YCKException expected) {
		}
	}

	@Test
	public void signatureNeedsKeyYAndZ() throws Exception {
		assertFalse(new CookieJar("T=" + T).createTCookie().checkIntegrity());
		// substring(4) drops "a=1&", so T no longer contains "&z=", lastIndexOf returns -1 and the
		// check fails.
		assertFalse(new CookieJar("Y=" + Y + "; T=" + T.substring(4)).createTCookie().checkIntegrity());
		clearKey();
		assertFalse(new CookieJar("Y=" + Y + "; T=" + T).createTCookie().checkIntegrity());
		try {
			// With no T, createTCookie throws instead of returning a pair.
			new CookieJar("Y=" + Y).createTCookie();
			fail();
		}
		catch (final YCKException expected) {
		}
	}

	@Test
	public void decryption() throws Exception {
		final CookieJar jar = new CookieJar("app", "ws", "c=1; Y=" + ENCRYPTED);
		assertEquals(Y, jar.getFullCookie("Y"));
		assertEquals(T, jar.getFullCookie("T"));
		// not decrypting, too short, not base64url, no Y, decrypted without T, no key
		final String[][] bad = { { "other", "Y=" + ENCRYPTED }, { "ws", "Y=AAEC" }, { "ws", "Y=a+b/" }, { "ws", "c=1" },
			{ "ws", "Y=AAECAwQFBgcICQoLVMCcTCrAcNGYBA4CcGeBqmr_6ncFooEAN6tU" }, { null, "Y=" + ENCRYPTED } };
		for (final String[] args : bad) {
			// The no-key case comes last because clearKey stays in effect for every later
			// iteration; @After clears the key anyway.
			if (args[0] == null) {
				clearKey();
			}
			try {
				new CookieJar("app", args[0] == null ? "ws" : args[0], args[1]);
				fail(args[1]);
			}
			catch (final YCKException expected) {
			}
		}
	}
}
