package LorbeVel;

import java.sql.Types;

/**
 * The MySQL protocol field of a table column, from the row ColumnsMetadataQuery.fetchColumns makes
 * for it.
 */
final class ColumnDescriptors {
	private static final int UTF8_COLLATION = 33;
	/** Field flags: NOT NULL and PRIMARY KEY. */
	private static final int NOT_NULL_FLAG = 1;
	private static final int PRI_KEY_FLAG = 2;

	private ColumnDescriptors() {
	}

	/**
	 * The field of the column row: its length is the column size (or lengthLimit when the size is
	 * not known) times maxLength, the most bytes one character takes.
	 */
	static ColumnMetadata fromRow(Parameters row, int maxLength, int lengthLimit) throws ODataException {
		String table = row.get("TableName");
		String column = row.get("ColumnName");
		int size = StringUtils.toInt(row.get("ColumnSize"), 0);
		int dataType = StringUtils.toInt(row.get("DataType"), Types.VARCHAR);
		int flags = (StringUtils.toBoolean(row.get("IsNullable"), true) ? 0 : NOT_NULL_FLAG)
				| (StringUtils.toBoolean(row.get("IsKey"), false) ? PRI_KEY_FLAG : 0);
		int length = (size > 0 ? size : lengthLimit) * maxLength;
		return new ColumnMetadata("", table, table, column, column, UTF8_COLLATION, flags,
				MySqlTypes.mysqlTypeCode(dataType), length, 0);
	}
}
