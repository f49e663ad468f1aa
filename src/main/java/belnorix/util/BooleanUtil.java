/*
 * Reads loosely typed values as booleans; isTrue and isFalse each test a trimmed string against
 * their own spellings, so a value like "maybe" is neither true nor false.
 */
package belnorix.util;

public class BooleanUtil {
	
	public static Boolean isTrue(Object o) {
		if (o==null)
			return false;
		if (o instanceof Boolean)
			return (Boolean)o;
		return isTrue(o.toString());
	}

	public static Boolean isTrue(String t) {
		if (t==null)
			return false;
		t = t.trim();
		if ("1".equals(t) || "true".equalsIgnoreCase(t)|| "t".equalsIgnoreCase(t) || "y".equalsIgnoreCase(t) || "on".equalsIgnoreCase(t))
			return true;
		return false;
	}

	public static Boolean isFalse(String t) {
		// Null counts as false here, just as isTrue reports false for null.
		if (t==null)
			return true;
		t = t.trim();
		if ("0".equals(t) || "false".equalsIgnoreCase(t)|| "f".equalsIgnoreCase(t) || "n".equalsIgnoreCase(t) )
			return true;
		return false;
	}
}
