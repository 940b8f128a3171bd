package LorbeVel;

/**
 * Table change of type DROP_COLUMN: the dropped columns, and whether IF EXISTS was given.
 */
public class DropColumnStatement extends UpdateTarget {
	public DropColumnStatement(ColumnList<ColumnDefinition> columns, boolean ifExists) {
		super(TableChangeType.DROP_COLUMN, columns, false, ifExists, false);
	}
}
