/*
 * Starts the desktop browser window against the running test server and checks through JavaFX that
 * its page signs in and that hiding the window stops the server, which is then restarted for later
 * tests. A second test launches StartApp with -h in a separate JVM on a temporary home directory.
 * JavaFX work is posted with Platform.runLater and its results handed back through
 * CompletableFutures.
 */
package itx.dashie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import itx.dashie.gui.browser.BrowserStage;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Window;

/**
 * Desktop mode: the JavaFX window (under Xvfb) shows Dashie signed in as the local admin, and
 * hiding it stops the server. Also -h.
 */
public class DesktopTest {

	/** The window's engine once its page has loaded, or null. */
	static WebEngine loadedEngine() throws Exception {
		CompletableFuture<WebEngine> f = new CompletableFuture<>();
		// runLater throws IllegalStateException while the toolkit is not started, which the catch
		// below reads as no window yet.
		try {
			Platform.runLater(() -> {
				for (Window w : Window.getWindows()) {
					if (w instanceof BrowserStage s && w.isShowing()) {
						// Expects the window's scene to have a BorderPane root with the WebView in
						// its centre.
						WebEngine e = ((WebView) ((BorderPane) s.getScene().getRoot()).getCenter()).getEngine();
						f.complete(e.getLoadWorker().getState() == Worker.State.SUCCEEDED ? e : null);
						return;
					}
				}
				// No showing BrowserStage also yields null, so the caller keeps polling.
				f.complete(null);
			});
		} catch (IllegalStateException toolkitNotStarted) {
			return null;
		}
		return f.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void windowShowsDashieAndHidingStopsTheServer() throws Exception {
		TestServer.start();
		// startBrowser runs on its own thread so the test can poll while the window opens.
		new Thread(TestServer.app::startBrowser).start();
		WebEngine engine = null;
		// Up to 150 polls 200 ms apart, about 30 s, for a window whose page has finished loading.
		for (int i = 0; i < 150 && engine == null; i++) {
			Thread.sleep(200);
			engine = loadedEngine();
		}
		assertTrue(engine != null, "window with a loaded page");
		WebEngine e = engine;
		String status = "";
		for (int i = 0; i < 50 && !status.equals("Logged in"); i++) {
			Thread.sleep(100);
			CompletableFuture<String> s = new CompletableFuture<>();
			// The page's status element is read by script on the JavaFX thread, polled up to 50
			// times until it reads Logged in.
			Platform.runLater(() -> s.complete(String.valueOf(e.executeScript("document.getElementById('status').textContent"))));
			status = s.get();
		}
		assertEquals("Logged in", status);
		CompletableFuture<String> location = new CompletableFuture<>();
		Platform.runLater(() -> {
			// The location is captured in the same JavaFX task just before the window is hidden.
			location.complete(e.getLocation());
			((Window) Window.getWindows().get(0)).hide();
		});
		// The window loaded the server's root with a jtbauth query parameter.
		assertTrue(location.get().startsWith("http://localhost:" + TestServer.PORT + "/?jtbauth="), location.get());
		for (int i = 0; i < 50 && !TestServer.app.server.isStopped(); i++) {
			Thread.sleep(100);
		}
		assertTrue(TestServer.app.server.isStopped());
		TestServer.app.server.start(); // for the other tests in this run
	}

	@Test
	public void helpExitsBeforeTheContainer() throws Exception {
		File home = Files.createTempDirectory("dashie-help").toFile();
		// A temporary home keeps the child JVM apart from the test's data; merging stderr into
		// stdout lets the whole output be read from one stream.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, StartApp.class.getName(), "-h")
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor());
		assertTrue(out.startsWith("Dashie command line arguments"), out);
		// No dashie directory in that home shows -h exits before any data directory is made.
		assertFalse(new File(home, "dashie").exists(), "no data dir made");
	}
}
