/*
 * Saves an SSH tunnel entry that forwards local port 3314 to MariaDB on 3306. It then checks that
 * a duplicate is rejected, that an unknown host key blocks the tunnel, that a wrong password gives
 * an error, that an edit reopens the tunnel, and that the tunnel task can be stopped. A mysql
 * testConnection through the entry shows whether the tunnel works, and it runs both before and
 * after the host key is known. The entry is deleted at the end.
 */
package itx.dashie;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * SSH tunnels through this machine's sshd (user dashie, password dashie, as .ci/run sets up),
 * forwarding a local port to MariaDB.
 */
public class SshTunnelTest {

	@Test
	public void tunnelToMariadbAsTask() throws Exception {
		TestServer admin = TestServer.admin();
		String[] entry = { "tunnelName", "to mariadb", "sshHost", "localhost", "sshHostPort", "22", "sshUsername", "dashie",
				"remoteIp", "127.0.0.1", "remotePort", "3306", "localPort", "3314" };
		// DatasourceTest.concat puts the action pair before the shared fields; only this first
		// save carries the password.
		JsonNode saved = admin.call("/service/ssh", DatasourceTest.concat(new String[] { "a", "save", "sshPassword", "dashie" }, entry));
		assertTrue(saved.get("success").asBoolean(), saved.toString());
		String id = saved.get("sshTunnelEntryId").asText();
		// A second save of the same fields without an id must be refused.
		JsonNode dup = admin.call("/service/ssh", DatasourceTest.concat(new String[] { "a", "save" }, entry));
		assertTrue(dup.get("errors").toString().contains("in use"), dup.toString());

		// The host key must be known: first it is not, and neither the test nor the tunnel
		// connects; once it is in known_hosts, both do.
		String[] mysql = { "a", "testConnection", "datasourceType", "mysql", "sshTunnelEntryId", id, "host", "127.0.0.1:3314", "dbname", "dashie_test",
				"username", "dashie", "password", "dashie" };
		File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
		// Deleting known_hosts makes the host key unknown, whatever earlier runs left in that
		// file.
		knownHosts.delete();
		JsonNode unknown = admin.call("/service/ssh", DatasourceTest.concat(new String[] { "a", "testTunnel", "id", id }, entry));
		assertTrue(unknown.get("message").asText().contains("reject HostKey"), unknown.toString());
		assertFalse(admin.call("/service/datasource", mysql).get("success").asBoolean());
		knownHosts.getParentFile().mkdirs();
		// ssh-keyscan writes the host keys of localhost into known_hosts, and waitFor ensures the
		// file is complete before the tunnel is tried again.
		new ProcessBuilder("ssh-keyscan", "localhost").redirectOutput(knownHosts).start().waitFor();

		assertTrue(admin.call("/service/ssh", DatasourceTest.concat(new String[] { "a", "testTunnel", "id", id }, entry)).get("success").asBoolean());
		// Without an id the wrong password in the request is used instead of the stored one, and
		// the connection error is reported.
		JsonNode bad = admin.call("/service/ssh", DatasourceTest.concat(new String[] { "a", "testTunnel", "sshPassword", "wrong" }, entry));
		assertTrue(bad.get("message").asText().startsWith("Error connecting"), bad.toString());
		// The tunnel list must show passwordSet true for the entry that was saved with a password.
		assertTrue(admin.call("/service/ssh").toString().contains("\"passwordSet\":true"));

		JsonNode conn = admin.call("/service/datasource", mysql);
		assertTrue(conn.get("success").asBoolean(), conn.toString());
		// An edited entry (a later timestamp) reopens the tunnel on the same local port.
		Thread.sleep(1100);
		admin.call("/service/ssh", DatasourceTest.concat(new String[] { "a", "save", "id", id }, entry));
		conn = admin.call("/service/datasource", mysql);
		assertTrue(conn.get("success").asBoolean(), conn.toString());

		// The open tunnel runs as a task whose text shows local port, remote host and remote port;
		// stopping it must remove it from the list.
		JsonNode task = admin.call("/service/tasks").get("tasks").get(0);
		assertTrue(task.toString().contains("3314:127.0.0.1:3306"), task.toString());
		admin.call("/service/tasks", "a", "stop", "taskNo", task.get("taskNo").asText());
		assertFalse(admin.call("/service/tasks").toString().contains("3314"));
		assertTrue(admin.call("/service/ssh", "a", "delete", "id", id).get("success").asBoolean());
	}
}
