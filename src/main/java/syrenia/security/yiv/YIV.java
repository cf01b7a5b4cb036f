package syrenia.security.yiv;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.net.InetAddresses;

/**
 * Input validation.
 */
public final class YIV {

	private static final String LABEL = "[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?";
	/**
	 * Group 1 a host name or IPv4 address, group 2 the inside of a bracketed IPv6 address, group 3
	 * the port.
	 */
	private static final Pattern HOST_PORT = Pattern.compile(
		"(?:(" + LABEL + "(?:\\." + LABEL + ")*)|\\[([0-9A-Fa-f.]*:[0-9A-Fa-f:.]*)\\])(?::([0-9]{1,5}))?");

	private YIV() {
	}

	/**
	 * Validates a Host value: a host name, an IPv4 address or a bracketed IPv6 address, with an
	 * optional port of 1 to 65535. A name of only digits and dots must be an IPv4 address.
	 * 
	 * @param hostPort
	 * @return hostPort unchanged
	 * @throws YIVException (a BadInputException) if hostPort is not of that form
	 */
	public static String getHostPort(final String hostPort) throws YIVException {
		final Matcher m = HOST_PORT.matcher(hostPort == null ? "" : hostPort);
		if (!m.matches()
			|| m.group(1) != null && m.group(1).matches("[0-9.]+") && !InetAddresses.isInetAddress(m.group(1))
			|| m.group(2) != null && !InetAddresses.isInetAddress(m.group(2))
			|| m.group(3) != null && (Integer.parseInt(m.group(3)) < 1 || Integer.parseInt(m.group(3)) > 65535)) {
			throw new BadInputException("not a host with optional port: " + hostPort);
		}
		return hostPort;
	}
}
