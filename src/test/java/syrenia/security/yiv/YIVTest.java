/*
 * Checks that YIV.getHostPort returns each well-formed host unchanged, with or without a port or
 * IPv6 brackets, and throws BadInputException for each malformed one.
 */
package syrenia.security.yiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The host rules behind the 400 answer.
 */
public class YIVTest {

	@Test
	public void acceptsHostsWithPortsAndRejectsTheRest() throws Exception {
		for (final String good : new String[] { "www.example.com", "localhost:8080", "a-b.c1", "127.0.0.1:65535", "[::1]",
			"[2001:db8::1]:443" }) {
			// Valid input must come back exactly as given.
			assertEquals(good, YIV.getHostPort(good));
		}
		for (final String bad : new String[] { null, "", "bad_host!", "example.com:70000", "example.com:0", "host:", "-a.com",
			"a-.com", "a..com", "999.1.1.1", "[1.2.3.4]", "[::1", "::1" }) {
			try {
				YIV.getHostPort(bad);
				// Runs only if no exception was thrown, and the message names the accepted input.
				fail(bad);
			}
			catch (final BadInputException expected) {
			}
		}
	}
}
