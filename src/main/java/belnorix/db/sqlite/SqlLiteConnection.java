/*
 * Maps the common SQL connection onto an SQLite file: the JDBC URL is just the file path, and
 * model types collapse to a few SQLite column types.
 */
package belnorix.db.sqlite;

import belnorix.db.common.SqlConnection;
import belnorix.db.model.ColumnModel;

/**
 * SQLite database file at path.
 */
public class SqlLiteConnection extends SqlConnection {

	protected String path;

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	protected String getJdbcUrl() {
		return "jdbc:sqlite:" + path;
	}

	@Override
	protected String columnType(String modelType) {
		String t = modelType.toLowerCase();
		// Any type containing "int" (int, int64, bigint) or starting with "bool" is stored as
		// INTEGER.
		if (t.contains("int") || t.startsWith("bool")) {
			return "INTEGER";
		}
		if (t.equals("double") || t.equals("float")) {
			return "REAL";
		}
		if (t.equals("blob")) {
			return "BLOB";
		}
		// date and datetime keep their own upper-cased names; everything else, e.g. "varchar(50)",
		// becomes TEXT.
		return t.equals("date") || t.equals("datetime") ? t.toUpperCase() : "TEXT";
	}

	@Override
	protected String autoIncrementPrimaryKey(ColumnModel cm) {
		return "INTEGER PRIMARY KEY AUTOINCREMENT";
	}
}
