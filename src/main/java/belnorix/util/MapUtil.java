/*
 * Static helpers over java.util maps in which a null source map is skipped and a key mapped to
 * null counts as missing.
 */
package belnorix.util;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {

	/**
	 * Copies every entry of src into dst, replacing existing keys.
	 */
	public static <K, V> void merge(Map<? extends K, ? extends V> src, Map<K, V> dst) {
		if (src != null) {
			dst.putAll(src);
		}
	}

	public static Map<String, Object> createStringObjectMap(String key, Object value) {
		Map<String, Object> m = new HashMap<>();
		m.put(key, value);
		return m;
	}

	public static boolean hasProperty(Map<String, ?> m, String key) {
		return m != null && m.get(key) != null;
	}
}
