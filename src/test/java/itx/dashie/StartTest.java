/*
 * Checks the server that TestServer starts once. The front page and the static index must render,
 * and service calls without a session get 401 until a login succeeds. Each listed controller must
 * answer with its expected key, and the language script must be served. A last test starts a
 * second server in its own process, with ISO-8859-1 as default encoding on port 49405, and checks
 * that a page title with an accented letter survives saving and rendering.
 */
package itx.dashie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class StartTest {

	/**
	 * Starting the server before any test lets the requests from plain new TestServer clients find
	 * it running, since only TestServer.admin starts it by itself.
	 */
	@BeforeAll
	public static void start() throws Exception {
		TestServer.start();
	}

	@Test
	public void frontPageIsRendered() throws Exception {
		HttpResponse<String> r = new TestServer().post("/");
		assertEquals(200, r.statusCode());
		assertTrue(r.body().contains("\"servicePath\":\"/service\""));
		assertTrue(r.body().contains("<title>Dashie4u</title>"));
		assertTrue(new TestServer().post("/static/").body().contains("Master template (mastertemplate1)"));
	}

	@Test
	public void loginGivesSessionAndNoSessionIsRefused() throws Exception {
		TestServer anon = new TestServer();
		HttpResponse<String> r = anon.post("/service/users");
		assertEquals(401, r.statusCode());
		assertTrue(r.body().contains("belnorix.exception.AuthenticationException"));

		// A failed login must not open a session, so the next call is still refused.
		assertFalse(anon.call("/service/auth", "a", "auth", "username", "admin", "password", "wrong").get("success").asBoolean());
		assertEquals(401, anon.post("/service/users").statusCode());

		TestServer admin = TestServer.admin();
		JsonNode users = admin.call("/service/users");
		assertEquals("admin", users.get("objects").get(0).get("username").asText());
		JsonNode sessions = admin.call("/service/webSessions", "a", "search");
		assertTrue(sessions.get("rowCount").asInt() >= 1);
	}

	@Test
	public void everyControllerAnswers() throws Exception {
		TestServer admin = TestServer.admin();
		// Each pair is a service path and a key that its JSON answer must contain; paths that need
		// an action carry it in the query string.
		String[][] calls = { { "/service/adminContext", "adminContexts" }, { "/service/datasource", "datasources" },
				{ "/service/ssh", "tunnels" }, { "/service/tasks", "tasks" }, { "/service/webdata", "webqueries" },
				{ "/service/webconsole", "tasks" }, { "/service/dataloaderList", "dataloaders" },
				{ "/service/pageBuilder", "pages" }, { "/service/appSettings?a=view", "settings" },
				{ "/service/menuEditor?a=load", "menuitems" }, { "/service/scripts?a=view", "scripts" } };
		for (String[] c : calls) {
			JsonNode n = admin.call(c[0]);
			assertTrue(n.has(c[1]), c[0] + " answered " + n);
		}
		assertTrue(admin.post("/service/lang").body().startsWith("function _(t)"));
	}

	@Test
	public void pageTitleKeepsItsLettersOnALatin1Machine() throws Exception {
		Path home = Files.createTempDirectory("dashie-latin1");
		Files.createDirectories(home.resolve("dashie"));
		// A settings file with its own port and desktop mode off keeps this server apart from the
		// one on port 49401.
		Files.writeString(home.resolve("dashie/settings.ini"), "[main]\nserverPort=49405\ndesktopMode=0\n");
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Dfile.encoding=ISO-8859-1",
				"-Djava.awt.headless=true", StartApp.class.getName()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			HttpClient c = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			String base = "http://localhost:49405";
			String form = "a=auth&username=admin&password=admin123";
			// The child needs time to start, so login is retried up to 100 times, 300 ms apart,
			// while the connection fails; the cookie manager keeps the session cookie once login
			// succeeds.
			for (int i = 0; i < 100; i++) {
				try {
					c.send(HttpRequest.newBuilder(URI.create(base + "/service/auth")).header("Content-Type", "application/x-www-form-urlencoded")
							.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
					break;
				} catch (java.io.IOException notYet) {
					Thread.sleep(300);
				}
			}
			// The title holds é, sent URL-encoded as UTF-8, and the rendered title must still hold
			// the same letter even though the child's default encoding is ISO-8859-1.
			form = "a=save&formdata=" + URLEncoder.encode("{\"title\":\"Caf\u00e9\",\"slug\":\"cafe\",\"active\":\"1\"}", StandardCharsets.UTF_8);
			c.send(HttpRequest.newBuilder(URI.create(base + "/service/pageBuilder")).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
			String page = c.send(HttpRequest.newBuilder(URI.create(base + "/dashboard/cafe")).build(), HttpResponse.BodyHandlers.ofString()).body();
			assertTrue(page.contains("<title>Caf\u00e9</title>"), page);
		} finally {
			// The child process is destroyed even when an assertion fails, which frees port 49405.
			p.destroy();
		}
	}
}
