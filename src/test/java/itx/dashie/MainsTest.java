/*
 * Runs two classes that have their own main methods. CleanupStuff runs first inside the running
 * server, after a page is saved twice so that two rows share its page number, and then again in a
 * fresh process with an empty home. itx.dashie.Test runs with its console output captured.
 */
package itx.dashie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import belnorix.db.common.SqlConnection;
import itx.dashie.tools.CleanupStuff;

/**
 * The mains of their own: CleanupStuff against the container, and the scratch itx.dashie.Test.
 */
public class MainsTest {

	@Test
	public void cleanupStuffKeepsTheLatestVersionOfEachPage() throws Exception {
		TestServer admin = TestServer.admin();
		String form = "{\"title\":\"Versions\",\"slug\":\"versions\",\"active\":\"1\"}";
		String pageNo = admin.call("/service/pageBuilder", "a", "save", "formdata", form).get("pageNo").asText();
		// Saving again with the same pageNo adds a second row for that page, so the count below
		// must be 2.
		admin.call("/service/pageBuilder", "a", "save", "pageNo", pageNo, "formdata", form.replace("Versions", "Versions 2"));
		SqlConnection con = TestServer.start().getSqlConnection();
		String count = "select count(*) from ds__page where page_no = ?";
		assertEquals(2, con.queryValue(count, Integer.class, pageNo));

		CleanupStuff.main(new String[0]);
		assertEquals(1, con.queryValue(count, Integer.class, pageNo));
		assertTrue(admin.post("/dashboard/versions").body().contains("<title>Versions 2</title>"));

		// On its own, with dev 0 so the script runner starts, it ends after its work.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Duser.home=" + Files.createTempDirectory("dashie-cleanup"),
				CleanupStuff.class.getName()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS), "CleanupStuff ended");
	}

	@Test
	public void scratchTestPrintsTheTextAfterTheMark() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped for a buffer and restored in the finally block, so later output
		// goes to the console even if main throws.
		System.setOut(new PrintStream(buf, true));
		try {
			itx.dashie.Test.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("test: zz blabla", buf.toString().trim());
	}
}
