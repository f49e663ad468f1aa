/*
 * Runs query dataloaders end to end through the services and polls the web console to follow their
 * tasks. One test copies a filtered MariaDB select into a PostgreSQL table twice, checking the
 * truncate strategy leaves just the two matching rows. The other slows each insert with a trigger,
 * stops the task midway, checks a partial count, then runs it again to a full load. The helpers
 * poll with a fixed sleep and a bounded number of tries, so a task that never ends shows up as a
 * failed assertion rather than a hang.
 */
package itx.dashie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A query dataloader copies a MariaDB select into a PostgreSQL table, run as a task, and a stop
 * ends a running load.
 */
public class DataloaderTest {

	/**
	 * Polls the console up to 100 times, 200 ms apart (about 20 s), and returns the last reply
	 * whether or not the task list has emptied; callers assert on it.
	 */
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

	/**
	 * Scans every console message on each poll for one with the given code whose text contains the
	 * given words; after 100 polls 200 ms apart the test fails.
	 */
	static void waitForMessage(TestServer admin, String code, String text) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (JsonNode m : admin.call("/service/webconsole").get("messages")) {
				if (m.get("code").asText().equals(code) && m.get("message").asText().contains(text)) {
					return;
				}
			}
			Thread.sleep(200);
		}
		fail("no message " + text + " on " + code);
	}

	/**
	 * Counts rows through the SQL browser; the alias n names the count column so it can be read
	 * back.
	 */
	static int count(TestServer admin, String ds, String table) throws Exception {
		return admin.call("/service/sqlDataBrowser", "datasourceId", ds, "sql", "select count(*) n from " + table).get("records").get(0).get("n").asInt();
	}

	@Test
	public void queryDataloaderCopiesRows() throws Exception {
		TestServer admin = TestServer.admin();
		String src = String.valueOf(DatasourceTest.save(admin, "mysql", "loader source"));
		String dst = String.valueOf(DatasourceTest.save(admin, "postgresql", "loader destination"));
		DatasourceTest.sql(admin, src, "drop table if exists loader_src",
				"create table loader_src (id int, name varchar(20), amount double)", "insert into loader_src values (1, 'one', 1.5), (2, 'two', 2.5), (3, 'three', 3.5)");
		DatasourceTest.sql(admin, dst, "drop table if exists loader_dst");

		// The select renames name to label and keeps only ids above 1, so the destination should
		// get ids 2 and 3 with a label column.
		JsonNode saved = admin.json("/service/dataloaderEdit", "{\"a\":\"save\",\"type\":\"query\",\"description\":\"copy\",\"active\":\"1\","
				+ "\"datasourceId\":\"" + src + "\",\"datadestinationId\":\"" + dst + "\",\"props\":{\"query\":\"select id, name as label, amount from loader_src where id > 1\","
				+ "\"target_table\":\"loader_dst\",\"ql_strategy\":\"truncate\"}}");
		assertTrue(saved.get("success").asBoolean(), saved.toString());
		String id = saved.get("dataloaderId").asText();
		assertTrue(admin.call("/service/dataloaderList").toString().contains("copy"));

		// Runs the load twice; with the truncate strategy the second run replaces the first run's
		// rows rather than adding to them, which the count of 2 below checks.
		for (int run = 0; run < 2; run++) {
			assertTrue(admin.call("/service/dataloaderEdit", "a", "startTask", "dataloaderId", id).get("success").asBoolean());
			JsonNode console = waitForTasks(admin);
			// An empty task list means the load has finished.
			assertEquals(0, console.get("tasks").size(), console.toString());
		}
		JsonNode rows = admin.call("/service/sqlDataBrowser", "datasourceId", dst, "sql", "select label, amount from loader_dst order by id");
		assertEquals(2, rows.get("records").size(), rows.toString());
		assertEquals("three", rows.get("records").get(1).get("label").asText());
		assertEquals(3.5, rows.get("records").get(1).get("amount").asDouble());
	}

	@Test
	public void stopEndsARunningLoader() throws Exception {
		TestServer admin = TestServer.admin();
		// Source and destination are the same datasource here, and stop_src is filled with eight
		// rows from MariaDB's sequence table seq_1_to_8.
		String ds = String.valueOf(DatasourceTest.save(admin, "mysql", "stop source"));
		// Each insert into stop_dst sleeps 0.3 s, so the load of eight rows can be stopped midway.
		DatasourceTest.sql(admin, ds, "drop table if exists stop_src", "drop table if exists stop_dst", "create table stop_src (id int, name varchar(20))",
				"insert into stop_src select seq, concat('row ', seq) from seq_1_to_8", "create table stop_dst (id int, name varchar(20))",
				"create trigger stop_dst_slow before insert on stop_dst for each row set new.id = new.id + sleep(0.3)");
		String id = admin.json("/service/dataloaderEdit", "{\"a\":\"save\",\"type\":\"query\",\"description\":\"slow copy\",\"active\":\"1\","
				+ "\"datasourceId\":\"" + ds + "\",\"datadestinationId\":\"" + ds + "\",\"props\":{\"query\":\"select id, name from stop_src\","
				+ "\"target_table\":\"stop_dst\",\"ql_strategy\":\"truncate\"}}").get("dataloaderId").asText();

		admin.call("/service/dataloaderEdit", "a", "startTask", "dataloaderId", id);
		// Waits until at least one row has landed, so the stop hits a load already under way;
		// gives up after 100 tries 100 ms apart.
		for (int i = 0; i < 100 && count(admin, ds, "stop_dst") == 0; i++) {
			Thread.sleep(100);
		}
		String taskNo = null;
		// The running task is found by its uid, dataloader- followed by the loader id, to get the
		// taskNo the stop action takes.
		for (JsonNode t : admin.call("/service/tasks").get("tasks")) {
			if (("dataloader-" + id).equals(t.get("taskUid").asText())) {
				taskNo = t.get("taskNo").asText();
			}
		}
		assertTrue(admin.call("/service/tasks", "a", "stop", "taskNo", taskNo).get("success").asBoolean());
		// Console messages for a task carry the code task- plus its number; Stopping.. then
		// Finished... mark the stop taking effect and the task ending.
		waitForMessage(admin, "task-" + taskNo, "Stopping..");
		waitForMessage(admin, "task-" + taskNo, "Finished...");
		int stopped = count(admin, ds, "stop_dst");
		// At least one row arrived before the stop and fewer than all eight after it.
		assertTrue(stopped >= 1 && stopped < 8, "rows after the stop: " + stopped);

		// A fresh run truncates the table and loads all eight rows.
		assertTrue(admin.call("/service/dataloaderEdit", "a", "startTask", "dataloaderId", id).get("success").asBoolean());
		waitForTasks(admin);
		assertEquals(8, count(admin, ds, "stop_dst"));
	}
}
