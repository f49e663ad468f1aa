/*
 * Chooses a MIME type from the text after the last dot of a file name, ignoring case; an unknown
 * or missing extension gives application/octet-stream.
 */
package belnorix.util;

public class WebUtil {

	public static String contentTypeByFilename(String filename) {
		String f = filename.toLowerCase();
		// "archive.tar.gz" gives "gz", and a name without a dot gives an empty extension.
		String ext = f.lastIndexOf('.') == -1 ? "" : f.substring(f.lastIndexOf('.') + 1);
		switch (ext) {
		case "html": case "htm": return "text/html";
		case "css": return "text/css";
		case "js": return "application/javascript";
		case "json": return "application/json";
		case "png": return "image/png";
		case "jpg": case "jpeg": return "image/jpeg";
		case "gif": return "image/gif";
		case "svg": return "image/svg+xml";
		case "ico": return "image/x-icon";
		case "txt": return "text/plain";
		case "csv": return "text/csv";
		case "pdf": return "application/pdf";
		case "woff": return "font/woff";
		case "woff2": return "font/woff2";
		default: return "application/octet-stream";
		}
	}
}
