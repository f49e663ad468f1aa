package itx.dashie;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import itx.dashie.container.DashieObjectContainer;

/**
 * Starts Dashie once per test run, as StartApp does, in a fresh home dir (user.home is set by
 * surefire), and calls its URLs with a client that keeps the jtbauth cookie.
 */
public class TestServer {

	public static final int PORT = 49401;
	private static boolean started = false;
	/** The running program, as StartApp.main makes it (desktop mode, -no-gui). */
	static StartApp app;

	public static synchronized DashieObjectContainer start() throws Exception {
		if (!started) {
			File home = new File(System.getProperty("user.home"));
			if (home.exists()) {
				Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
			new File(home, "dashie").mkdirs();
			Files.writeString(new File(home, "dashie/settings.ini").toPath(), "[main]\nserverPort=" + PORT + "\nlocalOnly=1\ndesktopMode=1\n"
					+ "[urls]\nlicenseServer=http://127.0.0.1:49402/license/check\nmoneybirdApi=http://127.0.0.1:49403/api/v2/\nexactOnlineApi=http://127.0.0.1:49404\n");
			app = new StartApp();
			app.startServer();
			System.setProperty("desktopMode", "true");
			started = true;
		}
		return DashieObjectContainer.getInstance();
	}

	private static final Set<String> stubs = new HashSet<>();

	/**
	 * Starts a stand-in from stubs/ once per test run (python3 stubs/script args...) and waits
	 * until it listens: licence_server.py on 49402, moneybird.py on 49403, exactonline.py on 49404.
	 */
	public static synchronized void stub(String... scriptAndArgs) throws Exception {
		if (stubs.add(scriptAndArgs[0])) {
			List<String> cmd = new ArrayList<>(List.of("python3", "stubs/" + scriptAndArgs[0]));
			cmd.addAll(List.of(scriptAndArgs).subList(1, scriptAndArgs.length));
			Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
		}
	}

	public final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/** A client logged in as the seeded admin. */
	public static TestServer admin() throws Exception {
		start();
		TestServer t = new TestServer();
		t.call("/service/auth", "a", "auth", "username", "admin", "password", "admin123");
		return t;
	}

	public HttpResponse<String> post(String path, String... params) throws Exception {
		StringJoiner body = new StringJoiner("&");
		for (int i = 0; i < params.length; i += 2) {
			body.add(params[i] + "=" + URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		return client.send(r, HttpResponse.BodyHandlers.ofString());
	}

	/** Posts a JSON body, as the page does for nested forms. */
	public JsonNode json(String path, String body) throws Exception {
		HttpRequest r = HttpRequest.newBuilder(URI.create("http://localhost:" + PORT + path))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return new ObjectMapper().readTree(client.send(r, HttpResponse.BodyHandlers.ofString()).body());
	}

	public JsonNode call(String path, String... params) throws Exception {
		return new ObjectMapper().readTree(post(path, params).body());
	}
}
