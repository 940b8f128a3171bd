package LorbeVel;

/**
 * A table change carrying only the new table name; its column list is empty and its flags are all
 * false.
 */
public final class RenameTableStatement extends UpdateTarget
{
	private TableName table;

	public RenameTableStatement(TableName table)
	{
		super(TableChangeType.RENAME_TABLE, new RowList<ColumnDefinition>(), false, false, false);
		this.table = table;
	}

	public RenameTableStatement(String table)
	{
		super(TableChangeType.RENAME_TABLE, new RowList<ColumnDefinition>(), false, false, false);
		// Builds a TableName from the plain string.
		this.table = TableName.builder(table).build();
	}

	public TableName getTable()
	{
		return table;
	}

	public void setTable(TableName table)
	{
		this.table = table;
	}

}
