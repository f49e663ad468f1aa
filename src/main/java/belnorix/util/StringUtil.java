/*
 * Static text helpers that handle null leniently where noted: isEmpty treats whitespace as empty,
 * the escapers return "" for null, and splitUnique returns an empty list. md5 reuses
 * CryptUtil.hex, so its output is lower-case hex.
 */
package belnorix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StringUtil {

	public static boolean isEmpty(String s) {
		// Whitespace-only text such as "  " counts as empty.
		return s == null || s.trim().length() == 0;
	}

	public static String join(String separator, Collection<?> items) {
		List<String> parts = new ArrayList<>();
		for (Object o : items) {
			// String.valueOf turns null items into "null".
			parts.add(String.valueOf(o));
		}
		return String.join(separator, parts);
	}

	/**
	 * Splits on the separator, trims each part and keeps the first of each distinct non-empty
	 * value; null gives an empty list.
	 */
	public static List<String> splitUnique(String separator, String text) {
		List<String> l = new ArrayList<>();
		if (text == null) {
			return l;
		}
		// Pattern.quote makes the separator literal, so "." or "|" split as themselves rather than
		// as regex.
		for (String s : text.split(java.util.regex.Pattern.quote(separator))) {
			s = s.trim();
			// With separator ",", the text " a, b,,a " gives [a, b].
			if (s.length() > 0 && !l.contains(s)) {
				l.add(s);
			}
		}
		return l;
	}

	public static String md5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return CryptUtil.hex(md.digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String inputStream2String(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Reads to the end of the stream but does not close it; the caller keeps ownership.
		is.transferTo(bos);
		return bos.toString(StandardCharsets.UTF_8);
	}

	public static String escapeHtml(String s) {
		if (s == null) {
			return "";
		}
		// & is replaced first so the & of the later entities is not escaped again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static String escapeAttr(String s) {
		// Quotes are replaced after escapeHtml, so the & of their entities stays single.
		return escapeHtml(s).replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Escapes text for use inside a quoted JavaScript/JSON string literal (single or double).
	 */
	public static String escapeJson(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == '<') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
