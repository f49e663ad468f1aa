package belnorix.db.common;

/**
 * MariaDB and sqlite3 select query parser
 * The query must arrive already chopped into tokens.
 * there are sub-components to the select query syntax.
 */
public class SelectSqlParser {
	
}
