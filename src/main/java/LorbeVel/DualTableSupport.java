package LorbeVel;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * The one-row table DUAL (or DUMMY) that a query selecting only values reads: one column DUMMY of
 * type VARCHAR(1), as in the databases that have it.
 */
final class DualTableSupport {
	private DualTableSupport() {
	}

	static boolean isDualTableName(String name) {
		return ExpressionUtils.isDummyTable(name);
	}

	/** True for an unqualified DUAL or DUMMY. */
	static boolean isDualTable(String prefix, String suffix, String name) {
		return (prefix == null || prefix.isEmpty()) && (suffix == null || suffix.isEmpty()) && isDualTableName(name);
	}

	static ColumnSpec[] getDualColumns(String prefix, String suffix, String name) {
		return new ColumnSpec[] { new ColumnSpec(0, prefix, suffix, name, null, "DUMMY", null, Types.VARCHAR, 1, 0, 0, false,
				false, true, true, true, false, true, null, null, null) };
	}

	/** The java.sql.Types code of a SQL type name such as VARCHAR, INT or DECIMAL(10,2); VARCHAR when unknown. */
	static int toDataType(String sqlType) {
		if (sqlType == null || sqlType.trim().isEmpty())
			return Types.VARCHAR;
		String t = sqlType.trim().toUpperCase();
		int paren = t.indexOf('(');
		if (paren > 0)
			t = t.substring(0, paren).trim();
		switch (t) {
		case "INT":
			return Types.INTEGER;
		case "BOOL":
			return Types.BOOLEAN;
		case "STRING":
		case "TEXT":
			return Types.VARCHAR;
		case "DATETIME":
			return Types.TIMESTAMP;
		default:
			try {
				return JDBCType.valueOf(t.replace(' ', '_')).getVendorTypeNumber();
			}
			catch (IllegalArgumentException e) {
				return Types.VARCHAR;
			}
		}
	}
}
