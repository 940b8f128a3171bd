package LorbeVel;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * JDBC type helpers: type codes from names and the default display size, precision and scale of
 * each type.
 */
final class SqlTypes {
	private SqlTypes() {
	}

	/** Integer and floating point types. */
	public static boolean isNumeric(int type) {
		switch (type) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return true;
		default:
			return false;
		}
	}

	public static boolean isDecimal(int type) {
		return type == Types.DECIMAL || type == Types.NUMERIC;
	}

	/**
	 * The JDBC type code of a type name (e.g. VARCHAR, INT, DATETIME) or of a number; OTHER for an
	 * unknown name.
	 */
	public static int getTypeCode(String name) {
		if (name == null) {
			return Types.OTHER;
		}
		String n = name.trim().toUpperCase();
		int paren = n.indexOf('(');
		if (paren > 0) {
			n = n.substring(0, paren).trim();
		}
		try {
			return Integer.parseInt(n);
		} catch (NumberFormatException e) {
			// a name
		}
		switch (n) {
		case "INT":
			return Types.INTEGER;
		case "STRING":
		case "TEXT":
		case "NTEXT":
			return Types.VARCHAR;
		case "DATETIME":
		case "DATETIME2":
			return Types.TIMESTAMP;
		case "BOOL":
			return Types.BOOLEAN;
		case "LONG":
			return Types.BIGINT;
		case "NUMBER":
		case "MONEY":
			return Types.DECIMAL;
		case "SHORT":
			return Types.SMALLINT;
		case "BYTE":
			return Types.TINYINT;
		case "GUID":
		case "UUID":
			return Types.VARCHAR;
		default:
			try {
				return JDBCType.valueOf(n.replace(' ', '_')).getVendorTypeNumber();
			} catch (IllegalArgumentException e) {
				return Types.OTHER;
			}
		}
	}

	public static int parse(String name) {
		return getTypeCode(name);
	}

	public static int fromName(String name) {
		return getTypeCode(name);
	}

	/**
	 * Display size, precision and scale of a type. Given sizes (as text) replace the defaults;
	 * exact makes unreadable sizes an error instead of falling back to the defaults.
	 */
	public static int[] getDefaults(Object typeInfo, int type, String length, String precision, String scale,
			boolean exact) {
		int[] d;
		switch (type) {
		case Types.BIT:
		case Types.BOOLEAN:
			d = new int[] { 1, 1, 0 };
			break;
		case Types.TINYINT:
			d = new int[] { 4, 3, 0 };
			break;
		case Types.SMALLINT:
			d = new int[] { 6, 5, 0 };
			break;
		case Types.INTEGER:
			d = new int[] { 11, 10, 0 };
			break;
		case Types.BIGINT:
			d = new int[] { 20, 19, 0 };
			break;
		case Types.REAL:
			d = new int[] { 14, 7, 0 };
			break;
		case Types.FLOAT:
		case Types.DOUBLE:
			d = new int[] { 24, 15, 0 };
			break;
		case Types.NUMERIC:
		case Types.DECIMAL:
			d = new int[] { 40, 38, 0 };
			break;
		case Types.DATE:
			d = new int[] { 10, 10, 0 };
			break;
		case Types.TIME:
			d = new int[] { 8, 8, 0 };
			break;
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			d = new int[] { 23, 23, 3 };
			break;
		default:
			d = new int[] { 2000, 2000, 0 };
		}
		Integer l = size(length, exact);
		Integer p = size(precision, exact);
		Integer s = size(scale, exact);
		if (l != null) {
			d[0] = l;
			if (p == null && !isNumeric(type) && !isDecimal(type)) {
				d[1] = l;
			}
		}
		if (p != null) {
			d[1] = p;
			if (isDecimal(type)) {
				d[0] = p + 2;
			}
		}
		if (s != null) {
			d[2] = s;
		}
		return d;
	}

	public static int[] describe(Object typeInfo, int type, String length, String precision, String scale,
			boolean exact) {
		return getDefaults(typeInfo, type, length, precision, scale, exact);
	}

	private static Integer size(String text, boolean exact) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		try {
			return Integer.valueOf(text.trim());
		} catch (NumberFormatException e) {
			if (exact) {
				throw new IllegalArgumentException("The size [" + text + "] is not a number.");
			}
			return null;
		}
	}
}
