package belnorix.util;

public class FileUtil {

	/**
	 * Resolves "." and ".." segments and doubled slashes; ".." never climbs above the root.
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
		return "/" + String.join("/", parts);
	}
}
