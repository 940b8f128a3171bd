package LorbeVel;

/**
 * One column of a result as the MySQL protocol describes it in a field packet: table and column
 * names (with the original names they stand for), character set, field type, flags, length and
 * decimals.
 */
public class ColumnMetadata {
	private final String schemaName;
	private final String tableName;
	private final String originalTableName;
	private final String columnName;
	private final String originalColumnName;
	private final int charsetIndex;
	private final int flags;
	private final int type;
	private final int columnLength;
	private final int decimals;

	public ColumnMetadata(String schemaName, String tableName, String originalTableName, String columnName,
			String originalColumnName, int charsetIndex, int flags, int type, int columnLength, int decimals) {
		this.schemaName = schemaName;
		this.tableName = tableName;
		this.originalTableName = originalTableName;
		this.columnName = columnName;
		this.originalColumnName = originalColumnName;
		this.charsetIndex = charsetIndex;
		this.flags = flags;
		this.type = type;
		this.columnLength = columnLength;
		this.decimals = decimals;
	}

	public String getSchemaName() {
		return this.schemaName;
	}

	public String getTableName() {
		return this.tableName;
	}

	public String getOriginalTableName() {
		return this.originalTableName;
	}

	public String getColumnName() {
		return this.columnName;
	}

	/** Same as getColumnName: the name the column's values are found under in a row. */
	public String getName() {
		return this.columnName;
	}

	public String getOriginalColumnName() {
		return this.originalColumnName;
	}

	public int getCharsetIndex() {
		return this.charsetIndex;
	}

	public int getFlags() {
		return this.flags;
	}

	/** The MySQL field type (253 for VAR_STRING, 3 for LONG, ...). */
	public int getType() {
		return this.type;
	}

	public int getColumnLength() {
		return this.columnLength;
	}

	public int getDecimals() {
		return this.decimals;
	}
}
