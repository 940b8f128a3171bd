package LorbeVel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Types;

import org.junit.jupiter.api.Test;

class JdbcTypeCodesTest {

	@Test
	void aTypeIsLaterWhenTheOtherComesFirstInThePrecedenceTable() {
		assertTrue(JdbcTypeCodes.resolveTypeOrder(Types.VARCHAR, Types.INTEGER));
		assertFalse(JdbcTypeCodes.resolveTypeOrder(Types.INTEGER, Types.VARCHAR));
		assertTrue(JdbcTypeCodes.resolveTypeOrder(Types.BIGINT, Types.DECIMAL));
		assertFalse(JdbcTypeCodes.resolveTypeOrder(Types.DOUBLE, Types.TIMESTAMP));
		assertFalse(JdbcTypeCodes.resolveTypeOrder(Types.INTEGER, Types.INTEGER));
	}
}
