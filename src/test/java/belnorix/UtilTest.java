/*
 * Checks that the SQL tokenizer parses a statement holding a 9000-character quoted literal without
 * throwing.
 */
package belnorix;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import org.junit.jupiter.api.Test;

import belnorix.db.common.SqlTokenizer;

/**
 * The shared helpers: SQL tokenizing.
 */
public class UtilTest {

	@Test
	public void tokenizerTakesALongLiteral() {
		assertDoesNotThrow(() -> new SqlTokenizer().parse("select '" + "x".repeat(9000) + "' from t"));
	}
}
