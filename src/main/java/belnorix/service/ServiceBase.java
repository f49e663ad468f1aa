/*
 * Gives subclasses query helpers over one SqlConnection, which must be set before any query.
 * queryToList walks a ResultSet and turns each row through SqlConnection.rowToBsm and
 * QueryResult.toObject into an object of the requested class; queryToObject keeps the first of
 * those, and queryValue passes straight to the connection.
 */
package belnorix.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import belnorix.db.common.QueryResult;
import belnorix.db.common.SqlConnection;

/**
 * Base of the database services: holds the connection and reads rows into model objects.
 */
public abstract class ServiceBase {

	protected SqlConnection connection;

	public SqlConnection getConnection() {
		return connection;
	}

	public void setConnection(SqlConnection connection) {
		this.connection = connection;
	}

	/**
	 * The first row as an object, or null without rows.
	 */
	public <T> T queryToObject(Class<T> clazz, String sql, Object... args) throws SQLException {
		List<T> l = queryToList(clazz, sql, args);
		// All rows are still read and converted, e.g. 1000 of them to return one.
		return l.isEmpty() ? null : l.get(0);
	}

	public <T> List<T> queryToList(Class<T> clazz, String sql, Object... args) throws SQLException {
		List<T> l = new ArrayList<>();
		// try-with-resources closes the ResultSet even when a row conversion throws.
		try (ResultSet rs = connection.queryResultSet(sql, args)) {
			while (rs.next()) {
				l.add(QueryResult.toObject(clazz, SqlConnection.rowToBsm(rs)));
			}
		}
		return l;
	}

	public <T> T queryValue(String sql, Class<T> clazz, Object... args) throws SQLException {
		return connection.queryValue(sql, clazz, args);
	}

	/**
	 * Same as the overload above with the class and SQL arguments swapped.
	 */
	public <T> T queryValue(Class<T> clazz, String sql, Object... args) throws SQLException {
		return connection.queryValue(sql, clazz, args);
	}
}
