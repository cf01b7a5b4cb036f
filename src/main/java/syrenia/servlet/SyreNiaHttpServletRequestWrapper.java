package syrenia.servlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request whose headers and cookies can be changed before the application sees them.
 */
public class SyreNiaHttpServletRequestWrapper extends HttpServletRequestWrapper {

	/**
	 * Changed headers, names in any case. A null value marks a removed header.
	 */
	private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	/**
	 * The cookies shown once they were changed, null until then.
	 */
	private List<Cookie> cookies;

	/**
	 * @param request the wrapped request
	 */
	protected SyreNiaHttpServletRequestWrapper(final HttpServletRequest request) {
		super(request);
	}

	/**
	 * Wraps a request, unless it is one already.
	 * 
	 * @param request
	 * @return the request itself if it is a SyreNiaHttpServletRequestWrapper, else a new wrapper
	 */
	public static SyreNiaHttpServletRequestWrapper wrap(final HttpServletRequest request) {
		if (request instanceof SyreNiaHttpServletRequestWrapper) {
			return (SyreNiaHttpServletRequestWrapper) request;
		}
		return new SyreNiaHttpServletRequestWrapper(request);
	}

	/**
	 * Replaces all headers of that name with the one value.
	 * 
	 * @param name
	 * @param value
	 */
	public void setHeaders(final String name, final String value) {
		headers.put(name, value);
	}

	/**
	 * Removes all headers of that name.
	 * 
	 * @param name
	 */
	public void removeHeaders(final String name) {
		headers.put(name, null);
	}

	/**
	 * @see javax.servlet.http.HttpServletRequestWrapper#getHeader(java.lang.String)
	 */
	@Override
	public String getHeader(final String name) {
		return headers.containsKey(name) ? headers.get(name) : super.getHeader(name);
	}

	/**
	 * @see javax.servlet.http.HttpServletRequestWrapper#getHeaders(java.lang.String)
	 */
	@Override
	public Enumeration<String> getHeaders(final String name) {
		if (!headers.containsKey(name)) {
			return super.getHeaders(name);
		}
		final String value = headers.get(name);
		return Collections.enumeration(value == null ? Collections.<String> emptyList() : Collections.singletonList(value));
	}

	/**
	 * @see javax.servlet.http.HttpServletRequestWrapper#getHeaderNames()
	 */
	@Override
	public Enumeration<String> getHeaderNames() {
		final Set<String> names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
		final Enumeration<String> e = super.getHeaderNames();
		while (e != null && e.hasMoreElements()) {
			names.add(e.nextElement());
		}
		for (final Map.Entry<String, String> header : headers.entrySet()) {
			if (header.getValue() == null) {
				names.remove(header.getKey());
			}
			else {
				names.add(header.getKey());
			}
		}
		return Collections.enumeration(names);
	}

	/**
	 * Removes all cookies.
	 */
	public void clearCookies() {
		cookies = new ArrayList<Cookie>();
	}

	/**
	 * Adds a cookie to those shown.
	 * 
	 * @param cookie
	 */
	public void addCookie(final Cookie cookie) {
		if (cookies == null) {
			final Cookie[] current = super.getCookies();
			cookies = new ArrayList<Cookie>(current == null ? Collections.<Cookie> emptyList() : Arrays.asList(current));
		}
		cookies.add(cookie);
	}

	/**
	 * @see javax.servlet.http.HttpServletRequestWrapper#getCookies()
	 */
	@Override
	public Cookie[] getCookies() {
		if (cookies == null) {
			return super.getCookies();
		}
		return cookies.isEmpty() ? null : cookies.toArray(new Cookie[cookies.size()]);
	}
}
