/*
 * Holds a base URL and an ordered list of query parameters that can be parsed from an existing
 * URL, edited and rendered back. Keys may repeat and values may be null; a null value is rendered
 * as a bare key without "=". create splits at the first question mark and decodes each pair, and
 * buildUrl encodes them again as UTF-8.
 */
package belnorix.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class UrlBuilder {

	public static class KeyVal {
		public String key;
		public String value;

		public KeyVal(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}

	protected String baseUrl;
	protected List<KeyVal> params;

	public UrlBuilder(String baseUrl) {
		this.baseUrl = baseUrl;
		this.params = new ArrayList<>();
	}

	public void addParam(String key, String val) {
		this.params.add(new KeyVal(key, val));
	}

	public void setParam(String key, Integer value) {
		setParam(key, value == null ? null: value.toString());
	}
	
	public void setParam(String key, String value) {
		boolean set = false;
		for (KeyVal kv: params) {
			if (kv.key.equals(key)) {
				kv.value = value;
				set = true;
				// DO NOT return, maybe more than one key
			}
		}
		// A pair is appended at the end only when no entry matched, so existing keys keep their
		// positions.
		if (!set)
			addParam(key, value);
	}
	
	public void unsetParam(String key) {
		if (key==null)
			return;
		params.removeIf(kv -> key.equals(kv.key));
	}

	public String buildUrl() throws UnsupportedEncodingException {

		final StringBuilder buf = new StringBuilder();
		buf.append(baseUrl);

		for (int x = 0; x < params.size(); x++) {

			// The first parameter opens the query with "?" and every later one is joined with "&".
			if (x == 0)
				buf.append("?");
			else
				buf.append("&");

			buf.append(URLEncoder.encode(params.get(x).key, "UTF-8"));

			if (params.get(x).value != null) {
				buf.append("=");
				buf.append(URLEncoder.encode(params.get(x).value, "UTF-8"));
			}
		}

		return buf.toString();
	}

	/**
	 * Creates a builder for a string with baseurl and query params
	 */
	public static UrlBuilder create(String u) throws UnsupportedEncodingException {
		String url = u;
		if (u.indexOf('?') == -1) {
			// No question mark at all
			return new UrlBuilder(u);
		}

		url = u.substring(0, u.indexOf('?'));
		UrlBuilder b = new UrlBuilder(url);

		final String strparams = u.substring(u.indexOf('?') + 1);

		final String[] pairs = strparams.split("&");
		for (String p : pairs) {
			String key = URLDecoder.decode(p, "UTF-8");
			String value = null;
			// A pair without "=" is decoded as a key with a null value, so "a&b=1" gives a bare a
			// and b=1; a limit of 2 keeps any further "=" inside the value.
			if (p.contains("=")) {
				final String[] toks = p.split("=", 2);
				key = URLDecoder.decode(toks[0], "UTF-8");
				value = URLDecoder.decode(toks[1], "UTF-8");
			}
			b.addParam(key, value);
		}

		return b;
	}

	public static void main(String[] args) {
		try {
			UrlBuilder b = create("https://www.sample.example/?hmz=x&jojo=y");
			b.setParam("hmz", "w");
			System.out.println("Test: "+b.buildUrl());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
