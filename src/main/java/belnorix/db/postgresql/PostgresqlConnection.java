/*
 * Maps the common SQL connection onto PostgreSQL: it builds the JDBC URL from host and database
 * name and turns model column type names into PostgreSQL column types.
 */
package belnorix.db.postgresql;

import belnorix.db.common.SqlConnection;
import belnorix.db.model.ColumnModel;

/**
 * PostgreSQL database; host may carry a port as host:port.
 */
public class PostgresqlConnection extends SqlConnection {

	@Override
	protected String getJdbcUrl() {
		// stringtype=unspecified makes the driver send string parameters untyped, so the server
		// infers their type.
		return "jdbc:postgresql://" + host + "/" + databaseName + "?stringtype=unspecified";
	}

	@Override
	protected String columnType(String modelType) {
		// Lower-casing first makes matching case-insensitive; "Int64" maps to bigint, and
		// "VARCHAR(50)" passes through as "varchar(50)".
		String t = modelType.toLowerCase();
		if (t.startsWith("varchar")) {
			return t;
		}
		switch (t) {
		case "int": case "int32": return "integer";
		case "bigint": case "int64": case "long": return "bigint";
		case "bool": case "boolean": return "boolean";
		case "double": return "double precision";
		case "float": return "real";
		case "date": return "date";
		case "datetime": return "timestamp";
		case "blob": return "bytea";
		// Any unlisted type, e.g. "json", falls back to text.
		default: return "text";
		}
	}

	@Override
	protected String autoIncrementPrimaryKey(ColumnModel cm) {
		return "serial PRIMARY KEY";
	}
}
