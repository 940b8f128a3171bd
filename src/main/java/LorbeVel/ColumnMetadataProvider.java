package LorbeVel;

/**
 * The columns of the result of SHOW COLUMNS, named as the rows of ColumnsMetadataQuery hold their
 * values; SHOW FULL COLUMNS adds the collation, privileges and comment.
 */
final class ColumnMetadataProvider {
	private static final int UTF8_CHARSET = 33;
	private static final int VAR_STRING = 253;

	private ColumnMetadataProvider() {
	}

	/** The columns of SHOW COLUMNS, or of SHOW FULL COLUMNS when full is set. */
	static ColumnMetadata[] getColumns(boolean full) {
		String[] names = full
				? new String[] { "FIELD", "TYPE", "COLLATION", "NULL", "KEY", "DEFAULT", "EXTRA", "PRIVILEGES", "COMMENT" }
				: new String[] { "FIELD", "TYPE", "NULL", "KEY", "DEFAULT", "EXTRA" };
		ColumnMetadata[] columns = new ColumnMetadata[names.length];
		for (int i = 0; i < names.length; i++) {
			columns[i] = new ColumnMetadata("", "COLUMNS", "COLUMNS", names[i], names[i], UTF8_CHARSET, 0, VAR_STRING,
					256, 0);
		}
		return columns;
	}
}
