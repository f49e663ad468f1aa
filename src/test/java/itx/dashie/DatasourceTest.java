/*
 * Exercises the datasource service and the SQL data browser per database type, and offers helpers
 * that other tests reuse to create datasources and run statements. settings builds the request
 * parameters for a type, save appends a description and posts them, and sql sends statements
 * through the browser one by one in order. The tests cover connection tests with right and wrong
 * passwords, a save, browse and delete round trip per type, the sqlite path rule outside desktop
 * mode, and a DbQueryTask run directly.
 */
package itx.dashie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import belnorix.setting.IniParser;
import itx.dashie.db.model.Datasource;
import itx.dashie.task.DbQueryTask;

/**
 * Datasources and the SQL browser against MariaDB, PostgreSQL and SQLite (MariaDB and PostgreSQL
 * as .ci/run starts them: user dashie, password dashie, database dashie_test).
 */
public class DatasourceTest {

	/**
	 * Parameters alternate name and value; sqlite needs only a file under the user's home
	 * directory, while other types get a fixed host, database and user with the given password.
	 */
	public static String[] settings(String type, String password) {
		if ("sqlite".equals(type)) {
			return new String[] { "datasourceType", "sqlite", "path", System.getProperty("user.home") + "/test.db" };
		}
		return new String[] { "datasourceType", type, "host", "localhost", "dbname", "dashie_test", "username", "dashie", "password", password };
	}

	/** Saves a datasource through DatasourceController and returns its id. */
	public static int save(TestServer admin, String type, String description) throws Exception {
		String[] s = settings(type, "dashie");
		// Room for two more entries, the description key and its value, after the settings pairs.
		String[] p = new String[s.length + 2];
		System.arraycopy(s, 0, p, 0, s.length);
		p[s.length] = "description";
		p[s.length + 1] = description;
		JsonNode r = admin.call("/service/datasource", concat(new String[] { "a", "save" }, p));
		assertTrue(r.path("success").asBoolean(), r.toString());
		return r.get("id").asInt();
	}

	/** Runs statements on a datasource through the SQL browser. */
	public static void sql(TestServer admin, String ds, String... statements) throws Exception {
		for (String statement : statements) {
			// The reply is not checked, so a failing statement shows up only through the caller's
			// later assertions.
			admin.call("/service/sqlDataBrowser", "datasourceId", ds, "sql", statement);
		}
	}

	/**
	 * Joins two arrays in order; used to put the action name and value in front of the settings
	 * pairs.
	 */
	static String[] concat(String[] a, String[] b) {
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	public void testConnectionPerType() throws Exception {
		TestServer admin = TestServer.admin();
		for (String type : new String[] { "mysql", "postgresql", "sqlite" }) {
			JsonNode ok = admin.call("/service/datasource", concat(new String[] { "a", "testConnection" }, settings(type, "dashie")));
			assertTrue(ok.get("success").asBoolean(), type + ": " + ok);
		}
		// sqlite is left out of the wrong-password round since its settings carry no password.
		for (String type : new String[] { "mysql", "postgresql" }) {
			JsonNode bad = admin.call("/service/datasource", concat(new String[] { "a", "testConnection" }, settings(type, "wrong")));
			assertFalse(bad.get("success").asBoolean());
			// A failed test must come back with a message explaining it.
			assertFalse(bad.get("message").isNull(), type + ": " + bad);
		}
	}

	@Test
	public void saveListBrowseDelete() throws Exception {
		TestServer admin = TestServer.admin();
		// Each type gets its own datasource, created, browsed and deleted within one pass of the
		// loop.
		for (String type : new String[] { "mysql", "postgresql", "sqlite" }) {
			int id = save(admin, type, "browse " + type);
			String ds = String.valueOf(id);
			sql(admin, ds, "drop table if exists browse_t",
					"create table browse_t (id int, name varchar(20))", "insert into browse_t values (1, 'one'), (2, 'two')");

			JsonNode tables = admin.call("/service/sqlDataBrowser", "a", "tables", "datasourceId", ds);
			assertTrue(tables.get("records").toString().contains("browse_t"), type + ": " + tables);
			JsonNode cols = admin.call("/service/sqlDataBrowser", "a", "columns", "datasourceId", ds, "tableName", "browse_t");
			// browse_t has exactly two columns, id and name.
			assertEquals(2, cols.get("records").size(), type + ": " + cols);
			JsonNode rows = admin.call("/service/sqlDataBrowser", "datasourceId", ds, "sql", "select name from browse_t order by id");
			assertEquals("two", rows.get("records").get(1).get("name").asText(), type + ": " + rows);

			JsonNode view = admin.call("/service/datasource", "a", "view", "id", ds);
			assertTrue(view.toString().contains("browse " + type), view.toString());
			assertTrue(admin.call("/service/datasource", "a", "delete", "id", ds).get("success").asBoolean());
		}
		// Each browse datasource was deleted in the loop, so none is listed.
		assertFalse(admin.call("/service/datasource").toString().contains("browse "));
	}

	@Test
	public void sqliteNeedsAPathOutsideDesktopMode() throws Exception {
		TestServer admin = TestServer.admin();
		IniParser ini = TestServer.start().getAppConfig().getIniParser();
		// desktopMode is switched off only for this call and restored in finally, because the
		// server is shared with other tests; the sqlite save without a path should then fail
		// naming the path field.
		ini.set("main", "desktopMode", 0);
		try {
			JsonNode r = admin.call("/service/datasource", "a", "save", "datasourceType", "sqlite", "description", "no path");
			assertTrue(r.get("error").asBoolean() && r.toString().contains("\"path\""), r.toString());
		} finally {
			ini.set("main", "desktopMode", 1);
		}
	}

	@Test
	public void queryTaskKeepsItsRows() throws Exception {
		TestServer.start();
		// The task is built and run directly, outside any service, on a Datasource holding just a
		// type and a path.
		Datasource d = new Datasource();
		d.setType("sqlite");
		d.setSetting("path", System.getProperty("user.home") + "/test.db");
		DbQueryTask t = new DbQueryTask(d);
		t.setQuery("select 1 as one union select 2");
		t.execute();
		// The union gives two rows, both kept in the result after execute.
		assertEquals(2, t.getResult().size());
	}
}
