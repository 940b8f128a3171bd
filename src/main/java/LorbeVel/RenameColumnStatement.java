package LorbeVel;

/**
 * Table change of type RENAME_COLUMN: the column's old and new names.
 */
public class RenameColumnStatement extends UpdateTarget {
	private final ColumnRef oldColumn;
	private final ColumnRef newColumn;

	public RenameColumnStatement(ColumnRef oldColumn, ColumnRef newColumn) {
		super(TableChangeType.RENAME_COLUMN);
		this.oldColumn = oldColumn;
		this.newColumn = newColumn;
	}

	public ColumnRef getOldColumn() {
		return this.oldColumn;
	}

	public ColumnRef getNewColumn() {
		return this.newColumn;
	}

	public ColumnRef getFrom() {
		return getOldColumn();
	}

	public ColumnRef getTo() {
		return getNewColumn();
	}
}
