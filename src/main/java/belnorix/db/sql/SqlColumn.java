package belnorix.db.sql;

/**
 * A column as it exists in a database.
 */
public class SqlColumn {

	public enum DataType {
		TEXT, NUMERIC, REAL, DATE
	}

	public String name;
	public String sqlDatatype;
	public boolean primaryKey = false;
	public boolean autoincrement = false;
	public Integer maxLen = null;
	public DataType internalType = DataType.TEXT;
}
