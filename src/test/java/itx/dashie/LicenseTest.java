/*
 * Checks that a refused licence code is stored trimmed along with its refusal message, and that
 * checking another code reports on that code while the stored code stays. It also checks that the
 * license script served to a visitor without a session raises the server's alert, and that a
 * separate console start exits normally with the expiry notice.
 */
package itx.dashie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The licence check against the stand-in licence server, which refuses every code.
 */
public class LicenseTest {

	@Test
	public void everyCodeIsRefused() throws Exception {
		TestServer.stub("licence_server.py", "49402");
		TestServer admin = TestServer.admin();

		// The spaces around the code are sent on purpose, and the settings read back must show the
		// code trimmed.
		JsonNode saved = admin.call("/service/license", "a", "saveSettings", "appLicenseCode", " CODE-1 ");
		assertFalse(saved.get("validLicense").asBoolean(), saved.toString());
		JsonNode settings = admin.call("/service/license", "a", "settings");
		assertEquals("CODE-1", settings.get("appLicenseCode").asText());
		assertEquals("License code CODE-1 is not valid for Dashie", settings.get("licenseMessage").asText());
		JsonNode other = admin.call("/service/license", "a", "checkLicenseCode", "code", "CODE-2");
		assertEquals("CODE-1", other.get("appLicenseCode").asText());
		assertEquals("License code CODE-2 is not valid for Dashie", other.get("licenseMessage").asText());

		String js = new TestServer().post("/service/license").body();
		assertTrue(js.contains("showAlert('License', 'This licence server grants no licences.');"), js);

		// Console mode stops at StartApp.checkLicense, before any dataloader runs.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Duser.home=" + System.getProperty("user.home"),
				"-Djava.awt.headless=true", StartApp.class.getName(), "-start-dataloader").start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		// An exit code of 0 is expected even though the licence is refused.
		assertEquals(0, p.waitFor());
		assertTrue(err.contains("License expired. See www.company.example for more information"), err);
		assertFalse(out.contains("dataloader"), out);
	}
}
