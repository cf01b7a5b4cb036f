package syrenia.cookie;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import syrenia.security.bcookie.BCookie;
import syrenia.security.bcookie.BCookieProvider;
import syrenia.security.bcookie.InvalidBCookieException;
import syrenia.security.yck.CookieJar;
import syrenia.security.yck.Utils;
import syrenia.security.yck.Validate;
import syrenia.security.yck.YCKException;
import syrenia.security.yck.YTCookie;
import syrenia.security.yiv.BadInputException;
import syrenia.security.yiv.YIV;
import syrenia.security.yiv.YIVException;
import syrenia.servlet.FilterChainInvoker;
import syrenia.servlet.SyreNiaHttpServletRequestWrapper;

/**
 * Filter to process cookie data
 */
public class CookieDataFilter implements Filter {

	private static final String[] YAHOO_DOMAINS = { "yahoo.com", "yahoo.co.jp", "yahoo.com.cn", "yahoo-inc.com" };
	/**
	 * These are cookie-name sets handed to Utils.stripCookies.
	 */
	private static final String[] YTFB = { "B", "F", "T", "Y" };
	private static final String[] B = { "B" };
	private static final String[] YT = { "T", "Y" };
	public static final String COOKIE_DATA_SCOPE_CHECK = "syrenia.cookie.scope_check";

	enum Encrypt {
		DENY, ALLOW, REQUIRE;

		/**
		 * Matching trims and ignores case. null and unknown values throw IllegalArgumentException,
		 * which init passes on unwrapped.
		 */
		public static Encrypt fromString(String string) {
			if (null != string) string = string.trim();
			if ("deny".equalsIgnoreCase(string)) return DENY;
			if ("allow".equalsIgnoreCase(string)) return ALLOW;
			if ("require".equalsIgnoreCase(string)) return REQUIRE;
			throw new IllegalArgumentException("received: " + string + " expecting one of allow, deny, require");
		}

	};

	enum BCookiePolicy {
		OFF, ON, ON_ANY
	};

	private static final Logger logger = Logger.getLogger(CookieDataFilter.class);

	public void init(final FilterConfig filterConfig) throws ServletException {

		final Enumeration<String> e = filterConfig.getInitParameterNames();
		while (e != null && e.hasMoreElements()) {
			final String s = e.nextElement();
			if (logger.isTraceEnabled()) {
				logger.trace("init.param: " + s + ", value: " + filterConfig.getInitParameter(s));
			}
		}

		// This keeps the default when absent. Any value other than "true" in some case disables
		// the filter.
		if (null != filterConfig.getInitParameter("cookie.data.filter.enabled")) {
			enabled = Boolean.valueOf(filterConfig.getInitParameter("cookie.data.filter.enabled"));
		}
		if (logger.isTraceEnabled()) {
			logger.trace("cookie.data.filter.enabled: " + filterConfig.getInitParameter("cookie.data.filter.enabled") + ", enabled: " + enabled);
		}

		// bcookie
		if (null != filterConfig.getInitParameter("cookie.data.bcookie")) {
			final String val = filterConfig.getInitParameter("cookie.data.bcookie").trim();
			if ("off".equalsIgnoreCase(val)) {
				bCookieSetting = BCookiePolicy.OFF;
			}
			else if ("on".equalsIgnoreCase(val)) {
				bCookieSetting = BCookiePolicy.ON_ANY;
			}
			else {
				bCookieSetting = BCookiePolicy.ON;
				// Any value other than "off" or "on" selects ON and is read as a comma list of
				// MIME types. "text/html, application/json" gives {"text/html",
				// "application/json"}. A blank value keeps the empty array, so under ON only
				// requests with no content type can get a b-cookie.
				if (val.length() > 0) {
					// the mime type(s) need to be specified
					bCookieMimeTypes = filterConfigIterate("cookie.data.bcookie", filterConfig);
				}
			}
		}
		if (logger.isTraceEnabled()) {
			logger.trace("bCookieSetting: " + bCookieSetting + " bCookieMimeTypes: " + Arrays.asList(bCookieMimeTypes));
		}

		// Default Cookie domain
		if (null != filterConfig.getInitParameter("cookie.data.default.cookie.domain")) {
			cookieDomain = filterConfig.getInitParameter("cookie.data.default.cookie.domain");
		}

		if (logger.isTraceEnabled()) {
			logger.trace("cookieDomain: " + cookieDomain);
		}

		String detectErrorForgeryConfig = filterConfig.getInitParameter("cookie.data.detect.forgery");

		if (detectErrorForgeryConfig != null) {
			detectErrorForgeryConfig = detectErrorForgeryConfig.trim();
			// "on" matches in any case, but "rewrite" only in lower case. Both mean strip without
			// sending an error (code 0). A number such as "403" means reject with that code, and
			// values below 300 fail init.
			if ("on".equalsIgnoreCase(detectErrorForgeryConfig) || "rewrite".equals(detectErrorForgeryConfig)) { // compatibility
				detectErrorForgery = true;
				detectErrorForgeryErrorCode = 0;
			}
			else if ("off".equalsIgnoreCase(detectErrorForgeryConfig)) {
				detectErrorForgery = false;
			}
			else {
				try {
					detectErrorForgery = true;
					detectErrorForgeryErrorCode = Integer.parseInt(detectErrorForgeryConfig);
					if (detectErrorForgeryErrorCode < 300) { throw new ServletException(
						"cookie.data.detect.forgery must be >= 300, received: " + detectErrorForgeryErrorCode); }
				}
				catch (final NumberFormatException numEx) {
					throw new ServletException(
						"cookie.data.detect.forgery must be one of: (Off|rewrite|<HTTP error code>)", numEx);
				}
			}
		}

		if (logger.isTraceEnabled()) {
			logger.trace("detectErrorForgery: " + detectErrorForgery + " detectErrorForgeryErrorCode: "
					+ detectErrorForgeryErrorCode);
		}

		// An absent parameter gives false.
		yahooNoCookies = Boolean.valueOf(filterConfig.getInitParameter("cookie.data.yahoo.no.cookies"));
		if (logger.isTraceEnabled()) {
			logger.trace("yahooNoCookies: " + yahooNoCookies);
		}

		xYahooCookie = Boolean.valueOf(filterConfig.getInitParameter("cookie.data.x_yahoo_cookie"));
		if (logger.isTraceEnabled()) {
			logger.trace("xYahooCookie: " + xYahooCookie);
		}

		// We will assume encryption is not allowed

		if (null != filterConfig.getInitParameter("cookie.data.yt.encrypted")) {
			encrypted = Encrypt.fromString(filterConfig.getInitParameter("cookie.data.yt.encrypted"));
		}
		if (logger.isTraceEnabled()) {
			logger.trace("encrypted: " + encrypted);
		}

		// Scope

		yahooYTScopeAllow = filterConfigIterate("cookie.data.scope.allow", filterConfig);

		if (logger.isTraceEnabled()) {
			logger.trace("yahooYTScopeAllow: " + (yahooYTScopeAllow != null ? Arrays.asList(yahooYTScopeAllow) : "(null)"));
		}
		yahooYTScopeAny = Boolean.valueOf(filterConfig.getInitParameter("cookie.data.scope.any"));
		if (logger.isTraceEnabled()) {
			logger.trace("yahooYTScopeAny: " + yahooYTScopeAny);
		}
		yahooYTScopeDeny = filterConfigIterate("cookie.data.scope.deny", filterConfig);
		if (logger.isTraceEnabled()) {
			logger.trace("yahooYTScopeDeny: " + (yahooYTScopeDeny != null ? Arrays.asList(yahooYTScopeDeny) : "(null)"));
		}

		// Boolean.valueOf(null) is false, so when this parameter is absent init sets the value to
		// false, not the field's initial true.
		yahooYTScopeRequired = Boolean.valueOf(filterConfig.getInitParameter("cookie.data.scope.required"));
		if (logger.isTraceEnabled()) {
			logger.trace("yahooYTScopeRequired: " + yahooYTScopeRequired);
		}
	}

	// default config is as follows:
	private boolean enabled = true;
	private BCookiePolicy bCookieSetting = BCookiePolicy.ON_ANY;
	private String[] bCookieMimeTypes = new String[0];
	private String cookieDomain = ".yahoo.com";
	private boolean detectErrorForgery = true;
	private int detectErrorForgeryErrorCode = 0;
	private boolean yahooNoCookies = false;
	private boolean xYahooCookie = false;
	private Encrypt encrypted = Encrypt.DENY;
	private String[] yahooYTScopeAllow;
	boolean yahooYTScopeAny = false;
	private String[] yahooYTScopeDeny;
	boolean yahooYTScopeRequired = true;
	private static final long DAYS_IN_2_YEARS = 2 * 365;
	private static final long SECONDS_PER_HOUR = 60 * 60;
	private static final long SECONDS_PER_DAY = 24 * SECONDS_PER_HOUR;
	private static final long SECONDS_IN_2_YEARS = DAYS_IN_2_YEARS * SECONDS_PER_DAY;

	public void destroy() {
	}

	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
			final FilterChain filterChain) throws IOException, ServletException {

		// These casts assume an HTTP request and response.
		doFilter(new FilterChainInvoker.ServletFilterChainInvoker(filterChain),
			(HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
	}

	protected void doFilter(final FilterChainInvoker filterChainInvoker, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		if (!enabled) {
			if (logger.isDebugEnabled()) {
				logger.debug("skipping cookie data processing");
			}
			filterChainInvoker.invoke(request, response);
			return;
		}

		// this request is being kept around for the rest of the invocation chain,
		// so all modifications will be on this request.
		final SyreNiaHttpServletRequestWrapper requestWrapper = SyreNiaHttpServletRequestWrapper.wrap(request);
		final BCookieProvider bCookieProvider = BCookieProvider.getInstance();

		// This runs before the cookie header is read, so a moved X-YahooCookie value is the one
		// parsed.
		this.processXYahooCookieHeader(requestWrapper, xYahooCookie);

		// check cookies.
		String cookieHeader = (String) requestWrapper.getAttribute("syrenia_yiv_servlet.semi_treated_cookie_header");
		// A pre-treated header stored as a request attribute takes precedence, so an X-YahooCookie
		// header moved above is ignored whenever that attribute exists.
		if (cookieHeader == null) {
			cookieHeader = requestWrapper.getHeader("cookie");
		}

		// An empty string keeps the buffer and the CookieJar constructor from ever receiving null.
		if (cookieHeader == null) {
			cookieHeader = "";
		}
		StringBuffer cookieHeaderValue = new StringBuffer(cookieHeader);
		if (logger.isTraceEnabled()) {
			logger.trace("Got cookie header of length: " + cookieHeaderValue.length());
		}

		// remove cookies if yahooNoCookies is true:

		this.removeCookies(requestWrapper, yahooNoCookies);

		// provides cookie grunt work
		CookieJar jar = null;
		try {

			if (!yahooNoCookies) {
				// every change to the cookie header is followed by building a new cookie jar,
				// the previous one is deleted first

				jar = new CookieJar(cookieHeaderValue.toString());
				String host = requestWrapper.getServerName();

				if (host != null) {
					try {
						// A Host value that YIV rejects gets a 400 before any cookie checks. The
						// jar built above is freed in finally.
						host = YIV.getHostPort(host);
					}
					catch (final BadInputException bie) {
						logger.error("Bad 'Host' Header: " + host);
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
					catch (final YIVException yive) {
						logger.error("Bad 'Host' Header: " + host);
						response.sendError(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}
				}


				// Any stripping done in checkBCookie leaves the jar stale, so it is rebuilt only
				// when the buffer changed.
				boolean regenerateCookieJar = checkBCookie(host, cookieHeaderValue, jar, response, bCookieProvider);
				if (regenerateCookieJar) {
					jar.delete();
					jar = new CookieJar(cookieHeaderValue.toString());
				}

				// check for forged cookies
				if (detectErrorForgery) {
					if (logger.isTraceEnabled()) {
						logger.trace("checking for forged cookies");
					}
					if (!detectForgery(cookieHeaderValue, response)) {
						return;
					}
					// The buffer was handed to Validate.cookieHeader, so the jar is rebuilt from
					// its current contents.
					jar.delete();
					jar = new CookieJar(cookieHeaderValue.toString());
				}

				// handle encrypted cookies, for cases where we may or may not get them
				decryptCookie(requestWrapper, cookieHeaderValue, jar);
				jar.delete();
				jar = new CookieJar(cookieHeaderValue.toString());

				boolean ytCookieIntegrity = false;
				YTCookie ytCookie = null;
				try {
					// A failure to extract the T cookie is treated the same as a failed integrity
					// check.
					ytCookie = jar.createTCookie();
					ytCookieIntegrity = ytCookie.checkIntegrity();
				}
				catch (final YCKException ycke) {
					ytCookieIntegrity = false;
					if (logger.isTraceEnabled()) {
						logger.trace("error extracting t-cookie", ycke);
					}
				}

				// check integrity of cookies
				if (detectErrorForgery) {
					// destroy cookies which are invalid in form.
					if (!ytCookieIntegrity) {
						// This only acts when Y or T is present, so a request without either
						// passes.
						if (jar.getFullCookie("Y") != null || jar.getFullCookie("T") != null) {
							if (logger.isDebugEnabled()) {
								logger.debug("Y/T Cookies Invalid (integrity):" + (jar.getCookiePart("Y", "l") != null ? "Y.l " : "") +
									(jar.getCookiePart("Y", "n") != null ? "Y.n " : "") + "(sig not valid) ");
							}
							// A non-zero code rejects the request. Code 0 ("on"/"rewrite") strips
							// Y and T and continues.
							if (detectErrorForgeryErrorCode != 0) {

								response.sendError(detectErrorForgeryErrorCode);
								return;
							}

							Utils.stripCookies(cookieHeaderValue, YT); // remove cookies
							jar.delete();
							jar = new CookieJar(cookieHeaderValue.toString());
						}
					}
				}

				// check scope
				if (!checkScope(ytCookie)) {
					// Remove t/y cookies from request
					Utils.stripCookies(cookieHeaderValue, YT);
					jar.delete();
					jar = new CookieJar(cookieHeaderValue.toString());
					// Note for apps
					requestWrapper.setAttribute(COOKIE_DATA_SCOPE_CHECK, Boolean.FALSE);
				}
				else {
					requestWrapper.setAttribute(COOKIE_DATA_SCOPE_CHECK, Boolean.TRUE);
				}

				try {
					Cookie bCookie = addBCookie(bCookieProvider, jar, requestWrapper, host);

					if (bCookie != null) {
						if (logger.isTraceEnabled()) {
							logger.trace("adding bcookie: " + bCookie.getValue());
						}
						// Setting this attribute makes any later addBCookie call on this request
						// return null, so at most one b-cookie is minted.
						requestWrapper.setAttribute("bcookie-set", Boolean.TRUE);
						// the new b-cookie is made available to the application
						requestWrapper.setAttribute("pending-bcookie", bCookie);
						response.addCookie(bCookie);
						jar.delete();
						// The jar is rebuilt with the new b-cookie appended as "pending-bcookie",
						// so later lookups in the jar see it, while cookieHeaderValue stays
						// unchanged and the forwarded Cookie header never carries it.
						jar = new CookieJar(cookieHeaderValue + "; pending-bcookie=" + bCookie.getValue());
					}
				}
				catch (final InvalidBCookieException bice) {
					logger.info("unable to create bcookie", bice);
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return;
				}

				if (logger.isTraceEnabled()) {
					logger.trace("reconciling cookies");
				}
				// Replace name=value pairs
				// Cookies which are set in both, appear in both arrays
				final Cookie[] reconciledCookies = reconcileCookie(jar, requestWrapper.getCookies());
				requestWrapper.clearCookies();
				if (reconciledCookies != null) {
					for (final Cookie cookie : reconciledCookies) {
						requestWrapper.addCookie(cookie);
					}
				}

				// now replace the header, if anything is left of it
				if (cookieHeaderValue != null && cookieHeaderValue.toString().trim().length() > 0) {
					requestWrapper.setHeaders("Cookie", cookieHeaderValue.toString());
				}
				else {
					// no cookies left, remove the header
					requestWrapper.removeHeaders("COOKIE");
				}
			}

			if (logger.isTraceEnabled()) {
				logger.trace("invoking - doFilter");
			}
			filterChainInvoker.invoke(requestWrapper, response);
			if (logger.isTraceEnabled()) {
				logger.trace("invoked - doFilter");
			}

		}
		catch (final YCKException yck) {
			logger.error("error constructing cookie jar", yck);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		finally {
			// deallocate cookie jars if they are there
			if (jar != null) {
				jar.delete();
			}
		}
	}

	/**
	 * Decrypts cookie if necessary based on possible request parameters
	 * 
	 * @param request Servlet request
	 * @param cookieHeaderValue Cookie header StringBuffer
	 * @param jar CookieJar built based on the processed cookie string buffer
	 */
	void decryptCookie(
		final HttpServletRequest request,
		final StringBuffer cookieHeaderValue,
		final CookieJar jar) {

		// && binds tighter than ||: decrypt when REQUIRE, or when ALLOW and no T cookie is
		// present. DENY never decrypts.
		if (Encrypt.REQUIRE == encrypted ||
			Encrypt.ALLOW == encrypted && null == jar.getFullCookie("T")) {

			// when decryption is required, or allowed and T is missing, we try to decrypt:
			// if appid and wssid exist, we decrypt the cookie.
			// NOTE: parameter names are matched case insensitively,
			// we fail if we find duplicates
			boolean decryptionFailed = false;
			String appid = null;
			String wssid = null;
			final Object appidAttribute = request.getAttribute("yahoo-yws-appid");
			final Object wssidAttribute = request.getAttribute("yahoo-yws-wssid");
			// Both attributes must be present. If only one is set, it is ignored and the request
			// parameters are used.
			if (appidAttribute != null && wssidAttribute != null) {
				appid = appidAttribute.toString();
				wssid = wssidAttribute.toString();
			}
			else {
				for (final Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
					// Keys are compared case-insensitively, so "appid" and "APPID" together count
					// as duplicates and mark decryption as failed.
					if ("appid".equalsIgnoreCase(entry.getKey())) {
						if (appid != null) {
							if (logger.isDebugEnabled()) {
								logger.debug("received appid case-insesnstive multiple times, will fail decrypting cookies");
							}
							decryptionFailed = true;
						}
						else {
							appid = entry.getValue()[0];
						}
					}
					if ("wssid".equalsIgnoreCase(entry.getKey())) {
						if (wssid != null) {
							if (logger.isDebugEnabled()) {
								logger.debug("received wssid case-insesnstive multiple times, will fail decrypting cookies");
							}
							decryptionFailed = true;
							continue;
						}
						wssid = entry.getValue()[0];
					}
				}
			}

			if (!decryptionFailed && appid != null && wssid != null && cookieHeaderValue != null) {
				CookieJar decryptedCookieJar = null;
				try {
					decryptedCookieJar =
						new CookieJar(appid, wssid, cookieHeaderValue.toString());
					final String ycookie = decryptedCookieJar.getFullCookie("Y");
					final String tcookie = decryptedCookieJar.getFullCookie("T");
					// The inserts at index 0 run in reverse, so the buffer ends up starting
					// "Y=<y>; T=<t>;". For example, "B=x" becomes "Y=<y>; T=<t>;B=x".
					Utils.stripCookies(cookieHeaderValue, YT);

					// Insert pair Y=ycookie; T=tcookie in head of cookie
					cookieHeaderValue.insert(0, ";");
					cookieHeaderValue.insert(0, tcookie);
					cookieHeaderValue.insert(0, "; T=");
					cookieHeaderValue.insert(0, ycookie);
					cookieHeaderValue.insert(0, "Y=");
				}
				catch (final YCKException decryptException) {
					if (logger.isDebugEnabled()) {
						logger.debug("failed to decrypt cookie: ", decryptException);
					}
					decryptionFailed = true;
				}
				finally {
					if (decryptedCookieJar != null) {
						decryptedCookieJar.delete();
					}
				}
			}

			// Y and T are stripped so the request looks as if neither was sent. If appid or wssid
			// is simply missing and there are no duplicates, the buffer is left as it was.
			if (decryptionFailed) {
				// make it seem that no cookie was ever sent,
				// so we must strip T+Y cookies
				if (logger.isDebugEnabled()) {
					logger.debug("decryption failed and encryption required or "
							+ "received junk Y cookie, therefore removing");
				}
				Utils.stripCookies(cookieHeaderValue, YT);
			}
		} // END decryption code
	}

	/**
	 * Checks for forgery of T-Cookie
	 * 
	 * @param cookieHeaderValue
	 * @param response
	 * @return false if a forgery was detected and the configured error code was sent, otherwise true
	 */
	boolean detectForgery(StringBuffer cookieHeaderValue,
			HttpServletResponse response) throws IOException {
		
		int result = Validate.cookieHeader(cookieHeaderValue, encrypted == Encrypt.REQUIRE ? Validate.FLAG_ENCRYPT_REQUIRE
				: Validate.FLAG_NONE);

		// Only these two results matter, and only with a non-zero code. Every other outcome
		// returns true, and processing continues.
		if (Validate.TOO_MANY_YT == result || Validate.ENCRYPT_RECEIVED_T == result) {

			if (detectErrorForgeryErrorCode != 0) {

				response.sendError(detectErrorForgeryErrorCode);
				return false;
			}
		}
		return true;
	}

	/**
	 * verify the Bcookie and other cookies.
	 * 
	 * @param host
	 * @param cookieHeaderValueBuffer
	 * @param jar
	 * @param response
	 * @param bCookieProvider
	 * @return true if regenerating cookie Jar is needed, false otherwise.
	 */
	boolean checkBCookie (String host, StringBuffer cookieHeaderValueBuffer, CookieJar jar, HttpServletResponse response, BCookieProvider bCookieProvider) {
		boolean hasValidBCookie = false;

		boolean regenerateCookieJar = false;

		String bCookieString = jar.getFullCookie("B");
		if (logger.isTraceEnabled()) {
			logger.trace("Checking b-cookie: '" + bCookieString + "'");
		}
		if (bCookieString != null) {
			try {
				BCookie bCookie = bCookieProvider.createBCookie(bCookieString);
				bCookie.verify();
				hasValidBCookie = true;
			}
			catch (final InvalidBCookieException bice) {
				if (logger.isTraceEnabled()) {
					logger.trace("invalid b-cookie: " + bCookieString, bice);
				}
				hasValidBCookie = false;
			}
		}

		// On a host outside YAHOO_DOMAINS, any flagged cookie causes Y, T, F and B to be stripped
		// from the request together, including a valid B.
		if (!isValidCookiesOnNonYahooDomainHost(host, jar, hasValidBCookie, response)) {
			Utils.stripCookies(cookieHeaderValueBuffer, YTFB);
			regenerateCookieJar = true;
		}

		// if B-cookie appears invalid, but exists, strip it
		if (!hasValidBCookie && bCookieString != null) {
			Utils.stripCookies(cookieHeaderValueBuffer, B);
			regenerateCookieJar = true;
		}

		return regenerateCookieJar;
	}

	/**
	 * Checks whether Host is from yahoo domain.
	 * If the Host is from yahoo domain, then no actions. If not a yahoo
	 * host, then checks if one of Y, T, F with wrong cookie part or a valid B exists. If yes, then tries to set
	 * cookie with max age = 0.
	 * 
	 * @param host
	 * @param jar
	 * @param hasValidBCookie
	 * @param response
	 * @return true if the host is from yahoo domain or there is no bad Y, T, F, and B
	 */
	boolean isValidCookiesOnNonYahooDomainHost(final String host, final CookieJar jar,
			final boolean hasValidBCookie, final HttpServletResponse response) {
		// if the host is a Yahoo host then okay.
		if (host != null && !isYahoo(host)) {
			final boolean bad_y = null != jar.getCookiePart("Y", "n");
			final boolean bad_t = null != jar.getCookiePart("T", "z");
			final boolean bad_f = null != jar.getCookiePart("F", "a");

			if (bad_y) {
				if (logger.isTraceEnabled()) {
					logger.trace("attempting to delete bad Y cookie from browser");
				}
				response.addCookie(configureCookie(
					new Cookie("Y", ""), host));
			}

			if (bad_t) {
				if (logger.isTraceEnabled()) {
					logger.trace("attempting to delete bad T cookie from browser");
				}
				response.addCookie(configureCookie(
					new Cookie("T", ""), host));
			}

			if (bad_f) {
				if (logger.isTraceEnabled()) {
					logger.trace("attempting to delete bad F cookie from browser");
				}
				response.addCookie(configureCookie(
					new Cookie("F", ""), host));
			}

			// It is a valid B that is expired on a non-listed host. An invalid B is not expired
			// here, although checkBCookie strips it from the request.
			if (hasValidBCookie) {
				if (logger.isTraceEnabled()) {
					logger.trace("attempting to delete bad B cookie from browser");
				}
				response.addCookie(configureCookie(
					new Cookie("B", ""), host));
			}

			if (bad_y || bad_t || bad_f || hasValidBCookie) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks if x-yahoo-cookie header exists.
	 * If exists, set it to the Cookie header and remove the x-yahoo-cookie
	 * 
	 * @param requestWrapper
	 * @param xYahooCookie
	 */
	void processXYahooCookieHeader(final SyreNiaHttpServletRequestWrapper requestWrapper, boolean xYahooCookie) {
		// if x-yahoo-cookie, instead of the regular cookie header, set it
		// directly on the request:

		final String xYahooCookieHeader = requestWrapper.getHeader("x-yahoocookie");
		if (xYahooCookie && xYahooCookieHeader != null) {
			requestWrapper.setHeaders("cookie", xYahooCookieHeader);
			requestWrapper.removeHeaders("x-yahoocookie");
			if (logger.isTraceEnabled()) {
				logger.trace("moved X-YahooCookie header to Cookie");
			}
		}
	}

	/**
	 * Checks if all cookies should be removed and, if so, removes them from the request
	 * 
	 * @param requestWrapper
	 * @param yahooNoCookies
	 */
	void removeCookies(
		final SyreNiaHttpServletRequestWrapper requestWrapper,
		final boolean yahooNoCookies) {

		if (yahooNoCookies) {
			requestWrapper.clearCookies();
			requestWrapper.removeHeaders("cookie");
			requestWrapper.setAttribute("bcookie-set", Boolean.TRUE); // don't let downstream clients mint
			// b-cookies
			if (logger.isDebugEnabled()) {
				logger.debug("stripped all cookies since yahooNoCookies is set to true Bug:2002764");
			}
		}
	}

	/**
	 * generate and sets bcookie.
	 * @param bCookieProvider
	 * @param jar
	 * @param request
	 * @param host
	 * @return Cookie bcookie, or null if no need for b-cookie
	 * @throws InvalidBCookieException
	 */
	Cookie addBCookie (
		final BCookieProvider bCookieProvider, CookieJar jar,
		final HttpServletRequest request,
		final String host)
			throws InvalidBCookieException {

		if (BCookiePolicy.OFF.equals(bCookieSetting)) {
			return null;
		}
		// we can't make B cookies without a provider or a host
		if (bCookieProvider == null || host == null || host.trim().length() == 0) {
			return null;
		}

		// if this request already set a b-cookie know about it
		if (request == null || request.getAttribute("bcookie-set") != null || jar == null) {
			return null;
		}

		// don't set a bcookie if T-cookie exists
		if (null != jar.getFullCookie("T")) {
			return null;
		}

		// if policy is bcookie by type, then only proceed if the content type matches
		if (BCookiePolicy.ON.equals(bCookieSetting)) {
			final String contentType = request.getContentType();
			if (contentType != null) {
				if (bCookieMimeTypes == null) {
					logger.error("bcookie by type, but no content types defined, please set cookie.data.bcookie");
					return null;
				}
				boolean found = false;
				for (final String bCookieMimeType : bCookieMimeTypes) {
					// Matching is exact, so a content type of "text/html; charset=UTF-8" does not
					// match a configured "text/html". A null content type skips this check and can
					// still get a b-cookie.
					if (contentType.equals(bCookieMimeType)) {
						found = true;
						break;
					}
				}
				if (!found) {
					if (logger.isTraceEnabled()) {
						logger.trace("bccokie by type, current type " + contentType + "not found in: " +
								Arrays.asList(bCookieMimeTypes));
					}
					return null;
				}
			}
		}

		// get the b cookie name for the host. Don't add a B cookie if you can't determine the b_cookie name
		final String b_cookie_name = bCookieProvider.getCookieName(host);
		if (b_cookie_name == null) {
			return null;
		}

		// if we have a valid b cookie, don't bother adding one
		final String existingCookie = jar.getFullCookie(b_cookie_name);
		if (logger.isTraceEnabled()) {
			logger.trace("existing b_cookie name: " + b_cookie_name + " b_cookie value: " + existingCookie);
		}
		// A valid existing b-cookie suppresses minting. An invalid one is logged and a replacement
		// is minted.
		if (existingCookie != null) {
			try {
				final BCookie existingBCookie = bCookieProvider.createBCookie(existingCookie);
				existingBCookie.verify();
				existingBCookie.close();
				return null;
			}
			catch (final InvalidBCookieException bice) {
				logger.error("invalid b-cookie: " + existingCookie, bice);
			}
		}

		// check if User agent is present. we aren't worried if there is
		// more than one. That's a non-compliance issue.
		final String userAgent = request.getHeader("User-Agent");
		if (logger.isTraceEnabled()) {
			logger.trace("received User-Agent: [" + userAgent + "]");
		}
		// No b-cookie is minted without a non-blank User-Agent.
		if (userAgent != null && userAgent.trim().length() > 0) {
			final String b_cookie_value = bCookieProvider.createBCookie().toString();
			if (logger.isTraceEnabled()) {
				logger.trace("Sending cookie: '" + b_cookie_value + "'");
			}
			final Cookie bCookie = new Cookie(b_cookie_name, b_cookie_value);
			bCookie.setDomain(bCookieProvider.getCookieDomain(host));
			bCookie.setPath("/");
			// 2 × 365 × 86,400 = 63,072,000 seconds, well within int range. Leap days are not
			// counted.
			bCookie.setMaxAge((int) SECONDS_IN_2_YEARS);
			if (logger.isTraceEnabled()) {
				logger.trace("Sending cookie: '" + bCookie.getValue() + "'");
			}
			return bCookie;
		}

		return null;
	}

	/**
	 * Scope check
	 * 
	 * @param cookie
	 * @return true if the cookie's scope is acceptable
	 */
	boolean checkScope (final YTCookie cookie ) {
		// The "any" setting accepts everything, including a null cookie, before the required and
		// list checks.
		if (yahooYTScopeAny) {
			return true;
		}
		final String scope = cookie != null ? cookie.getScope() : null;
		if (logger.isTraceEnabled()) {
			logger.trace("cookiedata: Scope: " + scope);
		}

		// When scope is not required, a null scope passes. A non-null scope still goes through the
		// lists.
		if (!yahooYTScopeRequired) { // compatibility with non-scope check
			if (scope == null) {
				if (logger.isTraceEnabled()) {
					logger.trace("cookie has null scope, and scope not required, so it's ok");
				}
				return true;
			}
		}
		else { // scope yahooYTScopeRequired is true
			// if the scope yahooYTScopeRequired is true, then if the scope isnt there, no dice..
			if (scope == null) {
				if (logger.isTraceEnabled()) {
					logger.trace("since scope is required and null scope received, not ok");
				}
				return false;
			}
		}

		if (logger.isTraceEnabled()) {
			logger.trace("validating scope: " + scope);
		}

		return validateScope(yahooYTScopeAllow, yahooYTScopeDeny, scope);
	}
	
	 /**
     * Decide if scope is allowed or not
     * 
     * @param yahooYTScopeAllow allowed scopes, may be null
     * @param yahooYTScopeDeny denied scopes, may be null
     * @param scope comma separated scopes of the user
     * @return true if allowed
     */
    static boolean validateScope(final String[] yahooYTScopeAllow,
            final String[] yahooYTScopeDeny, final String scope) {

        // deny access if there is no scope
		if (scope == null) {
            return false;
        }

        final String[] userScopes = scope.split(",");

        if (userScopes == null) {
            logger.error("null userScopes returned");
            return false;
        }
        
        if (logger.isTraceEnabled()) {
			logger.trace("userscopes: " + Arrays.asList(userScopes));
		}       

        // Check if user scopes match allow/deny list
        // Return after the first match
        for (final String userScope : userScopes) {
        	
            // we arent going to allow if this matches a deny list
        	if (yahooYTScopeDeny != null) {
				for (final String deny : yahooYTScopeDeny) {
					if (deny.equals(userScope)) {
						if (logger.isTraceEnabled()) {
							logger.trace("userscope: " + userScope + " matches: " + deny + ", denying ");
						}
						return false;
					}					
				}	
			}
            
            // still not denied? we will allow if match allow list 
        	if (yahooYTScopeAllow != null) {
				for (final String allow : yahooYTScopeAllow) {					
					if (allow.equals(userScope)) {
						if (logger.isTraceEnabled()) {
							logger.trace("userscope: " + userScope + " matches: " + allow + ", allowing ");
						}
						return true;
					}
				}
			}
        }
        
        // no match.
        
        // if there is a whitelist, deny
        if (yahooYTScopeAllow != null) {
			if (logger.isTraceEnabled()) {
				logger.trace("has explicit allow list, so deny");
			}
			return false;
		}
        
        // if there is only a blacklist, allow
        if (yahooYTScopeDeny != null) {
			if (logger.isTraceEnabled()) {
				logger.trace("has explicit deny list, so allow");
			}
			return true;
		}
        
        // if there is neither a whitelist nor blacklist, deny
        return false;
    }
	

	/**
	 * Delete a cookie by setting the max-age to 0 and correctly set the domain and path
	 * 
	 * @param cookie
	 * @param host
	 * @return the configured cookie
	 */
	static Cookie configureCookie(
		final Cookie cookie,
		final String host) {

		cookie.setMaxAge(0);
		cookie.setPath("/");
		if (host != null) {
			String domain = host;
			if (host.toLowerCase(Locale.getDefault()).startsWith("www.")) {
				domain = host.substring(4);
			}
			cookie.setDomain(domain);
		}
		return cookie;
	}

	/**
	 * Checks if a host or host subpart is part of a yahoo domain
	 * 
	 * @param host
	 * @return true if the host is a yahoo domain or a subdomain of one
	 */
	static boolean isYahoo(final String host) {

		if (host == null) {
			return false;
		}

		// remove port
		final int index = host.indexOf(":");
		String fixedHost = host;
		if (index > -1) {
			fixedHost = host.substring(0, index);
		}

		// iterate through the domains and return true if we find.
		for (final String domain : YAHOO_DOMAINS) {
			// The comparison is case-sensitive, and a dot is required before a listed domain, so a
			// host that merely ends with the name without a dot does not match.
			if (domain.equals(fixedHost) || fixedHost.endsWith("." + domain)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Convenience method to get a comma separated list from the FilterConfig
	 * 
	 * @param param
	 * @param filterConfig
	 * @return null if the parameter is null or empty. Otherwise a String[] of comma separated values.
	 */
	static String[] filterConfigIterate(final String param, final FilterConfig filterConfig) {
		if (filterConfig != null
			&& filterConfig.getInitParameter(param) != null
			&& filterConfig.getInitParameter(param).trim().length() > 0) {
			// " a, b ,c" gives {"a", "b", "c"}. Empty middle entries remain ("a,,b" gives {"a",
			// "", "b"}), while split drops trailing empty entries.
			final String[] vals = filterConfig.getInitParameter(param).trim().split(",");
			for (int i = 0; i < vals.length; i++) {
				vals[i] = vals[i].trim();
			}
			return vals;
		}
		return null;
	}

	/**
	 * Reconciles cookies set in YCK library with servlet API. Fix problem with dups and obsolete cookies set in the API
	 * 
	 * @param jar CookieJar (access to leaf cookie data)
	 * @param cookies Servlet API cookie array
	 * @return the cookies that are also present in the jar, with the jar's values, or null if cookies is null
	 * @throws ServletException
	 */
	static Cookie[] reconcileCookie(
		final CookieJar jar,
		final Cookie[] cookies)
			throws ServletException {

		if (cookies != null) {
			final List<Cookie> cookieList = new ArrayList<Cookie>();
			for (final Cookie cookie : cookies) {
				if (cookie != null) {
					final String jarCookieValue = jar.getFullCookie(cookie.getName());
					if (jarCookieValue != null) {
						if (logger.isTraceEnabled()) {
							logger.trace("replacing value of cookie: " + cookie.getName()
									+ " as part of reconciling cookies in servlet api and yck");
						}
						// Attributes are copied from the servlet cookie, the domain only when
						// non-null. Duplicate names in the array each get the jar's value.
						final Cookie newCookie = new Cookie(cookie.getName(), jarCookieValue);
						if (cookie.getDomain() != null) {
							newCookie.setDomain(cookie.getDomain());
						}
						newCookie.setPath(cookie.getPath());
						newCookie.setComment(cookie.getComment());
						newCookie.setMaxAge(cookie.getMaxAge());
						newCookie.setSecure(cookie.getSecure());
						newCookie.setVersion(cookie.getVersion());

						cookieList.add(newCookie);
					}
				}
			}
			// This returns an empty array, not null, when no cookie matches.
			return cookieList.toArray(new Cookie[cookieList.size()]);
		}
		return null;
	}

	boolean isEnabled() {
		return enabled;
	}

	BCookiePolicy getbCookieSetting() {
		return bCookieSetting;
	}

	String[] getbCookieMimeTypes() {
		return bCookieMimeTypes;
	}

	String getCookieDomain() {
		return cookieDomain;
	}

	boolean isDetectErrorForgery() {
		return detectErrorForgery;
	}

	int getDetectErrorForgeryErrorCode() {
		return detectErrorForgeryErrorCode;
	}

	boolean isYahooNoCookies() {
		return yahooNoCookies;
	}

	boolean isxYahooCookie() {
		return xYahooCookie;
	}

	Encrypt getEncrypted() {
		return encrypted;
	}

	String[] getYahooYTScopeAllow() {
		return yahooYTScopeAllow;
	}

	boolean isYahooYTScopeAny() {
		return yahooYTScopeAny;
	}

	String[] getYahooYTScopeDeny() {
		return yahooYTScopeDeny;
	}

	boolean isYahooYTScopeRequired() {
		return yahooYTScopeRequired;
	}
}
