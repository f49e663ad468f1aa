/*
 * Keeps values in a static concurrent map by name, each with an expiry time in milliseconds;
 * reading an expired entry removes it and returns null, just as for a missing one.
 */
package belnorix.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Named in-memory caches, each holding one value until removed or expired.
 */
public class CacheUtil {

	protected static class Entry {
		Object value;
		long expires;
	}

	protected static final ConcurrentHashMap<String, Entry> caches = new ConcurrentHashMap<>();

	public static void putCache(String name, Object value, int seconds) {
		Entry e = new Entry();
		e.value = value;
		// 3600 seconds gives now plus 3,600,000 ms; the long literal keeps the product from
		// overflowing int.
		e.expires = System.currentTimeMillis() + seconds * 1000L;
		caches.put(name, e);
	}

	public static Object getCache(String name) {
		Entry e = caches.get(name);
		if (e == null || e.expires < System.currentTimeMillis()) {
			caches.remove(name);
			return null;
		}
		return e.value;
	}

	public static void removeCache(String name) {
		caches.remove(name);
	}
}
