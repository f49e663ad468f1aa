/*
 * Formats and parses date text with SimpleDateFormat patterns in the JVM's default zone, except
 * date2utc and zoned ISO input, which use UTC or the given offset. The is-checks pair a pattern
 * match with a full parse, and string2datetime falls back to string2date for bare dates.
 */
package belnorix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtil {

	public static Integer unixTimestamp() {
		return Integer.valueOf((int) (System.currentTimeMillis() / 1000L));
	}

	public static String date2ymd(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	public static String datetime2string(Date d) {
		return d == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	public static String date2utc(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	public static boolean isDate(String s) {
		// The pattern checks the shape, and the strict parse rejects impossible values such as
		// month 13.
		return s != null && s.matches("\\d{4}-\\d{2}-\\d{2}") && string2date(s) != null;
	}

	public static boolean isDateTime(String s) {
		return s != null && s.matches("\\d{4}-\\d{2}-\\d{2}[T ]\\d{2}:\\d{2}(:\\d{2})?(\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?") && string2datetime(s) != null;
	}

	/**
	 * Parses yyyy-MM-dd (anything after the date is ignored); null when it does not parse.
	 */
	public static Date string2date(String s) {
		if (s == null || s.length() < 10) {
			return null;
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient parsing makes day 32 fail instead of rolling into the next month.
		f.setLenient(false);
		try {
			return f.parse(s.substring(0, 10));
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm[:ss]", ISO 8601 with T and an optional zone, or a plain date;
	 * null when it does not parse.
	 */
	public static Date string2datetime(String s) {
		if (s == null) {
			return null;
		}
		s = s.trim();
		try {
			// Text with a T and a trailing Z or offset goes to OffsetDateTime; the replace turns
			// "+0200" into "+02:00", the form that parser needs.
			if (s.matches(".*T.*(Z|[+-]\\d{2}:?\\d{2})$")) {
				return Date.from(java.time.OffsetDateTime.parse(s.replaceAll("([+-]\\d{2})(\\d{2})$", "$1:$2")).toInstant());
			}
			String t = s.replace('T', ' ');
			// Length 16 means no seconds, so "yyyy-MM-dd HH:mm" gets ":00" appended.
			if (t.length() == 16) {
				t = t + ":00";
			}
			if (t.length() >= 19) {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				f.setLenient(false);
				// Only the first 19 characters are parsed, so fractional seconds and trailing text
				// are dropped.
				return f.parse(t.substring(0, 19));
			}
		} catch (Exception e) {
			// Any parse failure, a bad offset included, gives null without trying the plain-date
			// form.
			return null;
		}
		// Shorter text, such as a bare yyyy-MM-dd, is parsed as a date here.
		return string2date(s);
	}

	/**
	 * Text such as "1h 2m 3s" for a duration in milliseconds.
	 */
	public static String duration2text(long ms) {
		// 3723000 ms is 3723 s, giving 1h, 2m, 3s as "1h 2m 3s"; 59999 ms gives "59s" because
		// partial seconds are cut off.
		long secs = ms / 1000;
		long h = secs / 3600;
		long m = (secs % 3600) / 60;
		long s = secs % 60;
		if (h > 0) {
			return h + "h " + m + "m " + s + "s";
		}
		if (m > 0) {
			return m + "m " + s + "s";
		}
		return s + "s";
	}
}
