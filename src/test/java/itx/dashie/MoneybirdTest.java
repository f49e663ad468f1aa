/*
 * Tests the moneybird datasource against the stub on port 49403. A wrong token is rejected by
 * testConnection. A saved token lets the browser service list administrations and endpoints and
 * page through contacts, and a sync post to a non-sync URL is refused. A dataloader with four
 * actions then copies data into a new SQLite destination. The test starts the loader, polls the
 * web console until no task is left, and reads the tables back through the SQL data browser.
 */
package itx.dashie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Moneybird against the stand-in in stubs/ (data: src/test/resources/moneybird.json): the browser
 * and a dataloader copying a listing and synchronizations (one of the same table, one of an
 * empty one) into SQLite.
 */
public class MoneybirdTest {

	@Test
	public void browseAndLoad() throws Exception {
		TestServer.stub("moneybird.py", "49403", "src/test/resources/moneybird.json");
		TestServer admin = TestServer.admin();
		JsonNode bad = admin.call("/service/datasource", "a", "testConnection", "datasourceType", "moneybird", "apiToken", "wrong");
		assertEquals("Error: Token is invalid", bad.get("message").asText(), bad.toString());
		JsonNode saved = admin.call("/service/datasource", "a", "save", "datasourceType", "moneybird", "description", "mb",
				"apiToken", "Authorization: Bearer mb-token");
		String mb = saved.get("id").asText();

		JsonNode adm = admin.call("/service/moneybirdBrowser", "a", "requestAdministrations", "datasourceId", mb);
		assertEquals("Stub Trading", adm.get("administrations").get(0).get("name").asText(), adm.toString());
		assertTrue(adm.get("endpoints").toString().contains("{administration_id}/contacts/synchronization.json"));
		// With per_page=1 and page=2 only the second contact is returned, so the output must hold
		// Beta and not Alpha.
		JsonNode api = admin.call("/service/moneybirdBrowser", "a", "requestApi", "datasourceId", mb, "url", "1001/contacts.json?per_page=1&page=2");
		assertTrue(api.get("output").asText().contains("Beta") && !api.get("output").asText().contains("Alpha"), api.toString());
		JsonNode sync = admin.call("/service/moneybirdBrowser", "a", "requestApiSync", "datasourceId", mb, "url", "1001/contacts.json", "ids", "501");
		assertEquals("Error: Not allowed to post to non-sync url", sync.get("output").asText());

		String dst = String.valueOf(DatasourceTest.save(admin, "sqlite", "mb destination"));
		// This is the shared start of each action object. Every use below closes it with an
		// endpoint, so all four actions load administration 1001 into tables prefixed mbt and
		// truncate them first.
		String action = "{\"active\":\"1\",\"administrationId\":\"1001\",\"tablePrefix\":\"mbt\",\"truncateBeforeLoading\":\"1\",\"endpoint\":";
		JsonNode loader = admin.json("/service/dataloaderEdit", "{\"a\":\"save\",\"type\":\"moneybird\",\"description\":\"mb load\",\"active\":\"1\","
				+ "\"datasourceId\":\"" + mb + "\",\"datadestinationId\":\"" + dst + "\",\"props\":{\"moneybirdActions\":["
				+ action + "\"{administration_id}/contacts.json\"}," + action + "\"{administration_id}/contacts/synchronization.json\"},"
				+ action + "\"{administration_id}/ledger_accounts/synchronization.json\"}," + action + "\"{administration_id}/sales_invoices/synchronization.json\"}]}}");
		assertTrue(loader.get("success").asBoolean(), loader.toString());
		admin.call("/service/dataloaderEdit", "a", "startTask", "dataloaderId", loader.get("dataloaderId").asText());
		// Polls up to 150 times, 200 ms apart (about 30 seconds), until the web console lists no
		// task.
		for (int i = 0; i < 150 && admin.call("/service/webconsole").get("tasks").size() > 0; i++) {
			Thread.sleep(200);
		}
		// The contacts listing and the contacts synchronization both fill mbt__contacts, and two
		// records are expected there.
		JsonNode contacts = admin.call("/service/sqlDataBrowser", "datasourceId", dst, "sql", "select company_name, administration_id from mbt__contacts order by id");
		assertEquals(2, contacts.get("records").size(), contacts.toString());
		assertEquals("1001", contacts.get("records").get(1).get("administration_id").asText());
		// The join keeps only detail rows whose ref_id matches a loaded invoice, and no null may
		// appear anywhere in the result.
		JsonNode details = admin.call("/service/sqlDataBrowser", "datasourceId", dst, "sql",
				"select d.description, d.ref_id from mbt__sales_invoice_details d join mbt__sales_invoices i on d.ref_id = i.id order by d.id");
		assertEquals(2, details.get("records").size(), details.toString());
		assertEquals("701", details.get("records").get(0).get("ref_id").asText());
		assertFalse(details.toString().contains("null"), details.toString());
	}
}
