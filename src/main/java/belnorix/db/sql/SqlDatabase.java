/*
 * Holds the tables read from a database in insertion order and looks them up by name, ignoring
 * case; getTables hands out the live list.
 */
package belnorix.db.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables of a database as read from it.
 */
public class SqlDatabase {

	protected List<SqlTable> tables = new ArrayList<>();

	public void addTable(SqlTable t) {
		tables.add(t);
	}

	public List<SqlTable> getTables() {
		return tables;
	}

	/**
	 * With two names differing only in case, the first one added wins; no match gives null.
	 */
	public SqlTable getTable(String name) {
		for (SqlTable t : tables) {
			if (t.getName().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return null;
	}

	public boolean hasTable(String name) {
		return getTable(name) != null;
	}
}
