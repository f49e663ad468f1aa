/*
 * Supplies MariaDB specifics to SqlConnection. Table creation and extension go through
 * MysqlTableModelGenerator rather than the common updateTable.
 */
package belnorix.db.mysql;

import java.sql.SQLException;

import belnorix.db.common.SqlConnection;
import belnorix.db.model.ColumnModel;
import belnorix.db.model.DatabaseModel;
import belnorix.db.model.TableModel;

/**
 * MariaDB/MySQL database; host may carry a port as host:port. Tables are created and extended
 * through MysqlTableModelGenerator.
 */
public class MysqlConnection extends SqlConnection {

	protected boolean autoReconnect = true;
	protected Boolean integratedSecurity = false;

	public void setAutoReconnect(boolean autoReconnect) {
		this.autoReconnect = autoReconnect;
	}

	public void setIntegratedSecurity(Boolean integratedSecurity) {
		this.integratedSecurity = integratedSecurity;
	}

	@Override
	protected String getJdbcUrl() {
		// host goes in unchanged, port included; autoReconnect, on by default, adds the
		// autoReconnect query option.
		return "jdbc:mariadb://" + host + "/" + databaseName + (autoReconnect ? "?autoReconnect=true" : "");
	}

	@Override
	public String encloseCol(String name) {
		return "`" + name.replace("`", "``") + "`";
	}

	@Override
	protected String columnType(String modelType) {
		return new MysqlTableModelGenerator().dbtype(modelType);
	}

	@Override
	protected String autoIncrementPrimaryKey(ColumnModel cm) {
		// Unlike the SQL Server form, the key keeps the column's model type.
		return columnType(cm.getType()) + " PRIMARY KEY AUTO_INCREMENT";
	}

	@Override
	protected String metaSchema() {
		// A null schema makes metadata lookups ignore schema, so tables are found by the catalog,
		// which is the current database.
		return null;
	}

	@Override
	public void updateTable(TableModel tm) throws SQLException {
		DatabaseModel dm = new DatabaseModel();
		dm.getTables().put(tm.getName(), tm);
		try {
			new MysqlTableModelGenerator(dm).updateSchema(this);
		} catch (java.io.IOException e) {
			throw new SQLException(e);
		}
		// Clears cached metadata so the next getSqlDatabase sees the changes.
		resetSqlDatabase();
	}
}
