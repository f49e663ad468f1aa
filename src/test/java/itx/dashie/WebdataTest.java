package itx.dashie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A saved webquery on MariaDB is read back as an HTML table through the connector URL.
 */
public class WebdataTest {

	@Test
	public void webqueryIsServedByConnector() throws Exception {
		TestServer admin = TestServer.admin();
		String ds = String.valueOf(DatasourceTest.save(admin, "mysql", "webdata source"));
		DatasourceTest.sql(admin, ds, "drop table if exists webdata_t",
				"create table webdata_t (id int, name varchar(20))", "insert into webdata_t values (1, 'a<b')");

		JsonNode saved = admin.call("/service/webdata", "a", "save", "datasourceId", ds, "description", "web one",
				"endpointName", "webone", "query", "select id, name from webdata_t");
		assertTrue(saved.get("success").asBoolean(), saved.toString());
		String html = admin.post("/service/webdataConnector", "ep", "webone").body();
		assertTrue(html.contains("<th>name</th>") && html.contains("a&lt;b"), html);
		assertEquals("Endpoint not found", admin.post("/service/webdataConnector", "ep", "none").body());

		// A jtbauth parameter signs in the request that carries it.
		String cookie = new TestServer().post("/service/auth", "a", "auth", "username", "admin", "password", "admin123").headers().firstValue("set-cookie").get();
		String code = cookie.substring("jtbauth=".length(), cookie.indexOf(';'));
		HttpResponse<String> viaUrl = new TestServer().post("/service/webdataConnector", "ep", "webone", "jtbauth", code);
		assertTrue(viaUrl.body().contains("a&lt;b"));
		// A browser is not handed the code from the url as its cookie; only the desktop window is.
		assertTrue(viaUrl.headers().firstValue("set-cookie").isEmpty());
	}
}
