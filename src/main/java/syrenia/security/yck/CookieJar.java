package syrenia.security.yck;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cookies of a cookie header by name; the first of a repeated name wins.
 */
public class CookieJar {

	private final Map<String, String> cookies = new LinkedHashMap<String, String>();

	/**
	 * @param cookieHeader "name=value" pairs split on ";"
	 * @throws YCKException if cookieHeader is null
	 */
	public CookieJar(final String cookieHeader) throws YCKException {
		if (cookieHeader == null) {
			throw new YCKException("no cookie header", null);
		}
		parse(cookieHeader);
	}

	/**
	 * Reads an encrypted Y: base64url of a 12-byte IV and the AES-GCM encryption of
	 * {@code Y=<y>; T=<t>}, keyed by the HMAC of {@code <appid>&<wssid>}.
	 * 
	 * @param appid
	 * @param wssid
	 * @param cookieHeader
	 * @throws YCKException if the key is unset, there is no Y, it does not decrypt, or Y or T is
	 *             missing from it
	 */
	public CookieJar(final String appid, final String wssid, final String cookieHeader) throws YCKException {
		this(cookieHeader);
		final String blob = cookies.get("Y");
		final byte[] key = Utils.sign(appid + "&" + wssid);
		if (blob == null || key == null) {
			throw new YCKException("no Y cookie or no key", null);
		}
		final String text;
		try {
			final byte[] data = Base64.getUrlDecoder().decode(blob);
			final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 0, 12));
			text = new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
		}
		catch (final GeneralSecurityException | IllegalArgumentException e) {
			throw new YCKException("Y cookie does not decrypt", e);
		}
		cookies.clear();
		parse(text);
		if (cookies.get("Y") == null || cookies.get("T") == null) {
			throw new YCKException("decrypted cookie lacks Y or T", null);
		}
	}

	/**
	 * @param cookieHeader "name=value" pairs split on ";"
	 */
	private void parse(final String cookieHeader) {
		for (final String pair : cookieHeader.split(";")) {
			final int eq = pair.indexOf('=');
			final String name = Utils.name(pair);
			if (eq > 0 && !cookies.containsKey(name)) {
				cookies.put(name, pair.substring(eq + 1).trim());
			}
		}
	}

	/**
	 * @param name
	 * @return the cookie's value, or null
	 */
	public String getFullCookie(final String name) {
		return cookies.get(name);
	}

	/**
	 * @param name
	 * @param key
	 * @return the value of the part key of the cookie's "key=value&..." value, or null
	 */
	public String getCookiePart(final String name, final String key) {
		final String value = cookies.get(name);
		if (value != null) {
			for (final String part : value.split("&")) {
				if (part.startsWith(key + "=")) {
					return part.substring(key.length() + 1);
				}
			}
		}
		return null;
	}

	/**
	 * @return the Y/T pair of this jar
	 * @throws YCKException if there is no T
	 */
	public YTCookie createTCookie() throws YCKException {
		if (cookies.get("T") == null) {
			throw new YCKException("no T cookie", null);
		}
		return new YTCookie(cookies.get("Y"), cookies.get("T"), getCookiePart("T", "sc"));
	}

	/**
	 * Empties the jar.
	 */
	public void delete() {
		cookies.clear();
	}
}
