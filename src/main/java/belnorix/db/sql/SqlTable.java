package belnorix.db.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * A table as it exists in a database, with its columns in order.
 */
public class SqlTable {

	protected String name;
	protected List<SqlColumn> columns = new ArrayList<>();

	public SqlTable(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<SqlColumn> getColumns() {
		return columns;
	}

	/**
	 * Adds the column, or replaces the one with the same name (case-insensitive).
	 */
	public void setColumn(SqlColumn c) {
		SqlColumn old = getColumnByName(c.name);
		if (old != null) {
			columns.set(columns.indexOf(old), c);
		} else {
			columns.add(c);
		}
	}

	public SqlColumn getColumnByName(String name) {
		for (SqlColumn c : columns) {
			if (c.name.equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

	public boolean hasColumn(String name) {
		return getColumnByName(name) != null;
	}
}
