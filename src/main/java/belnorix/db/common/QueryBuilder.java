/*
 * Collects the parts of one select and renders them in toSql; queryResultSet and toList run it
 * through the connection with the where parameters. Table, join and field text go in unquoted as
 * given, and setTable must be called before toSql.
 */
package belnorix.db.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a select on one table with optional left joins, where conditions (joined by and) with
 * their parameters, and an order by.
 */
public class QueryBuilder {

	protected SqlConnection connection;
	protected String table;
	protected List<String> selectFields = new ArrayList<>();
	protected List<String> joins = new ArrayList<>();
	protected List<String> wheres = new ArrayList<>();
	protected List<Object> params = new ArrayList<>();
	protected String orderBy = null;

	public QueryBuilder(SqlConnection connection) {
		this.connection = connection;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public void addSelectField(String field) {
		selectFields.add(field);
	}

	public void addSelectField(String table, String field) {
		selectFields.add(table + "." + field);
	}

	public void addLeftJoin(String table, String on) {
		joins.add(" left join " + table + " on " + on);
	}

	public void addWhere(String where, Object... args) {
		// Each condition is parenthesized so an or inside it cannot mix with the and between
		// conditions. Args are appended in call order, so the ? marks must follow that order.
		wheres.add("(" + where + ")");
		params.addAll(Arrays.asList(args));
	}

	public void setRawOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String toSql() {
		StringBuilder b = new StringBuilder("select ");
		// Example: table "item" and one where "id = ?" give "select * from item where (id = ?)".
		b.append(selectFields.isEmpty() ? "*" : String.join(", ", selectFields));
		b.append(" from ").append(table);
		joins.forEach(b::append);
		if (!wheres.isEmpty()) {
			b.append(" where ").append(String.join(" and ", wheres));
		}
		if (orderBy != null) {
			b.append(" order by ").append(orderBy);
		}
		return b.toString();
	}

	public ResultSet queryResultSet() throws SQLException {
		return connection.queryResultSet(toSql(), params.toArray());
	}

	public <T> List<T> toList(Class<T> clazz) throws SQLException {
		List<T> l = new ArrayList<>();
		// Closing the ResultSet also closes its statement, which queryResultSet set to close on
		// completion.
		try (ResultSet rs = queryResultSet()) {
			while (rs.next()) {
				l.add(QueryResult.toObject(clazz, SqlConnection.rowToBsm(rs)));
			}
		}
		return l;
	}
}
