/*
 * Drives the OAuth flow of an exactonline datasource from start to finish. It saves a datasource
 * whose redirect points at the stub on port 49404, replays the hidden form from the server's
 * return page as a browser would, and checks that the stored access token lets ExactRequest read
 * the current user. Setting the stored token time to zero makes the next request refresh the token
 * first, so the saved access token must change. The steps depend on their order because each one
 * reads settings that the step before it stored.
 */
package itx.dashie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import itx.dashie.api.exact.ExactRequest;
import itx.dashie.db.model.Datasource;
import itx.dashie.db.service.DatasourceService;

/**
 * Exact Online against the stand-in in stubs/ (clients: src/test/resources/exactonline.json): the
 * OAuth return stores the tokens, and an expired token is refreshed before a request.
 */
public class ExactOnlineTest {

	@Test
	public void authorizeRequestAndRefresh() throws Exception {
		TestServer.stub("exactonline.py", "49404", "src/test/resources/exactonline.json");
		TestServer admin = TestServer.admin();
		int id = admin.call("/service/datasource", "a", "save", "datasourceType", "exactonline", "description", "eo", "clientId", "eo-client",
				"clientSecret", "eo-secret", "redirectUri", "http://127.0.0.1:49404").get("id").asInt();

		// The page posts its hidden form to the helper's startauth.php, which sends the browser back.
		String page = admin.post("/apireturn/exactonline.do?id=" + id).body();
		// The form's action attribute is the URL the browser posts to; if the page has none, the
		// test fails here and shows the page body.
		Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
		assertTrue(action.find(), page);
		StringJoiner form = new StringJoiner("&");
		// Collects the name and value of each hidden input and URL-encodes each value, so the post
		// carries the fields the page would submit.
		Matcher input = Pattern.compile("name=\"(\\w+)\"\\s+value=\"([^\"]*)\"").matcher(page);
		while (input.find()) {
			form.add(input.group(1) + "=" + URLEncoder.encode(input.group(2), StandardCharsets.UTF_8));
		}
		// Redirects are followed, so back.uri() is the last address reached after the stub sends
		// the browser back through the server.
		HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
		HttpResponse<String> back = browser.send(HttpRequest.newBuilder(URI.create(action.group(1)))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(),
				HttpResponse.BodyHandlers.ofString());
		assertTrue(back.uri().toString().endsWith("/masterdata/datasources/edit/?id=" + id), back.uri().toString());
		// The return url follows the host of each request, not of the first one.
		String other = browser.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.PORT + "/apireturn/exactonline.do?id=" + id)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		assertTrue(other.contains("\"http://127.0.0.1:" + TestServer.PORT + "/apireturn/exactonline.do\""), other);

		DatasourceService service = TestServer.start().getDatasourceService();
		String firstToken = service.readDatasource(id).getSettingValue("accessToken");
		assertEquals("Stub User", new ExactRequest(id).requestMe().getProperty("FullName"));

		Datasource ds = service.readDatasource(id);
		// A token time of 0 makes the stored token look expired, so the requestMe below must
		// refresh it before it calls the API.
		ds.setSetting("tokenTime", 0L);
		service.save(ds);
		assertEquals("42", new ExactRequest(id).requestMe().getProperty("CurrentDivision"));
		assertNotEquals(firstToken, service.readDatasource(id).getSettingValue("accessToken"));
	}
}
