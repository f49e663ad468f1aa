/*
 * Turns a ResultSet into one page of objects plus the total row count. toObject, also used by
 * QueryBuilder.toList, wraps each row's map in a new instance.
 */
package belnorix.db.common;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnorix.model.BaseStringMap;
import belnorix.model.BaseStringMapObject;

/**
 * One page of query rows as objects. fill reads every row to count them and keeps those from
 * opts "start" (default 0) up to opts "pageSize" rows (default all).
 */
public class QueryResult<T> {

	protected List<T> objects = new ArrayList<>();
	protected int start = 0;
	protected Integer pageSize = null;
	protected int rowCount = 0;

	public void fill(Class<T> clazz, ResultSet rs, Map<String, Object> opts) throws SQLException {
		// A missing or non-numeric option leaves the current start or pageSize as it is.
		if (opts != null && opts.get("start") instanceof Number) {
			start = ((Number) opts.get("start")).intValue();
		}
		if (opts != null && opts.get("pageSize") instanceof Number) {
			pageSize = ((Number) opts.get("pageSize")).intValue();
		}
		objects.clear();
		rowCount = 0;
		while (rs.next()) {
			// Example: start 10, pageSize 5 and 23 rows keep rows 10 to 14 and leave rowCount at
			// 23. The ResultSet is read to its end but not closed.
			if (rowCount >= start && (pageSize == null || objects.size() < pageSize)) {
				objects.add(toObject(clazz, SqlConnection.rowToBsm(rs)));
			}
			rowCount++;
		}
	}

	public static <T> T toObject(Class<T> clazz, BaseStringMap bsm) throws SQLException {
		try {
			// clazz needs a public no-argument constructor and must be a BaseStringMapObject; a
			// failed cast is not turned into an SQLException.
			T o = clazz.getConstructor().newInstance();
			((BaseStringMapObject) o).setBaseStringMap(bsm);
			return o;
		} catch (ReflectiveOperationException e) {
			throw new SQLException("Unable to create " + clazz.getName(), e);
		}
	}

	public List<T> getObjects() {
		return objects;
	}

	public int getStart() {
		return start;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public int getRowCount() {
		return rowCount;
	}
}
