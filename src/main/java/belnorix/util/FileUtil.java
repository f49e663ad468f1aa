package belnorix.util;

public class FileUtil {

	/**
	 * Resolves "." and ".." segments and doubled slashes; ".." never climbs above the root. A
	 * trailing slash is kept, e.g. "/static/" stays "/static/".
	 */
	public static String normalizePath(String path) {
		java.util.Deque<String> parts = new java.util.ArrayDeque<>();
		for (String p : path.replace('\\', '/').split("/")) {
			if (p.isEmpty() || p.equals(".")) {
				continue;
			}
			if (p.equals("..")) {
				parts.pollLast();
			} else {
				parts.addLast(p);
			}
		}
		String normalized = "/" + String.join("/", parts);
		return path.endsWith("/") && !parts.isEmpty() ? normalized + "/" : normalized;
	}
}
