/*
 * Supplies SQL Server specifics to SqlConnection: the JDBC url, bracket quoting, column types, and
 * the ALTER and truncate syntax.
 */
package belnorix.db.mssql;

import belnorix.db.common.SqlConnection;
import belnorix.db.model.ColumnModel;

/**
 * Microsoft SQL Server database; host may carry a port as host:port. With integrated security
 * the Windows login is used instead of username and password.
 */
public class MSSqlConnection extends SqlConnection {

	protected Boolean integratedSecurity = false;

	public void setIntegratedSecurity(Boolean integratedSecurity) {
		this.integratedSecurity = integratedSecurity;
	}

	@Override
	protected String getJdbcUrl() {
		String h = host == null ? "" : host.replace(':', ',');
		String[] hp = h.split(",");
		return "jdbc:sqlserver://" + hp[0] + (hp.length > 1 ? ":" + hp[1] : "") + ";databaseName=" + databaseName
				+ ";encrypt=false" + (Boolean.TRUE.equals(integratedSecurity) ? ";integratedSecurity=true" : "");
	}

	@Override
	public String encloseCol(String name) {
		return "[" + name.replace("]", "]]") + "]";
	}

	@Override
	protected String columnType(String modelType) {
		String t = modelType.toLowerCase();
		// Model types are lowercased, so "VARCHAR(40)" gives "nvarchar(40)"; text and any unknown
		// type fall to nvarchar(max).
		if (t.startsWith("varchar")) {
			return "n" + t;
		}
		switch (t) {
		case "int": case "int32": return "int";
		case "bigint": case "int64": case "long": return "bigint";
		case "bool": case "boolean": return "bit";
		case "double": return "float";
		case "float": return "real";
		case "date": return "date";
		case "datetime": return "datetime2";
		case "blob": return "varbinary(max)";
		default: return "nvarchar(max)";
		}
	}

	@Override
	protected String autoIncrementPrimaryKey(ColumnModel cm) {
		// The key is int whatever the model type.
		return "int IDENTITY(1,1) PRIMARY KEY";
	}

	@Override
	protected String addColumn() {
		// T-SQL's ALTER TABLE takes ADD without COLUMN.
		return "ADD";
	}

	@Override
	public void truncateTable(String table) throws java.sql.SQLException {
		query("truncate table " + encloseCol(table));
	}
}
