/*
 * Reads, saves and deletes SSH tunnel entries stored in ds__ssh_tunnel_entry.
 */
package itx.dashie.db.service;

import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.SshTunnelEntry;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import belnorix.exception.JTBException;
import belnorix.exception.ObjectNotFoundException;
import belnorix.service.ServiceBase;
import belnorix.util.DateUtil;

public class SshService extends ServiceBase {

	public List<SshTunnelEntry> readAllTunnels() throws SQLException, JTBException {
		return super.queryToList(SshTunnelEntry.class, "select * from ds__ssh_tunnel_entry");
	} 
	
	public SshTunnelEntry readTunnel(Integer steId) throws SQLException, JTBException {
		SshTunnelEntry ste = super.queryToObject(SshTunnelEntry.class, "select * from ds__ssh_tunnel_entry where ssh_tunnel_entry_id = ?", steId);
		// A missing id raises ObjectNotFoundException instead of returning null.
		if(ste == null) throw new ObjectNotFoundException("SshTunnelEntry object not found");
		
		return ste;
	}

	public void deleteTunnel(Integer steId) throws SQLException, JTBException {
		// Deletion runs in order: the running tunnel is stopped, then datasources that reference
		// it are detached, then the entry row is removed, so no datasource is left pointing at a
		// deleted entry.
		DashieObjectContainer.getInstance().getTaskContainer().stopSshTunnel(steId);
		
		connection.query("update ds__datasource set ssh_tunnel_entry_id  = null where ssh_tunnel_entry_id = ?", steId);
		connection.query("delete from ds__ssh_tunnel_entry where ssh_tunnel_entry_id = ?", steId);
	}

	public void save(SshTunnelEntry ste) throws SQLException, JTBException, IOException {
		// Stamps the save time in unix seconds before the insert or update.
		ste.setTimestamp(DateUtil.unixTimestamp());
		connection.save("ds__ssh_tunnel_entry", "ssh_tunnel_entry_id", ste);
	}

	public List<SshTunnelEntry> readByLocalPort(int localPort) throws SQLException, JTBException {
		// Returns a list, since nothing here prevents several entries from sharing a local port.
		return super.queryToList(SshTunnelEntry.class, "select * from ds__ssh_tunnel_entry where local_port = ?", localPort);
	}

}
