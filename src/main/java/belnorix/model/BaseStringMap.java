/*
 * Holds one record's values by key in insertion order and converts them on read, so callers get an
 * Integer, Boolean or Date whatever type the source stored.
 */
package belnorix.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.List;
import java.util.Map;

import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;

/**
 * String-keyed value map in insertion order; the typed getters convert stored values (as read
 * from a database row) to the type asked for.
 */
public class BaseStringMap extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public void setProperty(String key, Object value) {
		put(key, value);
	}

	public String getProperty(String key) {
		Object o = get(key);
		// Any stored value goes through toString, e.g. 5 gives "5".
		return o == null ? null : o.toString();
	}

	public Integer getPropertyInt(String key) {
		Object o = get(key);
		// Numbers are truncated by intValue, e.g. 2.9 gives 2, and booleans become 1 or 0.
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		if (o instanceof Boolean) {
			return ((Boolean) o) ? 1 : 0;
		}
		return o == null ? null : NumberUtil.tryParseInt(o.toString());
	}

	public Boolean getPropertyBool(String key) {
		Object o = get(key);
		if (o == null) {
			return null;
		}
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		if (o instanceof Number) {
			return ((Number) o).intValue() != 0;
		}
		String s = o.toString();
		// Only "1" or "true" in any case count as true; "yes" or "0" give false, never null.
		return "1".equals(s) || "true".equalsIgnoreCase(s);
	}

	public Date getPropertyDateTime(String key) {
		Object o = get(key);
		if (o == null) {
			return null;
		}
		if (o instanceof Date) {
			// A copy is returned, so changing it leaves the stored Date as it was.
			return new Date(((Date) o).getTime());
		}
		if (o instanceof Number) {
			// Numbers are taken as milliseconds since the epoch.
			return new Date(((Number) o).longValue());
		}
		if (o instanceof java.time.LocalDateTime) {
			// Timestamp.valueOf reads the LocalDateTime in the JVM's default time zone.
			return java.sql.Timestamp.valueOf((java.time.LocalDateTime) o);
		}
		return DateUtil.string2datetime(o.toString());
	}

	public boolean hasProperty(String key) {
		return containsKey(key);
	}

	public Set<String> getKeys() {
		return keySet();
	}

	public Map<String, Object> getMap() {
		// Returns this map itself, not a copy, so changes through it change the object.
		return this;
	}
}
