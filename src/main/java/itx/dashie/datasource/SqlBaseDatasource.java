/*
 * Connects to a SQL database for one datasource and offers queries and schema listings on that
 * connection. connect opens the SSH tunnel first, then builds a DbQueryTask from either the stored
 * Datasource given to init or one assembled from the loose settings. The query and listing methods
 * all go through getConnection, so connect must have run before them. testConnection follows the
 * same tunnel-then-task order on a throwaway task and records the result in lastMessage.
 */
package itx.dashie.datasource;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import belnorix.db.common.SqlConnection;
import belnorix.db.sql.SqlColumn;
import belnorix.db.sql.SqlTable;
import belnorix.exception.InvalidStateException;
import belnorix.model.BaseStringMap;
import itx.dashie.container.DashieObjectContainer;
import itx.dashie.db.model.Datasource;
import itx.dashie.task.DbQueryTask;

/**
 * A database datasource (sqlite, mysql, postgresql, mssql). The connection is opened by
 * DbQueryTask from the datasource's settings.
 */
public class SqlBaseDatasource extends BaseDatasource {

	/**
	 * Set only by init; while it is null, toDatasource builds a fresh Datasource from the loose
	 * fields on each call.
	 */
	protected Datasource datasource;
	/**
	 * Created anew by each connect call and null until the first one; close and getConnection read
	 * it.
	 */
	protected DbQueryTask dbQueryTask;

	@Override
	public void init(Datasource ds) {
		datasource = ds;
		type = ds.getType();
		datasourceId = ds.getDatasourceId();
		sshTunnelEntryId = ds.getSshTunnelEntryId();
	}

	/**
	 * The stored datasource, or one built from the loose settings.
	 */
	protected Datasource toDatasource() {
		if (datasource != null) {
			return datasource;
		}
		Datasource ds = new Datasource();
		ds.setType(type);
		ds.setDatasourceId(datasourceId);
		ds.setSshTunnelEntryId(sshTunnelEntryId);
		for (Map.Entry<String, Object> e : settings.entrySet()) {
			// Settings are held as Objects but a Datasource takes strings, so each value is
			// converted with toString, with null kept as null.
			ds.setSetting(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
		}
		return ds;
	}

	/**
	 * Opens (or keeps) the datasource's SSH tunnel, if it has one, before its connection.
	 */
	protected void startSshTunnel() throws InvalidStateException {
		try {
			// Any failure, checked or not, is wrapped so callers only handle
			// InvalidStateException; the cause is kept and the message gets a prefix.
			DashieObjectContainer.getInstance().getTaskContainer().startSshTunnel(sshTunnelEntryId);
		} catch (Exception e) {
			throw new InvalidStateException("SSH tunnel: " + e.getMessage(), e);
		}
	}

	public void connect() throws InvalidStateException, SQLException {
		startSshTunnel();
		dbQueryTask = new DbQueryTask(toDatasource());
		dbQueryTask.connect();
	}

	public void close() throws InvalidStateException, SQLException {
		// Does nothing before any connect or when the task holds no connection.
		if (dbQueryTask != null && dbQueryTask.getConnection() != null) {
			dbQueryTask.disconnect();
		}
	}

	public SqlConnection getConnection() {
		return dbQueryTask == null ? null : dbQueryTask.getConnection();
	}

	@Override
	public boolean testConnection() {
		try {
			startSshTunnel();
		} catch (InvalidStateException e) {
			setLastMessage(e.getMessage());
			return false;
		}
		DbQueryTask t = new DbQueryTask(toDatasource());
		boolean ok = t.testConnection();
		// On failure the task's own message is kept, so the caller can show why the connection was
		// refused.
		setLastMessage(ok ? "Connection ok" : t.getMessage());
		return ok;
	}

	public List<BaseStringMap> queryList(String sql, Object... params) throws SQLException {
		// Requires a prior connect: getConnection returns null before it, and the call would then
		// fail with a NullPointerException.
		return getConnection().queryList(sql, params);
	}

	public ResultSet queryResultSet(String sql, Object... params) throws SQLException {
		return getConnection().queryResultSet(sql, params);
	}

	/**
	 * One row per table: table_name.
	 */
	public List<BaseStringMap> listTables() throws SQLException {
		List<BaseStringMap> l = new java.util.ArrayList<>();
		for (SqlTable t : getConnection().getSqlDatabase().getTables()) {
			BaseStringMap b = new BaseStringMap();
			b.setProperty("table_name", t.getName());
			l.add(b);
		}
		return l;
	}

	/**
	 * One row per column of the table: column_name, data_type; empty for an unknown table.
	 */
	public List<BaseStringMap> listColumns(String tableName) throws SQLException {
		List<BaseStringMap> l = new java.util.ArrayList<>();
		SqlTable t = getConnection().getSqlDatabase().getTable(tableName);
		if (t != null) {
			for (SqlColumn c : t.getColumns()) {
				BaseStringMap b = new BaseStringMap();
				b.setProperty("column_name", c.name);
				b.setProperty("data_type", c.sqlDatatype);
				l.add(b);
			}
		}
		return l;
	}
}
