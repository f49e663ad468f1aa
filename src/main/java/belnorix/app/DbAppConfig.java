package belnorix.app;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

import belnorix.container.BeanEventListener;
import belnorix.db.common.SqlConnection;
import belnorix.db.model.ColumnModel;
import belnorix.db.model.TableModel;

/**
 * Application configuration kept in the base__setting table of the app database. init runs once
 * the connection is set.
 */
public abstract class DbAppConfig implements BeanEventListener {

	protected SqlConnection connection;

	public SqlConnection getConnection() {
		return connection;
	}

	public void setConnection(SqlConnection connection) {
		this.connection = connection;
	}

	public abstract String getAppName();

	public abstract Integer getAppVersion();

	public abstract InputStream getLocalResourceAsInput(String p);

	/**
	 * A resource by path, looked up where the app keeps its local resources.
	 */
	public InputStream getResourceAsInput(String p) {
		return getLocalResourceAsInput(p);
	}

	/**
	 * Creates the base__setting table when missing.
	 */
	public void initTables() throws SQLException {
		TableModel tm = new TableModel();
		tm.setName("base__setting");
		String[][] cols = { { "setting_id", "int" }, { "setting_code", "varchar(255)" }, { "text_value", "text" } };
		for (String[] c : cols) {
			ColumnModel cm = new ColumnModel();
			cm.setName(c[0]);
			cm.setType(c[1]);
			tm.getColumns().add(cm);
		}
		tm.getColumns().get(0).setPrimaryKey(true);
		tm.getColumns().get(0).setAutoIncrement(true);
		connection.updateTable(tm);
	}

	/**
	 * A base__setting value by code; null when none is stored.
	 */
	public abstract String getSetting(String settingCode) throws SQLException;

	/**
	 * Stores a base__setting value by code, adding the row when missing.
	 */
	public abstract void setSetting(String settingCode, String val) throws SQLException, IOException;

	public String getLicenseCode() throws SQLException {
		return getSetting("licenseCode");
	}

	public void setLicenseCode(String code) throws SQLException, IOException {
		setSetting("licenseCode", code);
	}

	/**
	 * The base url of an outside server (the licence server, an API), by key; the default when none
	 * is set.
	 */
	public abstract String getServerUrl(String key, String defaultUrl);
}
