package belnorix.util;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns an object into a flat map limited to the given field paths, read through getters (or
 * map keys). A path "lines.price" on a list property gives one key per item: lines.0.price,
 * lines.1.price, ...
 */
public class ObjectToMapUtil {

	public static Map<String, Object> convert2map(Object obj, String... fields) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (String f : fields) {
			collect(obj, f, "", map);
		}
		return map;
	}

	protected static void collect(Object obj, String path, String prefix, Map<String, Object> map) {
		if (obj == null) {
			return;
		}
		int p = path.indexOf('.');
		String name = p == -1 ? path : path.substring(0, p);
		Object v = readValue(obj, name);
		if (p == -1) {
			map.put(prefix + name, v);
			return;
		}
		String rest = path.substring(p + 1);
		if (v instanceof Collection) {
			int i = 0;
			for (Object item : (Collection<?>) v) {
				collect(item, rest, prefix + name + "." + i + ".", map);
				i++;
			}
		} else {
			collect(v, rest, prefix + name + ".", map);
		}
	}

	protected static Object readValue(Object obj, String name) {
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).get(name);
		}
		String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				Method m = obj.getClass().getMethod(prefix + cap);
				return m.invoke(obj);
			} catch (NoSuchMethodException e) {
				continue;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
}
