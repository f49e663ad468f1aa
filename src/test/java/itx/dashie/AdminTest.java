/*
 * Drives the admin services over HTTP through TestServer sessions and checks their replies and
 * side effects. Each test starts from an admin session from TestServer.admin and opens further
 * sessions with new TestServer for other users or for sign-in attempts. A few steps read the
 * database or the data directory directly through the started server to check what was stored.
 * Some counts are checked as lower bounds rather than exact values.
 */
package itx.dashie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import belnorix.db.common.SqlConnection;

/**
 * The admin menu's controllers: users, web sessions, app settings, admin contexts, menus, and the
 * page's helpers (lang, uploads, native actions).
 */
public class AdminTest {

	/**
	 * Signs in on the given session and returns the reply's success flag; path yields a missing
	 * node instead of null, so a reply without success reads as false.
	 */
	static boolean login(TestServer t, String username, String password) throws Exception {
		return t.call("/service/auth", "a", "auth", "username", username, "password", password).path("success").asBoolean();
	}

	@Test
	public void usersAndPermissions() throws Exception {
		TestServer admin = TestServer.admin();
		// The name is sent with surrounding spaces; the later duplicate checks on both the trimmed
		// and the padded form show it is stored trimmed.
		JsonNode saved = admin.call("/service/users", "a", "save", "username", " analyst ", "password", "pw1", "userType", "user", "activated", "1",
				"email", "a@example.org");
		assertTrue(saved.path("success").asBoolean(), saved.toString());
		// The saved user comes back with a null password, so the stored hash is not part of the
		// reply.
		assertTrue(saved.get("user").get("password").isNull(), saved.toString());
		String id = saved.get("user").get("userId").asText();
		// Passwords, the seeded admin's too, are stored salted and slow; the stored text itself
		// does not sign in.
		SqlConnection con = TestServer.start().getSqlConnection();
		String stored = con.queryValue("select password from base__user where user_id = ?", String.class, id);
		assertTrue(stored.startsWith("pbkdf2$"), stored);
		assertTrue(con.queryValue("select password from base__user where user_id = 1", String.class).startsWith("pbkdf2$"));
		assertFalse(login(new TestServer(), "analyst", stored));
		assertTrue(admin.call("/service/users").toString().contains("analyst"));
		JsonNode view = admin.call("/service/users", "a", "view", "userId", id).get("user");
		// The view reports that a password is set while the password field itself stays null.
		assertTrue(view.get("passwordSet").asBoolean());
		assertTrue(view.get("password").isNull());

		// A name of only spaces fails the required check, so names are trimmed before validation.
		assertTrue(admin.call("/service/users", "a", "save", "username", " ").get("errors").toString().contains("\"required\""));
		assertTrue(admin.call("/service/users", "a", "save", "username", "analyst").get("errors").toString().contains("username in use"));
		// The padded form collides too, which shows the duplicate check compares trimmed names.
		assertTrue(admin.call("/service/users", "a", "save", "username", " analyst ").get("errors").toString().contains("username in use"));
		assertTrue(admin.call("/service/users", "a", "save", "username", "x", "email", "no-at").get("errors").toString().contains("invalid address"));

		// An edit without a password keeps it; a plain user is refused admin-only actions.
		admin.call("/service/users", "a", "save", "user_id", id, "username", "analyst", "userType", "user", "activated", "1", "email", "b@example.org");
		TestServer analyst = new TestServer();
		assertTrue(login(analyst, "analyst", "pw1"));
		// The license settings action serves as the admin-only probe; a plain user gets this exact
		// message back.
		assertEquals("Only admin allowed", analyst.call("/service/license", "a", "settings").get("message").asText());
		// In desktop mode user 1 keeps its name and type.
		admin.call("/service/users", "a", "save", "user_id", "1", "username", "renamed", "userType", "user", "activated", "1");
		assertTrue(login(new TestServer(), "admin", "admin123"));

		admin.call("/service/users", "a", "delete", "userId", id);
		// After the delete the old credentials no longer sign in.
		assertFalse(login(new TestServer(), "analyst", "pw1"));
		// Deleting again, or saving with the removed id, reports User not found.
		assertEquals("User not found", admin.call("/service/users", "a", "delete", "userId", id).get("message").asText());
		assertEquals("User not found", admin.call("/service/users", "a", "save", "user_id", id, "username", "x").get("message").asText());
	}

	@Test
	public void webSessionsListAndEnd() throws Exception {
		TestServer admin = TestServer.admin();
		// Two separate admin sign-ins give two web sessions, hence the lower bound of 2 on the
		// count.
		TestServer other = TestServer.admin();
		JsonNode found = admin.call("/service/webSessions", "a", "search");
		assertTrue(found.get("rowCount").asInt() >= 2, found.toString());
		// currentWebSessionId names the session making the request, which lets the test end one
		// session from the other.
		int mine = found.get("currentWebSessionId").asInt();
		int theirs = other.call("/service/webSessions", "a", "search").get("currentWebSessionId").asInt();
		assertFalse(mine == theirs);
		// q filters by part of the username; both sessions belong to admin, so the first hit is
		// admin.
		JsonNode admins = admin.call("/service/webSessions", "a", "search", "q", "ad");
		assertTrue(admins.get("rowCount").asInt() >= 2, admins.toString());
		assertEquals("admin", admins.get("websessions").get(0).get("username").asText());
		assertEquals(0, admin.call("/service/webSessions", "a", "search", "q", "zz").get("rowCount").asInt());
		admin.call("/service/webSessions", "a", "delete", "webSessionId", String.valueOf(theirs));
		// Ending the other session makes its next request fail with 401, while the session that
		// ended it keeps working.
		assertEquals(401, other.post("/service/webSessions", "a", "search").statusCode());
		assertEquals(200, admin.post("/service/webSessions", "a", "search").statusCode());
		// Logging off all sessions without one has nothing to end.
		assertTrue(other.call("/service/auth", "a", "logoff", "allsessions", "1").get("success").asBoolean());
	}

	@Test
	public void appSettingsAndAdminContexts() throws Exception {
		TestServer admin = TestServer.admin();
		// graphColor1 is padded and in mixed case; graphColor2 is a colour name rather than a hex
		// code.
		admin.call("/service/appSettings", "a", "save", "companyName", "Stub Trading", "graphColor1", " #12abEF ", "graphColor2", "red");
		JsonNode settings = admin.call("/service/appSettings", "a", "view").get("settings");
		assertEquals("Stub Trading", settings.get("companyName").asText());
		// Colours are trimmed and keep their letter case.
		assertEquals("#12abEF", settings.get("graphColor1").asText());
		// A value that is not a hex code is not stored as given.
		assertFalse(settings.get("graphColor2").asText().equals("red"));

		// A description of only spaces fails as required, so it is trimmed before validation.
		assertTrue(admin.call("/service/adminContext", "a", "save", "description", " ").get("errors").toString().contains("\"required\""));
		String b = admin.call("/service/adminContext", "a", "save", "description", "Books", "active", "1").get("adminContextId").asText();
		String a = admin.call("/service/adminContext", "a", "save", "description", "Accounts", "active", "1").get("adminContextId").asText();
		// updateSort takes ids comma-separated in the wanted order; Accounts was created after
		// Books and is moved before it.
		admin.call("/service/adminContext", "a", "updateSort", "ids", a + "," + b);
		String contexts = admin.call("/service/adminContext").get("adminContexts").toString();
		// Order is checked by where each name first appears in the serialised list.
		assertTrue(contexts.indexOf("Accounts") < contexts.indexOf("Books"), contexts);
		// Delete takes the key id here, unlike the user service's userId.
		admin.call("/service/adminContext", "a", "delete", "id", a);
		assertFalse(admin.call("/service/adminContext").toString().contains("Accounts"));
	}

	@Test
	public void menusLinkToDashboardPages() throws Exception {
		TestServer admin = TestServer.admin();
		// The page is saved with slug stock, so it appears among the links the menu editor offers.
		admin.call("/service/pageBuilder", "a", "save", "formdata", "{\"title\":\"Stock\",\"slug\":\"stock\",\"active\":\"1\"}");
		assertTrue(admin.call("/service/menuEditor", "a", "listLinks").get("links").toString().contains("Stock"));
		// Saves one top-level menu with no link whose single child links to the page's dashboard
		// URL.
		admin.call("/service/menuEditor", "a", "save", "menudata", "{\"menus\":[{\"menuName\":\"Reports\",\"linkType\":\"none\",\"active\":\"1\","
				+ "\"children\":[{\"menuName\":\"Stock\",\"linkType\":\"url\",\"url\":\"/dashboard/stock\",\"active\":\"1\"}]}]}");
		JsonNode top = admin.call("/service/menuEditor", "a", "load").get("menuitems").get(0);
		String url = top.get("children").get(0).get("url").asText();
		// Following the stored URL serves the page, whose title appears in the returned HTML.
		assertTrue(admin.post(url).body().contains("<title>Stock</title>"));

		// Resaving the top menu by its menuId without children removes the child, leaving one menu
		// with an empty children list.
		admin.call("/service/menuEditor", "a", "save", "menudata",
				"{\"menus\":[{\"menuId\":\"" + top.get("menuId").asText() + "\",\"menuName\":\"Reports\",\"linkType\":\"none\",\"active\":\"1\"}]}");
		JsonNode menus = admin.call("/service/menuEditor", "a", "load").get("menuitems");
		assertEquals(1, menus.size());
		assertEquals(0, menus.get(0).get("children").size(), menus.toString());
	}

	@Test
	public void langUploadsAndNativeActions() throws Exception {
		TestServer admin = TestServer.admin();
		// The language service returns the translation table as JSON text; one known key and value
		// are checked.
		assertTrue(admin.post("/service/lang").body().contains("\"widgetGroup.chart\":\"Charts\""));

		// Uploads are served from the uploads folder under the app's data directory.
		File uploads = new File(TestServer.start().getAppConfig().getDataDir(), "uploads");
		uploads.mkdirs();
		Files.writeString(new File(uploads, "note.txt").toPath(), "uploaded");
		assertEquals("uploaded", admin.post("/uploads/note.txt").body());
		// An encoded parent-directory step in the upload path is answered with status 500 rather
		// than with the file outside the folder.
		assertEquals(500, admin.post("/uploads/..%2Fsettings.ini").statusCode());

		// Without the embedded browser's user agent, nativeActions refuses the request before
		// looking at the url.
		assertEquals("Non-embedded request", admin.call("/service/nativeActions", "a", "openUrl", "url", "http://localhost/").get("message").asText());
		// With a user agent naming JavaFX the request counts as embedded, so the url itself is
		// checked and a file URL is refused.
		HttpResponse<String> r = admin.client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + TestServer.PORT + "/service/nativeActions?a=openUrl&url=file:/etc/passwd"))
				.header("User-Agent", "Mozilla/5.0 JavaFX/21").build(), HttpResponse.BodyHandlers.ofString());
		assertTrue(r.body().contains("Invalid url"), r.body());
	}
}
