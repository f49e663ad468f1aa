package belnorix.db.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MariaDB and sqlite3 select query parser
 * there are sub-components to the select query syntax.
 * addWhere joins extra conditions to the outer query's where clause (with and), before any
 * group by, having, order by or limit; quoted text and bracketed sub-queries are left alone.
 */
public class SelectSqlParser {

	protected String sql;
	protected List<String> wheres = new ArrayList<>();
	protected List<Object> params = new ArrayList<>();

	public void parseSql(String sql) {
		this.sql = sql.trim().replaceAll(";\\s*$", "");
	}

	public void addWhere(String where, Object... values) {
		wheres.add("(" + where + ")");
		params.addAll(Arrays.asList(values));
	}

	/**
	 * The query text with quoted and bracketed parts blanked, so keywords inside them are not
	 * found.
	 */
	protected String mask() {
		char[] c = sql.toCharArray();
		int depth = 0;
		char quote = 0;
		for (int i = 0; i < c.length; i++) {
			char ch = c[i];
			if (quote != 0) {
				if (ch == quote) {
					quote = 0;
				}
				c[i] = ' ';
			} else if (ch == '\'' || ch == '"' || ch == '`') {
				quote = ch;
				c[i] = ' ';
			} else if (ch == '(') {
				depth++;
			} else if (ch == ')') {
				depth--;
			} else if (depth > 0) {
				c[i] = ' ';
			}
		}
		return new String(c);
	}

	public String toSql() {
		if (wheres.isEmpty()) {
			return sql;
		}
		String masked = mask();
		String cond = String.join(" and ", wheres);
		Matcher end = Pattern.compile("(?i)\\b(group\\s+by|having|order\\s+by|limit)\\b").matcher(masked);
		int endPos = end.find() ? end.start() : sql.length();
		Matcher w = Pattern.compile("(?i)\\bwhere\\b").matcher(masked);
		if (w.find() && w.start() < endPos) {
			String head = sql.substring(0, w.end());
			String existing = sql.substring(w.end(), endPos).trim();
			return head + " (" + existing + ") and " + cond + (endPos < sql.length() ? " " + sql.substring(endPos) : "");
		}
		return sql.substring(0, endPos).trim() + " where " + cond + (endPos < sql.length() ? " " + sql.substring(endPos) : "");
	}

	public Object[] getParams() {
		return params.toArray();
	}
}
