package itx.dashie.db.model;

import java.util.ArrayList;
import java.util.List;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.model.validator.ErrorMessage;
import belnorix.util.NumberUtil;

public class SshTunnelEntry implements BaseStringMapObject {

	protected BaseStringMap bsm = new BaseStringMap();
	public Boolean passwordSet = null;
	

	/**
	 * Creates a ssh tunnel settings entry with a certain id.
	 * Use -1 for a new one.
	 * @param id
	 */
	public SshTunnelEntry(Integer id) {
		setId(id);
	}
	public SshTunnelEntry() {
	}
	/**
	 * Adopts the given map as is, without the normalization the setters apply.
	 */
	public SshTunnelEntry(BaseStringMap bsm) {
		this.bsm = bsm;
	}

	public boolean isNew() {
		Integer id = bsm.getPropertyInt("ssh_tunnel_entry_id");
		// Both a missing id and the -1 placeholder from the id constructor count as a
		// not-yet-saved entry.
		if (id==null || id==-1) {
			return true;
		}
		return false;
	}
	
	public Integer getId() {
		return bsm.getPropertyInt("ssh_tunnel_entry_id");
	}

	public void setId(Integer id) {
		bsm.setProperty("ssh_tunnel_entry_id", id);
	}

	
	public String getTunnelName() {
		return bsm.getProperty("tunnel_name");
	}

	public void setTunnelName(String tunnelName) {
		// Null becomes an empty string before trimming, so the stored name is never null once this
		// setter has run.
		if (tunnelName==null) tunnelName="";
		tunnelName = tunnelName.trim();
		bsm.setProperty("tunnel_name", tunnelName);
	}

	
	public String getSshHost() {
		return bsm.getProperty("ssh_host");
	}

	public void setSshHost(String sshHost) {
		bsm.setProperty("ssh_host", sshHost);
	}

	
	public Integer getSshPort() {
		Integer port = bsm.getPropertyInt("ssh_host_port");
		// The default applies only on read; nothing is written back to the map.
		if (port==null) {
			port = 22;
		}
		return port;
	}

	public void setSshPort(Integer sshPort) {
		bsm.setProperty("ssh_host_port", sshPort);
	}

	
	public String getSshUsername() {
		return bsm.getProperty("ssh_username");
	}

	public void setSshUsername(String sshUsername) {
		if (sshUsername==null) sshUsername="";
		sshUsername = sshUsername.trim();
		bsm.setProperty("ssh_username", sshUsername);
	}

	
	public String getSshPassword() {
		return bsm.getProperty("ssh_password");
	}

	public void setSshPassword(String sshPassword) {
		if (sshPassword==null) sshPassword="";
		bsm.setProperty("ssh_password", sshPassword);
	}

	
	public String getRemoteIp() {
		return bsm.getProperty("remote_ip");
	}

	public void setRemoteIp(String remoteIp) {
		// A null or whitespace-only address falls back to loopback; any other value is stored
		// trimmed.
		if ((remoteIp==null) || (remoteIp.trim().length()==0)) {
			remoteIp="127.0.0.1";
		}
		bsm.setProperty("remote_ip", remoteIp.trim());
	}

	
	public Integer getRemotePort() {
		return bsm.getPropertyInt("remote_port");
	}

	public void setRemotePort(Integer remotePort) {
		if (remotePort==null) remotePort=3306;
		bsm.setProperty("remote_port", remotePort);
	}	
	public void setRemotePort(String remotePort, String defaultVal) {
		// Tries the text first, then the default, e.g. ("abc", "3306") stores 3306; if neither
		// parses, null reaches setRemotePort(Integer), which again substitutes 3306.
		Integer parsed = NumberUtil.tryParseInt(remotePort);
		if (parsed==null) {
			parsed = NumberUtil.tryParseInt(defaultVal);
		}
		setRemotePort(parsed);
	}	

	
	public Integer getLocalPort() {
		return bsm.getPropertyInt("local_port");
	}

	public void setLocalPort(Integer localPort) {
		bsm.setProperty("local_port", localPort);
	}
	public void setLocalPort(String localPort, String defaultVal) {
		// Same two-step parse as the remote port, but setLocalPort(Integer) has no default, so if
		// neither string parses the stored value is whatever tryParseInt returned for the default.
		Integer parsed = NumberUtil.tryParseInt(localPort);
		if (parsed==null) {
			parsed = NumberUtil.tryParseInt(defaultVal);
		}
		setLocalPort(parsed);
	}	
	
	public void setSshHostPort(String hostPort) {
		String host = null;
		Integer port = 22;
		// Only the first colon splits, e.g. "localhost:888" gives host "localhost" and port 888;
		// the host keeps surrounding spaces in this branch but is trimmed when there is no colon.
		// A null argument throws NullPointerException here.
		if (hostPort.indexOf(':')!=-1) {
			host = hostPort.substring(0, hostPort.indexOf(':'));
			port = NumberUtil.tryParseInt(hostPort.substring(hostPort.indexOf(':')+1));
		} else {
			host = hostPort.trim();
		}
		setSshHost(host);
		// If the text after the colon does not parse and tryParseInt returns null, null is stored
		// and getSshPort still reports 22.
		setSshPort(port);
	}
	
	public Integer getTimestamp() {
		return bsm.getPropertyInt("timestamp");
	}

	public void setTimestamp(Integer timestamp) {
		bsm.setProperty("timestamp", timestamp);
	}

	@Override
	public BaseStringMap getBaseStringMap() {
		return bsm;
	}

	@Override
	public void setBaseStringMap(BaseStringMap bsm) {
		this.bsm = bsm;
	}
	
	public List<ErrorMessage> validate() {
		// An empty list means the entry passed; each failed check adds one message.
		List<ErrorMessage> errors = new ArrayList<ErrorMessage>();
		if ((this.getTunnelName()==null) || (this.getTunnelName().trim().length()==0)) {
			errors.add(new ErrorMessage("No tunnel name"));
		}
		if ((this.getSshHost()==null) || (this.getSshHost().trim().length()==0)) {
			errors.add(new ErrorMessage("No ssh host"));
		}
		return errors;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SshTunnelEntry) {
			SshTunnelEntry other = (SshTunnelEntry)obj;
			Integer id1 = this.getId();
			Integer id2 = other.getId();
			// Two entries with ids compare by id alone, so two new entries both holding -1 are
			// equal; if either id is null, Object identity decides.
			if ((id1!=null) && (id2!=null)) {
				return id1.equals(id2);
			}
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Equal ids hash alike, as equals compares by id.
		return getId() != null ? getId().hashCode() : super.hashCode();
	}
	
	@Override
	public String toString() {
		// Returns the trimmed name, or null if no name was ever set.
		return getTunnelName();
	}
	
	/**
	 * Prints host "localhost" and port 888 for the sample "localhost:888".
	 */
	public static void main(String[] args) {
		SshTunnelEntry entry = new SshTunnelEntry();
		entry.setSshHostPort("localhost:888");
		System.out.println("Test: "+entry.getSshHost());
		System.out.println("Test: "+entry.getSshPort());
		
	}
	
}
