package itx.dashie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A query dataloader copies a MariaDB select into a PostgreSQL table, run as a task.
 */
public class DataloaderTest {

	static JsonNode waitForTasks(TestServer admin) throws Exception {
		JsonNode console = null;
		for (int i = 0; i < 100; i++) {
			console = admin.call("/service/webconsole");
			if (console.get("tasks").size() == 0) {
				return console;
			}
			Thread.sleep(200);
		}
		return console;
	}

	@Test
	public void queryDataloaderCopiesRows() throws Exception {
		TestServer admin = TestServer.admin();
		String src = String.valueOf(DatasourceTest.save(admin, "mysql", "loader source"));
		String dst = String.valueOf(DatasourceTest.save(admin, "postgresql", "loader destination"));
		DatasourceTest.sql(admin, src, "drop table if exists loader_src",
				"create table loader_src (id int, name varchar(20), amount double)", "insert into loader_src values (1, 'one', 1.5), (2, 'two', 2.5), (3, 'three', 3.5)");
		DatasourceTest.sql(admin, dst, "drop table if exists loader_dst");

		JsonNode saved = admin.json("/service/dataloaderEdit", "{\"a\":\"save\",\"type\":\"query\",\"description\":\"copy\",\"active\":\"1\","
				+ "\"datasourceId\":\"" + src + "\",\"datadestinationId\":\"" + dst + "\",\"props\":{\"query\":\"select id, name, amount from loader_src where id > 1\","
				+ "\"target_table\":\"loader_dst\",\"ql_strategy\":\"truncate\"}}");
		assertTrue(saved.get("success").asBoolean(), saved.toString());
		String id = saved.get("dataloaderId").asText();
		assertTrue(admin.call("/service/dataloaderList").toString().contains("copy"));

		for (int run = 0; run < 2; run++) {
			assertTrue(admin.call("/service/dataloaderEdit", "a", "startTask", "dataloaderId", id).get("success").asBoolean());
			JsonNode console = waitForTasks(admin);
			assertEquals(0, console.get("tasks").size(), console.toString());
		}
		JsonNode rows = admin.call("/service/sqlDataBrowser", "datasourceId", dst, "sql", "select name, amount from loader_dst order by id");
		assertEquals(2, rows.get("records").size(), rows.toString());
		assertEquals("three", rows.get("records").get(1).get("name").asText());
		assertEquals(3.5, rows.get("records").get(1).get("amount").asDouble());
	}
}
