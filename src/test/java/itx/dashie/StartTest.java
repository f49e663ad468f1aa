package itx.dashie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

public class StartTest {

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
}
