package itx.dashie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

import itx.dashie.scripts.CountingScript;

/**
 * Loader scripts: found by the container's scan, run by ScriptRunner at start and on demand by
 * ScriptsController, their status stored in ds__script_execute_status.
 */
public class ScriptsTest {

	static void waitForRuns(int n) throws InterruptedException {
		// The runner meets BrokenScript first, then waits 5 s before CountingScript.
		for (int i = 0; i < 150 && CountingScript.runs.get() < n; i++) {
			Thread.sleep(100);
		}
		assertEquals(n, CountingScript.runs.get());
	}

	@Test
	public void runnerAndExecuteRunTheScript() throws Exception {
		TestServer admin = TestServer.admin();
		String name = CountingScript.class.getName();
		waitForRuns(1);
		assertTrue(admin.call("/service/scripts", "a", "executeScript", "className", name).get("success").asBoolean());
		waitForRuns(2);
		Thread.sleep(300);
		JsonNode script = null;
		for (JsonNode s : admin.call("/service/scripts", "a", "view").get("scripts")) {
			script = name.equals(s.get("className").asText()) ? s : script;
		}
		assertEquals("OK", script.get("lastStatus").asText(), script.toString());

		assertEquals("Not implemented", admin.post("/service/scriptSettings", "c", name).body());
		assertEquals(500, admin.post("/service/scriptSettings", "c", "no.Such").statusCode());
	}
}
