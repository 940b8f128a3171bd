package LorbeVel;

import java.sql.Types;

/**
 * Maps Java class names to the JDBC type codes whose values they hold (the reverse of
 * TypeMapping.getClassName).
 */
final class SqlTypeUtil {
	private SqlTypeUtil() {
	}

	/**
	 * The JDBC type of values of the Java class with the given fully qualified name; VARCHAR for a
	 * class not listed.
	 */
	public static int fromJavaType(String javaType) {
		if (javaType == null)
			return Types.VARCHAR;
		switch (javaType) {
		case "boolean":
		case "java.lang.Boolean":
			return Types.BOOLEAN;
		case "byte":
		case "java.lang.Byte":
			return Types.TINYINT;
		case "short":
		case "java.lang.Short":
			return Types.SMALLINT;
		case "int":
		case "java.lang.Integer":
			return Types.INTEGER;
		case "long":
		case "java.lang.Long":
		case "java.math.BigInteger":
			return Types.BIGINT;
		case "float":
		case "java.lang.Float":
			return Types.REAL;
		case "double":
		case "java.lang.Double":
			return Types.DOUBLE;
		case "java.math.BigDecimal":
			return Types.DECIMAL;
		case "java.sql.Date":
		case "java.time.LocalDate":
			return Types.DATE;
		case "java.sql.Time":
		case "java.time.LocalTime":
			return Types.TIME;
		case "java.sql.Timestamp":
		case "java.util.Date":
		case "java.time.LocalDateTime":
			return Types.TIMESTAMP;
		case "[B":
		case "byte[]":
			return Types.BINARY;
		case "java.sql.Clob":
			return Types.CLOB;
		case "java.sql.Array":
			return Types.ARRAY;
		case "java.lang.Object":
			return Types.JAVA_OBJECT;
		default:
			return Types.VARCHAR;
		}
	}
}
