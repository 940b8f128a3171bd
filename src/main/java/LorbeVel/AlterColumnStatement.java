package LorbeVel;

/**
 * Table change of type ALTER_COLUMN: the new definitions of the altered columns.
 */
public class AlterColumnStatement extends UpdateTarget {
	public AlterColumnStatement(ColumnList<ColumnDefinition> columns) {
		super(TableChangeType.ALTER_COLUMN, columns, false, false, false);
	}
}
