/*
 * Holds the state shared by every datasource type: its type, stored id, SSH tunnel entry id, a
 * settings map and the last status message. Subclasses fill these either through init from a
 * stored Datasource or through the setters, and testConnection reports its outcome by setting
 * lastMessage.
 */
package itx.dashie.datasource;

import java.util.HashMap;
import java.util.Map;

import itx.dashie.db.model.Datasource;

/**
 * A datasource of one type, set up from a stored Datasource (init) or from loose settings
 * (setSettings, as the connection test does).
 */
public abstract class BaseDatasource {

	protected String type;
	protected Integer datasourceId;
	protected Integer sshTunnelEntryId;
	protected Map<String, Object> settings = new HashMap<>();
	protected String lastMessage;

	public abstract void init(Datasource ds);

	public abstract boolean testConnection();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDatasourceId(Integer datasourceId) {
		this.datasourceId = datasourceId;
	}

	public void setSshTunnelEntryId(Integer sshTunnelEntryId) {
		this.sshTunnelEntryId = sshTunnelEntryId;
	}

	public void setSetting(String key, Object value) {
		settings.put(key, value);
	}

	/**
	 * Returns the default both when the key is absent and when it was stored with a null value,
	 * since the map lookup cannot tell these apart.
	 */
	public Object getSetting(String key, Object defaultValue) {
		Object v = settings.get(key);
		return v == null ? defaultValue : v;
	}

	/**
	 * Replaces rather than merges: every earlier setting, including any put by setSetting, is
	 * dropped first.
	 */
	public void setSettings(Map<String, String> settings) {
		this.settings.clear();
		this.settings.putAll(settings);
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
	}
}
