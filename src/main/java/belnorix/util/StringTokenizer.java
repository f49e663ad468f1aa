/*
 * Splits a trimmed string into tokens on runs of whitespace or of a given separator, then gives
 * index-checked access: an out-of-range index returns a default or null instead of throwing.
 */
package belnorix.util;

import java.util.regex.Pattern;

public class StringTokenizer {
	
	protected String[] tokens;
	
	/**
	 * Break the string in tokens
	 */
	public StringTokenizer(String s) {
		s = s.trim();
		if (s.length() == 0) {
			tokens = new String[0];
			return;
		}
		
		tokens = s.split("\\s+");
	}
	
	/**
	 * Break the string in tokens with the given separator
	 */
	public StringTokenizer(String s, String separator) {
		s = s.trim();
		if (s.length() == 0) {
			this.tokens = new String[0];
			return;
		}
		final String q = Pattern.quote(separator);
		// Quoting makes the separator literal and the + merges repeats, so "a,,b" with "," gives a
		// and b; a leading separator still produces an empty first token.
		tokens = s.split(q + "+");
	}
	
	public int tokenCount() {
		return this.tokens.length;
	}
	
	public String getToken(int no) {
		return getToken(no, null);
	}
	
	public String getToken(int no, String defaultVal) {
		if (no < 0 || no >= tokens.length)
			return defaultVal;
		return tokens[no];
	}
	
	public Integer getTokenInt(int no) {
		String t = getToken(no);
		if (t == null)
			return null;
		return NumberUtil.tryParseInt(t);
	}
}
