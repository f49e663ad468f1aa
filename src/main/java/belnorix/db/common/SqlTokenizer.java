/*
 * Splits an SQL string into a flat list of tokens in one left-to-right pass, without any knowledge
 * of SQL grammar. parse appends characters to a buffer while a ParseState tracks escapes, quoted
 * or bracketed blocks, and whether the current token is whitespace or code. At each boundary the
 * buffer becomes a SqlToken and the state resets. Every parse call replaces sqlTokens, and the
 * helper methods only look characters up in the protected tables.
 */
package belnorix.db.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A *very basic* SQL tokenizer to chop up an SQL statement to its component parts (tokens).  
 * This is easier than writing a parser that needs to build correct grammar for a specific SQL dialect.
 * With this tokenizer, the SQL payload can often be correct, even if the dialect differs between databases,
 * such as mysql and postgres.
 */
public class SqlTokenizer {
	
	/**
	 * The type of a token is fixed by its first character, and it decides where the token ends.
	 */
	public static enum TokenType {
		WHITESPACE, CODE
	}

	public static class SqlToken {
		public TokenType tokenType = null;
		public String buf;
	}

	/**
	 * Holds the state of the token being built; every field except escapeNext is reset when a
	 * token is emitted.
	 */
	public static class ParseState {
		public char stopBlock = 0;
		public boolean inBlock = false;
		public boolean escapeNext = false;
		public boolean addToken = false;
		public TokenType tokenType = null;
	}

	protected char[] escapeChars = new char[] { '\\', };
	/**
	 * Each pair is the opening and closing character; quotes use the same character for both,
	 * which works because the opening character is only examined in the not-in-block branch.
	 */
	protected char[][] startStopBlocks = new char[][] { { '[', ']' }, { '\'', '\'' }, { '"', '"' }, { '`', '`' }, };
	protected char[] whiteSpace = new char[] { ' ', '\t', '\n', '\r' };

	protected List<SqlToken> sqlTokens;

	/**
	 * Example: "a, b" yields the tokens "a", ",", " " and "b", since a token ends before ',' or
	 * ';' and where the next character changes between whitespace and code.
	 */
	public void parse(String sql) {
		sqlTokens = new ArrayList<SqlToken>();
		// Holds only the current token's characters; bufpos returns to zero each time a token is
		// emitted.
		char buf[] = new char[sql.length()];
		ParseState ps = new ParseState();
		char str[] = sql.toCharArray();
		int bufpos = 0;
		for (int x = 0; x < str.length; x++) {
			// The backslash itself falls through and is stored like any other character, and only
			// the following character skips the rest of the loop, so 'it\'s' stays one block token
			// with the escaped quote neither closing nor opening a block. As the last character it
			// goes on below, where the end of stream emits the token.
			if (str[x] == escapeChars[0] && ps.escapeNext == false) {
				ps.escapeNext = true;
			} else if (ps.escapeNext == true) {
				ps.escapeNext = false;
				if (x < str.length - 1) {
					buf[bufpos++] = str[x];
					continue;
				}
			}

			// keep track of the token type, decided by the first character of the token.
			if (ps.tokenType == null) {
				if (isWhiteSpace(str[x])) {
					ps.tokenType = TokenType.WHITESPACE;
				} else {
					ps.tokenType = TokenType.CODE;
				}
			}

			// Inside a block every character, whitespace included, is kept until the matching
			// close character ends the token.
			if (ps.inBlock) {
				buf[bufpos++] = str[x];
				if (str[x] == ps.stopBlock) {
					ps.addToken = true;
				}
			} else {
				// data hasn't started.  Check if we are beginning a data block.
				ps.stopBlock = isStartBlock(str[x]);
				if (ps.stopBlock != 0) {
					ps.inBlock = true;
				} else if (x + 1 < str.length) {
					// not a data block start.
					
					// Add a separate token in case someone forgot to add a space in front of ';'
					// or ','
					if (str[x + 1] == ';' || str[x + 1] == ',') {
						ps.addToken = true;
					} else if (TokenType.WHITESPACE.equals(ps.tokenType) && isWhiteSpace(str[x + 1]) == false) {
						ps.addToken = true;
					} else if (TokenType.CODE.equals(ps.tokenType) && isWhiteSpace(str[x + 1]) == true) {
						ps.addToken = true;
					}
					
				}
				
				buf[bufpos++] = str[x];
			}

			// Emits whatever partial token remains, so the last token is never lost.
			if (x == str.length - 1) {
				// end of stream.
				ps.addToken = true;
			}

			// now add a token and reset the parse state if we are instructed to do so
			if (ps.addToken) {
				SqlToken st = new SqlToken();
				st.tokenType = ps.tokenType;
				st.buf = new String(buf, 0, bufpos);
				sqlTokens.add(st);
				bufpos = 0;
				ps.stopBlock = 0;
				ps.inBlock = false;
				ps.tokenType = null;
				ps.addToken = false;
			}

		}

	}

	/**
	 * Linear scan of the whiteSpace table.
	 */
	public boolean isWhiteSpace(char c) {
		for (int x = 0; x < whiteSpace.length; x++) {
			if (whiteSpace[x] == c) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the matching close character for an opener, or 0 when c opens no block.
	 */
	public char isStartBlock(char c) {
		for (int x = 0; x < startStopBlocks.length; x++) {
			if (startStopBlocks[x][0] == c) {
				return startStopBlocks[x][1];
			}
		}
		return 0;
	}

	/**
	 * Returns false when startChar is not an opener at all.
	 */
	public boolean isStopBlock(char startChar, char c) {
		for (int x = 0; x < startStopBlocks.length; x++) {
			if (startStopBlocks[x][0] == startChar) {
				return startStopBlocks[x][1] == c;
			}
		}
		return false;
	}

	static String testSql = "SELECT\n" + "    re.employee_id,\n"
			+ "    re.first_name || ' ' || re.last_name AS full_name,\n" + "    re.department_name,\n"
			+ "    re.salary,\n" + "    re.salary_rank_in_dept,\n"
			+ "    ROUND(re.salary - re.avg_dept_salary, 2) AS salary_vs_dept_avg,\n"
			+ "    re.prev_hire_salary,\n" + "    COALESCE(ps.total_projects, 0) AS total_projects,\n"
			+ "    COALESCE(ps.completed_projects, 0) AS completed_projects,\n"
			+ "    COALESCE(ps.avg_project_budget, 0) AS avg_project_budget,\n"
			+ "    COALESCE(sp.total_orders, 0) AS total_orders,\n"
			+ "    COALESCE(sp.total_revenue, 0) AS total_revenue,\n"
			+ "    COALESCE(sp.avg_order_value, 0) AS avg_order_value,\n" + "    CASE\n"
			+ "        WHEN re.salary_rank_in_dept = 1 AND COALESCE(sp.total_revenue, 0) > 100000 THEN 'Top Performer'\n"
			+ "        WHEN re.salary > re.avg_dept_salary AND COALESCE(ps.completed_projects, 0) >= 3 THEN 'High Potential'\n"
			+ "        WHEN COALESCE(sp.total_orders, 0) = 0 THEN 'Needs Attention'\n"
			+ "        ELSE 'Standard'\n" + "    END AS performance_category\n"
			+ "FROM ranked_employees re\n"
			+ "LEFT JOIN project_stats ps ON re.employee_id = ps.employee_id\n"
			+ "LEFT JOIN sales_performance sp ON re.employee_id = sp.employee_id\n"
			+ "WHERE re.salary_rank_in_dept <= 5\n" + "  AND (ps.total_projects > 0 OR sp.total_orders > 0)\n"
			+ "ORDER BY\n" + "    re.department_name,\n" + "    re.salary_rank_in_dept,\n"
			+ "    sp.total_revenue DESC NULLS LAST;";

	/**
	 * Prints every token of the sample query, one per line.
	 */
	public static void main(String[] args) {
		SqlTokenizer t = new SqlTokenizer();
		t.parse(testSql);
		for (SqlToken st : t.sqlTokens) {
			System.out.println("Token: " + st.buf);
		}
	}

}
