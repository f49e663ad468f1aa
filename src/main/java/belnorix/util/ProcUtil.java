package belnorix.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

public class ProcUtil {

	/**
	 * True when started from a terminal, or when no display is available at all.
	 */
	public static boolean hasConsole() {
		return System.console() != null || java.awt.GraphicsEnvironment.isHeadless();
	}

	public static void openUrlInBrowser(String url) throws IOException {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Desktop.getDesktop().browse(URI.create(url));
		} else {
			new ProcessBuilder("xdg-open", url).start();
		}
	}
}
