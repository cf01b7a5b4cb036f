/*
 * Drives the filter end to end. Each test starts an embedded Jetty server with the filter mapped
 * in front of Echo and sends a raw HTTP/1.0 request through an in-memory connector. It then checks
 * the status line, the Set-Cookie headers and the single line Echo prints. start takes init
 * parameters as name/value pairs and first stops any earlier server, so one test can restart with
 * other settings. setKey sets the signing key before each test; signatureChecked clears it and
 * sets it again partway through.
 */
package syrenia.cookie;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import syrenia.security.bcookie.BCookieProvider;

/**
 * What the filter does, each through Jetty with the filter mapped to /* in front of an application
 * that prints what it received.
 */
public class CookieDataFilterTest {

	/** Y, and T signed for it with the key "secret". */
	public static final String Y = "n=1&l=bob";
	/**
	 * The z part matches this Y only under the key set by setKey, so the tests below change one
	 * character of Y or T to make the check fail.
	 */
	public static final String T = "a=1&z=gg5BjGPuyGXGEYiWTbJg69E4s0pCVu611A2rVfLHs0s";
	/** Y=Y; T=T encrypted for appid "app" and wssid "ws". */
	public static final String ENCRYPTED = "AAECAwQFBgcICQoLVMCcTCrAcNGYBA4_8R1ydNDCI0cPgSlf_AmXzAMyHU5PM9Qhtxsa4Ote2KOlkcm0BZk2eC-dYq-NOxSOtou2q68_eVG23JDq6H-TTSebYDY";
	/**
	 * A 16-digit lowercase hex id, a dot and a 4-digit sum that the tests expect BCookie.verify to
	 * accept, so changing either half makes it invalid.
	 */
	public static final String VALID_B = "0123456789abcdef.9f9f";
	/**
	 * Not one of the filter's own domains, but it has the registrable domain example.com, so a new
	 * B gets Domain=.example.com.
	 */
	private static final String HOST = "Host: www.example.com";
	/** A host of the filter's own domains, where Y and T are kept. */
	private static final String LISTED = "Host: www.yahoo.com";

	/**
	 * Replaced on each start, and set to null after a start that threw, so stop skips it.
	 */
	private Server server;
	private LocalConnector connector;

	/** The application: prints its Cookie header, X-YahooCookie, scope check, cookies and new B. */
	public static class Echo extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
			// Each cookie is written as name=value followed by a comma; when getCookies returns
			// null this stays empty, so the output ends in "cookies=" with nothing after it.
			final StringBuilder cookies = new StringBuilder();
			if (request.getCookies() != null) {
				for (final Cookie cookie : request.getCookies()) {
					cookies.append(cookie.getName()).append('=').append(cookie.getValue()).append(',');
				}
			}
			// Fields are joined by '|' so tests can match a prefix; a missing header or attribute
			// prints as null, and pending is true only when the filter set the pending-bcookie
			// attribute.
			response.getWriter().print("Cookie=" + request.getHeader("Cookie") + "|X=" + request.getHeader("X-YahooCookie")
				+ "|scope=" + request.getAttribute(CookieDataFilter.COOKIE_DATA_SCOPE_CHECK) + "|cookies=" + cookies
				+ "|pending=" + (request.getAttribute("pending-bcookie") != null));
		}
	}

	@Before
	public void setKey() {
		System.setProperty("syrenia.security.yck.key", "secret");
	}

	@After
	public void stop() throws Exception {
		// start also calls this, so restarting within one test stops the previous server before
		// its connector is replaced.
		if (server != null) {
			server.stop();
		}
	}

	private void start(final String... params) throws Exception {
		stop();
		server = new Server();
		connector = new LocalConnector(server);
		server.addConnector(connector);
		final ServletContextHandler context = new ServletContextHandler(server, "/");
		final FilterHolder filter = context.addFilter(CookieDataFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		// params must hold an even number of strings, read as name then value.
		for (int i = 0; i < params.length; i += 2) {
			filter.setInitParameter(params[i], params[i + 1]);
		}
		context.addServlet(Echo.class, "/");
		server.start();
	}

	private String get(final String path, final String... headers) throws Exception {
		return connector.getResponse("GET " + path + " HTTP/1.0\r\n" + String.join("\r\n", headers) + "\r\n\r\n");
	}

	@Test
	public void badInitParamsStopTheStart() throws Exception {
		final String[][] bad = { { "cookie.data.detect.forgery", "200" }, { "cookie.data.detect.forgery", "abc" },
			{ "cookie.data.yt.encrypted", "maybe" } };
		// Each bad value must make start throw. Setting server to null keeps the next start and
		// @After from stopping a server that never ran. The other tests accept "403", "on" and
		// "rewrite" for forgery, and "allow" and "require" for encryption.
		for (final String[] params : bad) {
			try {
				start(params);
				fail("started with " + params[1]);
			}
			catch (final Exception expected) {
				server = null;
			}
		}
	}

	@Test
	public void disabledPassesUntouched() throws Exception {
		start("cookie.data.filter.enabled", "false");
		// With the filter disabled, the duplicate Y and the junk B reach Echo exactly as sent, and
		// no scope attribute is set.
		final String response = get("/", HOST, "Cookie: Y=1; Y=2; B=junk");
		assertTrue(response, response.contains("Cookie=Y=1; Y=2; B=junk|X=null|scope=null|"));
	}

	@Test
	public void xYahooCookieReplacesCookie() throws Exception {
		// The alternate header's value replaces Cookie, and the alternate header itself is
		// removed, so X prints null.
		start("cookie.data.x_yahoo_cookie", "true");
		final String response = get("/", HOST, "Cookie: a=1", "X-YahooCookie: c=3");
		assertTrue(response, response.contains("Cookie=c=3|X=null|"));
	}

	@Test
	public void noCookies() throws Exception {
		// This flag hides both the Cookie header and the cookie objects, and no Set-Cookie is
		// sent, not even a B, even though a User-Agent is present.
		start("cookie.data.yahoo.no.cookies", "true");
		final String response = get("/", HOST, "User-Agent: test", "Cookie: a=1");
		assertTrue(response, response.contains("Cookie=null|X=null|scope=null|cookies=|pending=false"));
		assertFalse(response, response.contains("Set-Cookie"));
	}

	@Test
	public void badHostGets400() throws Exception {
		start();
		// An invalid Host gets 400 before reaching Echo; the second request shows that the same
		// server still serves a valid host.
		assertTrue(get("/", "Host: bad_host!").startsWith("HTTP/1.1 400 "));
		assertTrue(get("/", HOST).startsWith("HTTP/1.1 200 "));
	}

	@Test
	public void nonListedHostExpiresLoginCookiesAndValidB() throws Exception {
		start();
		// On a host outside the filter's domains, Y, T, F and even a valid B are each expired by
		// an empty-valued Set-Cookie with Max-Age=0, and only c reaches Echo.
		final String response = get("/", HOST, "Cookie: Y=n=1; T=z=2; F=a=3; B=" + VALID_B + "; c=4");
		for (final String name : new String[] { "Y", "T", "F", "B" }) {
			assertTrue(response, Pattern.compile("Set-Cookie: " + name + "=;[^\r]*Max-Age=0").matcher(response).find());
		}
		assertTrue(response, response.contains("Cookie=c=4|"));
	}

	@Test
	public void duplicateOrPlainTRejectedOrRemoved() throws Exception {
		// With 403, a duplicate Y is refused. With encryption required, a plain T is refused even
		// though it is signed. With "on", the duplicate T removes both Y and T, and the request
		// goes through with only c.
		start("cookie.data.detect.forgery", "403");
		assertTrue(get("/", LISTED, "Cookie: Y=1; Y=2").startsWith("HTTP/1.1 403 "));
		start("cookie.data.detect.forgery", "403", "cookie.data.yt.encrypted", "require");
		assertTrue(get("/", LISTED, "Cookie: T=" + T).startsWith("HTTP/1.1 403 "));
		start("cookie.data.detect.forgery", "on");
		final String response = get("/", LISTED, "Cookie: T=1; Y=1; T=2; c=3");
		assertTrue(response, response.contains("Cookie=c=3|"));
	}

	@Test
	public void encryptedYDecrypted() throws Exception {
		start("cookie.data.yt.encrypted", "allow");
		// appid and wssid come from the query string and select the key; on success the Cookie
		// header carries the decrypted Y and T.
		String response = get("/?appid=app&wssid=ws", LISTED, "Cookie: Y=" + ENCRYPTED);
		assertTrue(response, response.contains("Cookie=Y=" + Y + "; T=" + T + ";|"));
		// A wrong wssid, or appid given twice in different case, leaves the encrypted Y unusable,
		// so it is dropped and only c=1 remains.
		response = get("/?appid=app&wssid=other", LISTED, "Cookie: Y=" + ENCRYPTED + "; c=1");
		assertTrue(response, response.contains("Cookie=c=1|"));
		response = get("/?appid=app&APPID=app&wssid=ws", LISTED, "Cookie: Y=" + ENCRYPTED + "; c=1");
		assertTrue(response, response.contains("Cookie=c=1|"));
	}

	@Test
	public void signatureChecked() throws Exception {
		start("cookie.data.detect.forgery", "403");
		// A matching Y/T pair passes unchanged. Changing n=1 to n=2 in Y breaks z and gives 403.
		// With the key property cleared, nothing can be verified, so even the good pair is
		// refused.
		String response = get("/", LISTED, "Cookie: Y=" + Y + "; T=" + T);
		assertTrue(response, response.contains("Cookie=Y=" + Y + "; T=" + T + "|"));
		assertTrue(get("/", LISTED, "Cookie: Y=n=2&l=bob; T=" + T).startsWith("HTTP/1.1 403 "));
		System.clearProperty("syrenia.security.yck.key");
		assertTrue(get("/", LISTED, "Cookie: Y=" + Y + "; T=" + T).startsWith("HTTP/1.1 403 "));
		setKey();
		start("cookie.data.detect.forgery", "rewrite");
		// In rewrite mode, a T altered to a=2 is dropped together with Y instead of causing a
		// refusal.
		response = get("/", LISTED, "Cookie: Y=" + Y + "; T=a=2" + T.substring(3) + "; c=1");
		assertTrue(response, response.contains("Cookie=c=1|"));
	}

	@Test
	public void scopeChecked() throws Exception {
		// scope.allow lists the accepted sc values. A signed sc=mail pair is kept and the
		// attribute is true. A validly signed sc=news pair sets it false and, because scope is
		// required, the Cookie header is removed.
		start("cookie.data.scope.allow", "mail", "cookie.data.scope.required", "true");
		final String mail = "T=sc=mail&z=SmYGqFZCqypzZl9SIMG7E7JHVdRezbfSNOIW-fabfTo";
		String response = get("/", LISTED, "Cookie: Y=" + Y + "; " + mail);
		assertTrue(response, response.contains("Cookie=Y=" + Y + "; " + mail + "|X=null|scope=true|"));
		response = get("/", LISTED, "Cookie: Y=" + Y + "; T=sc=news&z=gYHFuyLSb2SAY2gRuek8oTD0jUUGu4Su_36u5ErWQPc");
		assertTrue(response, response.contains("Cookie=null|X=null|scope=false|"));
	}

	@Test
	public void bCookieMinted() throws Exception {
		start();
		String response = get("/", HOST, "User-Agent: test", "Cookie: B=junk");
		// Max-Age 63072000 is 2 × 365 × 86400 seconds, two years; the minted value must also pass
		// verify.
		final Matcher b = Pattern.compile("Set-Cookie: B=([^;]*); Path=/; Domain=.example.com; Expires=[^;]*; Max-Age=63072000")
			.matcher(response);
		assertTrue(response, b.find() && response.contains("pending=true"));
		BCookieProvider.getInstance().createBCookie(b.group(1)).verify();
		// No new B is minted when a valid B is sent or when a signed Y/T login is present.
		assertFalse(get("/", LISTED, "User-Agent: test", "Cookie: B=" + VALID_B).contains("Set-Cookie: B="));
		assertFalse(get("/", LISTED, "User-Agent: test", "Cookie: Y=" + Y + "; T=" + T).contains("Set-Cookie: B="));
		// "off" stops minting; with a list of content types, a B is minted only when the request's
		// Content-Type is in the list.
		start("cookie.data.bcookie", "off");
		assertFalse(get("/", HOST, "User-Agent: test").contains("Set-Cookie: B="));
		start("cookie.data.bcookie", "text/html, application/json");
		assertFalse(get("/", HOST, "User-Agent: test", "Content-Type: text/plain").contains("Set-Cookie: B="));
		assertTrue(get("/", HOST, "User-Agent: test", "Content-Type: application/json").contains("Set-Cookie: B="));
	}

	@Test
	public void cleanedHeaderAndReconciledCookies() throws Exception {
		start();
		final String response = get("/", HOST, "Cookie: B=junk; c=1");
		// The junk B is removed both from the Cookie header and from getCookies, and with no scope
		// settings the attribute is true.
		assertTrue(response, response.contains("Cookie=c=1|X=null|scope=true|cookies=c=1,|pending=false"));
	}
}
