package LorbeVel;

/**
 * The table operations a batch writer runs in its transactions on a data access: creating a table
 * from column metadata and adding to an existing table the columns it lacks, with what the data
 * access itself can do (clone a table's definition).
 */
class TransactionHandle {
	/** What the data access can do on its own. */
	static final class Capabilities {
		/** Whether the data access creates a table as a copy of another one's definition. */
		boolean canCloneTable;
	}

	final Capabilities capabilities = new Capabilities();
	private final AbstractRealDbDataAccess access;

	TransactionHandle(AbstractRealDbDataAccess access) {
		this.access = access;
		try {
			this.capabilities.canCloneTable = access.getClass().getMethod("createTempTable", Expression.class, Expression.class,
					boolean.class, Context2.class).getDeclaringClass() != AbstractRealDbDataAccess.class;
		} catch (NoSuchMethodException e) {
			this.capabilities.canCloneTable = false;
		}
	}

	/** Creates the table with the given columns and their key columns as its primary key. */
	void createTable(Expression table, ColumnSpec[] columns, Context2 context) throws Exception {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.getPath()).append(" (");
		StringBuilder keys = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			sql.append(i > 0 ? ", " : "").append(columnDefinition(columns[i]));
			if (columns[i].isKey()) {
				keys.append(keys.length() > 0 ? ", " : "").append(this.access.quoteIdentifier(columns[i].getColumn()));
			}
		}
		if (keys.length() > 0) {
			sql.append(", PRIMARY KEY (").append(keys).append(')');
		}
		Bulk.execute(this.access, sql.append(')').toString());
	}

	/** Adds to the table each of the columns that it does not have yet (names compared without case). */
	void ensureSchema(Expression table, ColumnSpec[] columns, ColumnSpec[] existingColumns, Context2 context) throws Exception {
		for (ColumnSpec column : columns) {
			if (Bulk.indexOfColumn(existingColumns, column.getColumn(), false) < 0) {
				Bulk.execute(this.access, "ALTER TABLE " + table.getPath() + " ADD " + columnDefinition(column));
			}
		}
	}

	/** "name TYPE", with the size of character and binary types and the precision and scale of decimals. */
	private String columnDefinition(ColumnSpec column) throws Exception {
		String type = TypeNames.typeName(column.getDataType());
		switch (column.getDataType()) {
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
		case java.sql.Types.NCHAR:
		case java.sql.Types.NVARCHAR:
		case java.sql.Types.BINARY:
		case java.sql.Types.VARBINARY:
			if (column.getPrecision() > 0)
				type += "(" + column.getPrecision() + ")";
			break;
		case java.sql.Types.DECIMAL:
		case java.sql.Types.NUMERIC:
			if (column.getPrecision() > 0)
				type += "(" + column.getPrecision() + ", " + Math.max(column.getScale(), 0) + ")";
			break;
		default:
			break;
		}
		return this.access.quoteIdentifier(column.getColumn()) + " " + type;
	}
}
