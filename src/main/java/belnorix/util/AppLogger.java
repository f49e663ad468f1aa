/*
 * Writes timestamped lines: normal messages to standard output, and errors tagged ERROR to
 * standard error, followed by the Throwable's stack trace when one is given.
 */
package belnorix.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AppLogger {

	protected static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static void log(String msg) {
		System.out.println(now() + " " + msg);
	}

	public static void error(String msg) {
		System.err.println(now() + " ERROR " + msg);
	}

	public static void error(String msg, Throwable t) {
		error(msg);
		if (t != null) {
			t.printStackTrace();
		}
	}
}
