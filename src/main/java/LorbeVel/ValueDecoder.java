package LorbeVel;

import java.sql.Types;

/** Maps the type names ValueTypeDetector reports to SQL type codes. */
final class ValueDecoder {

	private ValueDecoder() {
	}

	/** The SQL type of a detected type name; "string", "unknown" and other names are VARCHAR. */
	static int toSqlType(String typeName) {
		if (typeName == null) {
			return Types.VARCHAR;
		}
		switch (typeName) {
		case "integer":
			return Types.INTEGER;
		case "long":
			return Types.BIGINT;
		case "double":
			return Types.DOUBLE;
		case "currency":
		case "decimal":
			return Types.DECIMAL;
		case "boolean":
			return Types.BOOLEAN;
		case "date":
			return Types.DATE;
		case "time":
			return Types.TIME;
		case "datetime":
			return Types.TIMESTAMP;
		default:
			return Types.VARCHAR;
		}
	}
}
