package LorbeVel;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers for bulk transfers into a database: transaction steps around a transfer, table
 * operations (drop, rename, copy, clear), column lookup and the wider types used for unsigned
 * and unmapped numeric columns.
 */
final class Bulk {
	private Bulk() {
	}

	// ---- transactions ----

	/**
	 * A transfer runs in a transaction unless the transactional setting is Boolean false; any
	 * other setting (options, operation, log level) keeps the transaction.
	 */
	private static boolean isTransactional(Object transactional) {
		return !Boolean.FALSE.equals(transactional);
	}

	/** Turns auto-commit off and begins a transaction. */
	public static void beginTransaction(Connection3 connection, boolean log, Object transactional, Object logger)
			throws Exception {
		if (isTransactional(transactional)) {
			connection.setAutoCommit(false);
			connection.beginTransaction();
		}
	}

	public static void begin(Connection3 connection, boolean log, Object transactional, Object logger)
			throws Exception {
		beginTransaction(connection, log, transactional, logger);
	}

	public static void beginBulk(Connection3 connection, boolean log, Object transactional, Object logger)
			throws Exception {
		beginTransaction(connection, log, transactional, logger);
	}

	public static void beginOperation(Connection3 connection, boolean log, Object transactional, Object logger)
			throws Exception {
		beginTransaction(connection, log, transactional, logger);
	}

	public static void commitTransaction(Connection3 connection, boolean log, Object transactional, Object logger)
			throws Exception {
		if (isTransactional(transactional)) {
			connection.commitTransaction();
		}
	}

	public static void commit(Connection3 connection, boolean log, Object transactional, Object logger)
			throws Exception {
		commitTransaction(connection, log, transactional, logger);
	}

	public static void endBulk(Connection3 connection, boolean log, Object transactional, Object logger)
			throws Exception {
		commitTransaction(connection, log, transactional, logger);
	}

	public static void endOperation(Connection3 connection, boolean log, Object transactional, Object logger)
			throws Exception {
		commitTransaction(connection, log, transactional, logger);
	}

	/**
	 * Rolls the transaction back after the given failure. A failing rollback is added to the
	 * failure as suppressed, so the caller still rethrows the original error.
	 */
	public static void rollbackTransaction(Connection3 connection, boolean log, Object transactional, Object logger,
			Throwable cause) {
		if (!isTransactional(transactional)) {
			return;
		}
		try {
			connection.rollbackTransaction();
		} catch (Exception e) {
			if (cause != null && cause != e) {
				cause.addSuppressed(e);
			}
		}
	}

	public static void rollback(Connection3 connection, boolean log, Object transactional, Object logger,
			Throwable cause) {
		rollbackTransaction(connection, log, transactional, logger, cause);
	}

	public static void failBulk(Connection3 connection, boolean log, Object transactional, Object logger,
			Throwable cause) {
		rollbackTransaction(connection, log, transactional, logger, cause);
	}

	public static void failOperation(Connection3 connection, boolean log, Object transactional, Object logger,
			Throwable cause) {
		rollbackTransaction(connection, log, transactional, logger, cause);
	}

	public static void setAutoCommit(Connection3 connection, boolean autoCommit) throws Exception {
		connection.setAutoCommit(autoCommit);
	}

	/** Puts back the auto-commit mode saved before a transfer step. */
	public static void restoreAutoCommit(Connection3 connection, boolean autoCommit) throws Exception {
		setAutoCommit(connection, autoCommit);
	}

	// ---- tables ----

	/** Runs a statement that returns no rows. */
	static void execute(Connection3 connection, String sql) throws Exception {
		ResultHandle statement = connection.createStatement(new QueryRef(ExprParser.parse(sql), AbstractStatement.QUERY));
		try {
			ResultSet2 result = connection.execute(statement, null, 0);
			if (result != null) {
				result.close();
			}
		} finally {
			connection.closeStatement(statement);
		}
	}

	public static void dropTable(Connection3 connection, TableName table) throws Exception {
		execute(connection, "DROP TABLE " + table.getPath());
	}

	/** True when the table has columns in the database. */
	public static boolean tableExists(Connection3 connection, TableName table) {
		try {
			ColumnSpec[] columns = connection.getColumns3(table.getPrefix(), table.getSuffix(), table.getName(), null);
			return columns != null && columns.length > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static void renameTable(Connection3 connection, TableName from, TableName to) throws Exception {
		execute(connection, "ALTER TABLE " + from.getPath() + " RENAME TO " + to.getPath());
	}

	/** Copies all rows of one table into another with the same columns. */
	public static void copyRows(Connection3 connection, TableName from, TableName to) throws Exception {
		execute(connection, "INSERT INTO " + to.getPath() + " SELECT * FROM " + from.getPath());
	}

	public static void truncateTable(Connection3 connection, TableName table) throws Exception {
		execute(connection, "TRUNCATE TABLE " + table.getPath());
	}

	public static void clearRows(Connection3 connection, TableName table) throws Exception {
		execute(connection, "DELETE FROM " + table.getPath());
	}

	// ---- columns ----

	/** The position of the named column; -1 when there is none. */
	public static int indexOfColumn(ColumnSpec[] columns, String name, boolean caseSensitive) {
		if (columns == null || name == null) {
			return -1;
		}
		for (int i = 0; i < columns.length; i++) {
			String column = columns[i].getColumn();
			if (caseSensitive ? name.equals(column) : name.equalsIgnoreCase(column)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The columns a bulk copy sends, in the order the batch writers bind them: the table column of
	 * each mapped index, skipping those marked -1.
	 */
	public static Column[] createColumnMapping(ColumnSpec[] columns, Integer[] columnIndexes) {
		java.util.List<Column> mapped = new java.util.ArrayList<Column>();
		for (int i = 0; i < columnIndexes.length; i++) {
			if (columnIndexes[i] != -1) {
				ColumnSpec spec = columns[columnIndexes[i]];
				Column column = new Column(spec.getColumn(), spec.getColumn(), false);
				column.setInfo(new ColumnInfo(spec));
				mapped.add(column);
			}
		}
		return mapped.toArray(new Column[0]);
	}

	/** The buffered rows of a bulk copy as a result with the columns the bulk copy sends. */
	public static ResultSetCursor toRows(Column[] columns, java.util.Vector<java.util.Vector> rows) {
		ColumnSpec[] specs = new ColumnSpec[columns.length];
		for (int i = 0; i < columns.length; i++) {
			specs[i] = columns[i].getInfo().getColumn();
		}
		ResultSetCursor result = new ResultSetCursor(specs, null);
		for (java.util.Vector row : rows) {
			result.addRow(row.toArray());
		}
		return result;
	}

	public static int findColumnIndex(ColumnSpec[] columns, String name, boolean ignoreCase) {
		return indexOfColumn(columns, name, !ignoreCase);
	}

	/** Column matching mode 1 compares names case-sensitively, any other mode ignores case. */
	public static int findColumnIndex(ColumnSpec[] columns, String name, int columnMatching) {
		return indexOfColumn(columns, name, columnMatching == 1);
	}

	/** A merge key is the configured key column, or a key column when none is configured. */
	public static boolean isMergeKey(ColumnSpec column, Context2 context) {
		if (context != null && context.keyColumn != null && !context.keyColumn.isEmpty()) {
			return context.keyColumn.equalsIgnoreCase(column.getColumn());
		}
		return column.isKey();
	}

	// ---- types and values ----

	/** The next wider signed type of an integer type (unsigned codes included); others stay. */
	public static int getWiderType(int type) {
		switch (type) {
		case Types.TINYINT:
		case 994:
			return Types.SMALLINT;
		case Types.SMALLINT:
		case 1005:
			return Types.INTEGER;
		case Types.INTEGER:
		case 1004:
			return Types.BIGINT;
		case Types.BIGINT:
		case 995:
			return Types.DECIMAL;
		default:
			return type;
		}
	}

	/** The type that holds all values of the unsigned form of the given type. */
	public static int toUnsignedType(int type) {
		return getWiderType(type);
	}

	/** The type tried when the database has no mapping for a numeric type. */
	public static int widenNumericType(int type) {
		switch (type) {
		case Types.REAL:
		case Types.FLOAT:
			return Types.DOUBLE;
		case Types.DOUBLE:
			return Types.DECIMAL;
		default:
			return getWiderType(type);
		}
	}

	/** The time part of a time or date-time text, e.g. "10:20:30" of "1970-01-01 10:20:30". */
	public static String normalizeTime(String text) {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		int space = t.lastIndexOf(' ');
		if (space >= 0 && t.indexOf(':') > space) {
			t = t.substring(space + 1);
		}
		int t_ = t.indexOf('T');
		if (t_ >= 0 && t.indexOf(':') > t_) {
			t = t.substring(t_ + 1);
		}
		return t;
	}

	/** Text of a value for logs; dates use the given pattern. */
	public static String formatValue(Object value, String pattern) {
		if (value instanceof DateTimeValue) {
			value = ((DateTimeValue) value).toDate();
		}
		if (value instanceof Date) {
			return new SimpleDateFormat(pattern).format((Date) value);
		}
		if (value instanceof byte[]) {
			StringBuilder sb = new StringBuilder("0x");
			for (byte b : (byte[]) value) {
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		}
		return String.valueOf(value);
	}

	/** The timestamp of a local date-time in the given zone (the default zone when null). */
	public static Timestamp toTimestamp(LocalDateTime value, TimeZone zone) {
		TimeZone tz = zone == null ? TimeZone.getDefault() : zone;
		return Timestamp.from(value.atZone(tz.toZoneId()).toInstant());
	}
}
