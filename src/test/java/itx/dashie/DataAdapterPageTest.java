/*
 * Builds data adapters over a PostgreSQL table and runs them through the executor and page viewer
 * services, then checks saving and serving a page. The adapter test creates a three-row table,
 * saves one adapter with a greater-than filter bound to the request variable minId and one that
 * also transposes its result, and compares the rows each call returns. The page test saves a front
 * page and follows it through the viewer, the dashboard URL by slug and by number, and its
 * deletion.
 */
package itx.dashie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Data adapters with a filter and a post-processor on PostgreSQL, and the pages that show them.
 */
public class DataAdapterPageTest {

	@Test
	public void adapterFiltersAndProcesses() throws Exception {
		TestServer admin = TestServer.admin();
		String ds = String.valueOf(DatasourceTest.save(admin, "postgresql", "adapter source"));
		DatasourceTest.sql(admin, ds, "drop table if exists adapter_t",
				"create table adapter_t (id int, name varchar(20))", "insert into adapter_t values (1, 'one'), (2, 'two'), (3, 'three')");

		// The filter keeps rows whose id is greater than the request's minId; a request without
		// minId gets every row, as the first executor call shows.
		String filters = "[{\"filterField\":\"id\",\"filterType\":\"gt\",\"filterVar\":\"minId\"}]";
		JsonNode saved = admin.call("/service/dataAdapterSettings", "a", "save", "name", "adapter one", "datasourceId", ds,
				"sql", "select id, name from adapter_t order by id", "filters", filters);
		assertTrue(saved.get("success").asBoolean(), saved.toString());
		String id = saved.get("id").asText();

		JsonNode all = admin.json("/service/dataAdapterExecutor", "{\"id\":\"" + id + "\"}");
		assertEquals(3, all.get("records").size(), all.toString());
		JsonNode filtered = admin.json("/service/dataAdapterExecutor", "{\"id\":\"" + id + "\",\"minId\":\"1\"}");
		// minId 1 keeps ids 2 and 3.
		assertEquals(2, filtered.get("records").size(), filtered.toString());
		JsonNode viewed = admin.call("/service/pageViewer", "a", "data", "dataAdapterId", id, "minId", "2");
		// Through the page viewer minId 2 leaves only id 3, named three.
		assertEquals("three", viewed.get("records").get(0).get("name").asText(), viewed.toString());

		JsonNode transposed = admin.call("/service/dataAdapterSettings", "a", "save", "name", "adapter two", "datasourceId", ds,
				"sql", "select id, name from adapter_t order by id", "filters", filters, "postprocessors", "[\"itx.dashie.dataadapter.TransposeProcessor\"]");
		JsonNode t = admin.json("/service/dataAdapterExecutor", "{\"id\":\"" + transposed.get("id").asText() + "\",\"minId\":\"2\"}");
		// minId 2 leaves only id 3; transposing that single row gives one record per field, id
		// then name, each with just row1, so record 1 holds three under row1.
		assertEquals(2, t.get("records").size(), t.toString());
		assertEquals("three", t.get("records").get(1).get("row1").asText(), t.toString());
		// The executor also finds an adapter by name, giving the same records as by id.
		JsonNode byName = admin.json("/service/dataAdapterExecutor", "{\"name\":\"adapter two\",\"minId\":\"2\"}");
		assertEquals(t.get("records"), byName.get("records"));
		assertTrue(admin.call("/service/dataAdapterSettings", "a", "view", "id", id).toString().contains("TransposeProcessor"));
	}

	@Test
	public void savedPageIsFrontPageAndRendered() throws Exception {
		TestServer admin = TestServer.admin();
		JsonNode saved = admin.call("/service/pageBuilder", "a", "save", "formdata",
				"{\"title\":\"Sales\",\"slug\":\"sales\",\"active\":\"1\",\"frontPage\":\"1\",\"metaDescription\":\"Sales page\"}");
		assertTrue(saved.get("success").asBoolean(), saved.toString());
		// frontPage 1 makes this page the one the frontpage action returns.
		JsonNode front = admin.call("/service/pageViewer", "a", "frontpage");
		assertTrue(front.toString().contains("Sales"), front.toString());
		JsonNode page = admin.call("/service/pageViewer", "a", "page", "slug", "sales");
		assertTrue(page.toString().contains("Sales"), page.toString());
		assertTrue(admin.post("/dashboard/sales").body().contains("<title>Sales</title>"));

		// A deleted page is served neither by slug nor by number.
		String pageNo = saved.get("pageNo").asText();
		// The pageNo from the save reply serves the page as well as the slug does.
		assertTrue(admin.post("/dashboard/" + pageNo).body().contains("<title>Sales</title>"));
		admin.call("/service/pageBuilder", "a", "delete", "pageNo", pageNo);
		assertFalse(admin.post("/dashboard/" + pageNo).body().contains("<title>Sales</title>"));
		assertFalse(admin.post("/dashboard/sales").body().contains("<title>Sales</title>"));
	}
}
