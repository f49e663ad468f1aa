package belnorix.db.common;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import belnorix.db.model.ColumnModel;
import belnorix.db.model.DatabaseModel;
import belnorix.db.model.IndexModel;
import belnorix.db.model.TableModel;
import belnorix.db.sql.SqlColumn;
import belnorix.db.sql.SqlDatabase;
import belnorix.db.sql.SqlTable;
import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;
import belnorix.util.DateUtil;
import belnorix.util.NumberUtil;

/**
 * JDBC wrapper that the services and datasources work through. Every statement takes its values
 * as parameters; a java.util.Date parameter is bound as a timestamp. Subclasses give the JDBC
 * url, the identifier quoting and the column types of their database.
 */
public abstract class SqlConnection {

	protected Connection connection;
	protected String host;
	protected String databaseName;
	protected String username;
	protected String password;
	protected boolean autoTruncate = false;
	protected Statement lastStatement;
	protected SqlDatabase sqlDatabase;

	protected abstract String getJdbcUrl();

	/**
	 * Quotes a table or column name; standard SQL double quotes unless a database overrides it.
	 */
	public String encloseCol(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * The column type of this database for a model type (int, bigint, bool, double, float,
	 * varchar(n), text, mediumtext, date, datetime, blob).
	 */
	protected abstract String columnType(String modelType);

	/**
	 * The full column definition of an auto-increment primary key.
	 */
	protected abstract String autoIncrementPrimaryKey(ColumnModel cm);

	public void connect() throws SQLException {
		connection = DriverManager.getConnection(getJdbcUrl(), username, password);
	}

	public void close() throws SQLException {
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * When on, text written by insertRecord/updateRecord is cut to the column's maximum length.
	 */
	public void setAutoTruncate(boolean autoTruncate) {
		this.autoTruncate = autoTruncate;
	}

	public PreparedStatement prepareStatement(String sql, Object... args) throws SQLException {
		PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; args != null && i < args.length; i++) {
			Object a = args[i];
			if (a instanceof Date && !(a instanceof java.sql.Timestamp) && !(a instanceof java.sql.Date)) {
				a = new java.sql.Timestamp(((Date) a).getTime());
			}
			ps.setObject(i + 1, a);
		}
		lastStatement = ps;
		return ps;
	}

	public void cancelLastStatement() throws SQLException {
		if (lastStatement != null) {
			lastStatement.cancel();
		}
	}

	/**
	 * Runs any statement; returns the update count, or -1 for a statement that gives rows.
	 */
	public int query(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepareStatement(sql, args)) {
			return ps.execute() ? -1 : ps.getUpdateCount();
		}
	}

	public int queryUpdate(String sql, Object... args) throws SQLException {
		return query(sql, args);
	}

	/**
	 * The rows stay readable until the ResultSet is closed, which also closes its statement.
	 */
	public ResultSet queryResultSet(String sql, Object... args) throws SQLException {
		PreparedStatement ps = prepareStatement(sql, args);
		ResultSet rs = ps.executeQuery();
		ps.closeOnCompletion();
		return rs;
	}

	public static BaseStringMap rowToBsm(ResultSet rs) throws SQLException {
		BaseStringMap bsm = new BaseStringMap();
		ResultSetMetaData md = rs.getMetaData();
		for (int c = 1; c <= md.getColumnCount(); c++) {
			bsm.setProperty(md.getColumnLabel(c), rs.getObject(c));
		}
		return bsm;
	}

	/**
	 * All rows as maps; a statement that gives no rows (such as a delete) gives an empty list.
	 */
	public List<BaseStringMap> queryList(String sql, Object... args) throws SQLException {
		return queryBsmListLimit(null, sql, args);
	}

	/**
	 * At most limit rows (all when limit is null).
	 */
	public List<BaseStringMap> queryBsmListLimit(Integer limit, String sql, Object... args) throws SQLException {
		List<BaseStringMap> l = new ArrayList<>();
		try (PreparedStatement ps = prepareStatement(sql, args)) {
			if (ps.execute()) {
				try (ResultSet rs = ps.getResultSet()) {
					while (rs.next() && (limit == null || l.size() < limit)) {
						l.add(rowToBsm(rs));
					}
				}
			}
		}
		return l;
	}

	public BaseStringMap queryBsm(String sql, Object... args) throws SQLException {
		List<BaseStringMap> l = queryBsmListLimit(1, sql, args);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * The first column of the first row converted to clazz, or null without rows.
	 */
	@SuppressWarnings("unchecked")
	public <T> T queryValue(String sql, Class<T> clazz, Object... args) throws SQLException {
		Object v;
		try (ResultSet rs = queryResultSet(sql, args)) {
			if (!rs.next()) {
				return null;
			}
			v = rs.getObject(1);
		}
		if (v == null || clazz.isInstance(v)) {
			return (T) v;
		}
		if (clazz == Integer.class) {
			return (T) (v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : NumberUtil.tryParseInt(v.toString()));
		}
		if (clazz == Long.class) {
			return (T) (v instanceof Number ? Long.valueOf(((Number) v).longValue()) : NumberUtil.tryParseLong(v.toString()));
		}
		if (clazz == Double.class) {
			return (T) (v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : NumberUtil.tryParseDouble(v.toString()));
		}
		if (clazz == String.class) {
			return (T) v.toString();
		}
		if (clazz == Date.class) {
			BaseStringMap b = new BaseStringMap();
			b.setProperty("v", v);
			return (T) b.getPropertyDateTime("v");
		}
		return clazz.cast(v);
	}

	public Integer queryInteger(String sql, Object... args) throws SQLException {
		return queryValue(sql, Integer.class, args);
	}

	/**
	 * Runs an insert and returns the generated key, or null.
	 */
	public Integer insertQuery(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepareStatement(sql, args)) {
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys()) {
				if (keys != null && keys.next()) {
					Object k = keys.getObject(1);
					return k instanceof Number ? ((Number) k).intValue() : NumberUtil.tryParseInt(String.valueOf(k));
				}
			} catch (SQLException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Only the keys that are columns of the table are written.
	 */
	protected List<String> tableColumns(String table, BaseStringMap record) throws SQLException {
		SqlTable st = getSqlDatabase().getTable(table);
		List<String> cols = new ArrayList<>();
		for (String k : record.keySet()) {
			if (st == null || st.hasColumn(k)) {
				cols.add(k);
			}
		}
		return cols;
	}

	protected Object valueFor(String table, String col, Object v) throws SQLException {
		if (autoTruncate && v instanceof String) {
			SqlColumn sc = getSqlDatabase().getTable(table) == null ? null : getSqlDatabase().getTable(table).getColumnByName(col);
			if (sc != null && sc.maxLen != null && ((String) v).length() > sc.maxLen) {
				return ((String) v).substring(0, sc.maxLen);
			}
		}
		return v;
	}

	public Integer insertRecord(String table, BaseStringMap record) throws SQLException {
		List<String> cols = tableColumns(table, record);
		List<String> names = new ArrayList<>();
		List<String> marks = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		for (String c : cols) {
			names.add(encloseCol(c));
			marks.add("?");
			vals.add(valueFor(table, c, record.get(c)));
		}
		return insertQuery("insert into " + encloseCol(table) + " (" + String.join(", ", names) + ") values (" + String.join(", ", marks) + ")", vals.toArray());
	}

	/**
	 * Updates the rows matching the raw where clause with the record's values.
	 */
	public int updateRecord(String table, String where, BaseStringMap record) throws SQLException {
		List<String> sets = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		for (String c : tableColumns(table, record)) {
			sets.add(encloseCol(c) + " = ?");
			vals.add(valueFor(table, c, record.get(c)));
		}
		return query("update " + encloseCol(table) + " set " + String.join(", ", sets) + " where " + where, vals.toArray());
	}

	public Integer save(String table, String pk, BaseStringMapObject o) throws SQLException {
		return save(table, pk, o.getBaseStringMap());
	}

	/**
	 * Updates the row with the record's primary key, or inserts when the key is empty or no such
	 * row exists; a generated key is set into the record. Returns the key.
	 */
	public Integer save(String table, String pk, BaseStringMap record) throws SQLException {
		Integer id = record.getPropertyInt(pk);
		if (id != null) {
			Integer cnt = queryInteger("select count(*) from " + encloseCol(table) + " where " + encloseCol(pk) + " = ?", id);
			if (cnt != null && cnt > 0) {
				BaseStringMap upd = new BaseStringMap();
				upd.putAll(record);
				upd.remove(pk);
				if (!upd.isEmpty()) {
					List<Object> vals = new ArrayList<>();
					List<String> sets = new ArrayList<>();
					for (String c : tableColumns(table, upd)) {
						sets.add(encloseCol(c) + " = ?");
						vals.add(valueFor(table, c, upd.get(c)));
					}
					vals.add(id);
					query("update " + encloseCol(table) + " set " + String.join(", ", sets) + " where " + encloseCol(pk) + " = ?", vals.toArray());
				}
				return id;
			}
		} else {
			record.remove(pk);
		}
		Integer newId = insertRecord(table, record);
		if (id == null && newId != null) {
			record.setProperty(pk, newId);
		}
		return id != null ? id : newId;
	}

	/**
	 * Replaces the child rows of one parent: the rows of table with fk = id are deleted and each
	 * item is inserted with its fk set to id.
	 */
	public void saveOTM(String table, String fk, Integer id, List<? extends BaseStringMapObject> items) throws SQLException {
		query("delete from " + encloseCol(table) + " where " + encloseCol(fk) + " = ?", id);
		if (items == null) {
			return;
		}
		for (BaseStringMapObject o : items) {
			o.getBaseStringMap().setProperty(fk, id);
			insertRecord(table, o.getBaseStringMap());
		}
	}

	public void truncateTable(String table) throws SQLException {
		query("delete from " + encloseCol(table));
	}

	protected String metaCatalog() throws SQLException {
		return connection.getCatalog();
	}

	protected String metaSchema() throws SQLException {
		return connection.getSchema();
	}

	/**
	 * The tables and columns of the database, read once and kept until resetSqlDatabase.
	 */
	public SqlDatabase getSqlDatabase() throws SQLException {
		if (sqlDatabase != null) {
			return sqlDatabase;
		}
		SqlDatabase db = new SqlDatabase();
		DatabaseMetaData md = connection.getMetaData();
		try (ResultSet rs = md.getTables(metaCatalog(), metaSchema(), "%", new String[] { "TABLE" })) {
			while (rs.next()) {
				db.addTable(new SqlTable(rs.getString("TABLE_NAME")));
			}
		}
		for (SqlTable t : db.getTables()) {
			try (ResultSet rs = md.getColumns(metaCatalog(), metaSchema(), t.getName(), "%")) {
				while (rs.next()) {
					SqlColumn c = new SqlColumn();
					c.name = rs.getString("COLUMN_NAME");
					c.sqlDatatype = rs.getString("TYPE_NAME");
					c.autoincrement = "YES".equals(rs.getString("IS_AUTOINCREMENT"));
					String type = c.sqlDatatype == null ? "" : c.sqlDatatype.toLowerCase();
					if (type.contains("char")) {
						int size = rs.getInt("COLUMN_SIZE");
						c.maxLen = size > 0 ? size : null;
					}
					c.internalType = type.contains("int") || type.contains("bool") || type.contains("bit") ? SqlColumn.DataType.NUMERIC
							: type.contains("float") || type.contains("double") || type.contains("real") || type.contains("dec") || type.contains("num") ? SqlColumn.DataType.REAL
							: type.contains("date") || type.contains("time") ? SqlColumn.DataType.DATE : SqlColumn.DataType.TEXT;
					t.setColumn(c);
				}
			}
		}
		sqlDatabase = db;
		return db;
	}

	public void resetSqlDatabase() {
		sqlDatabase = null;
	}

	/**
	 * Creates the table when it does not exist (only for an autogenerated model), else adds the
	 * columns it lacks.
	 */
	public void updateTable(TableModel tm) throws SQLException {
		SqlTable st = getSqlDatabase().getTable(tm.getName());
		if (st == null) {
			if (!tm.isAutogenerated()) {
				return;
			}
			List<String> defs = new ArrayList<>();
			for (ColumnModel cm : tm.getColumns()) {
				if (cm.isPrimaryKey() && cm.isAutoIncrement()) {
					defs.add(encloseCol(cm.getName()) + " " + autoIncrementPrimaryKey(cm));
				} else {
					defs.add(encloseCol(cm.getName()) + " " + columnType(cm.getType()) + (cm.isPrimaryKey() ? " PRIMARY KEY" : "") + (cm.isUnique() ? " UNIQUE" : ""));
				}
			}
			query("CREATE TABLE " + encloseCol(tm.getName()) + " (" + String.join(", ", defs) + ")");
			for (IndexModel im : tm.getIndexes()) {
				List<String> f = new ArrayList<>();
				im.getFields().forEach(x -> f.add(encloseCol(x)));
				query("CREATE " + (im.getUnique() ? "UNIQUE " : "") + "INDEX " + encloseCol(tm.getName() + "_" + im.getName()) + " ON " + encloseCol(tm.getName()) + " (" + String.join(", ", f) + ")");
			}
		} else {
			for (ColumnModel cm : tm.getColumns()) {
				if (!st.hasColumn(cm.getName())) {
					query("ALTER TABLE " + encloseCol(tm.getName()) + " " + addColumn() + " " + encloseCol(cm.getName()) + " " + columnType(cm.getType()));
				}
			}
		}
		resetSqlDatabase();
	}

	/**
	 * The ALTER TABLE clause that adds a column.
	 */
	protected String addColumn() {
		return "ADD COLUMN";
	}

	/**
	 * Brings the database in line with the model: missing tables and columns are added.
	 */
	public void initModel(DatabaseModel dm) throws SQLException {
		for (Map.Entry<String, TableModel> e : dm.getTables().entrySet()) {
			updateTable(e.getValue());
		}
	}

	protected String dateToString(Date d) {
		return DateUtil.datetime2string(d);
	}
}
