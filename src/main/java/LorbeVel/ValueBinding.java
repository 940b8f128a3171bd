package LorbeVel;

/**
 * Holds one value binding of a script; the set method used determines its kind.
 */
class ValueBinding
{
	private ScriptRunner owner;

	private Object sourceData; // Data source
	private int kind;
	private String tableName;
	private String columnName;
	private String dataType;
	private int[] columnIndexes;
	private int rowStart;
	private int rowEnd;
	private int columnIndex;
	private String text;

	ValueBinding (ScriptRunner script)
	{
		owner = script;
		// The binding records the data that is current when it is created; later changes to the
		// script do not affect it.
		sourceData = script.currentData;
	}

	void setIndexed (String tableName, String columnName, String dataType, int[] columnIndexes)
	{
		// The kind marks which setter was called last: 1 indexed, 2 row range, 3 indexed text, 4
		// column name, 5 named. 0 means unset.
		kind = 1;
		this.tableName = tableName;
		this.columnName = columnName;
		this.dataType = dataType;
		this.columnIndexes = columnIndexes;
	}

	void setRowRange (String tableName, String columnName, String dataType, int start, int end)
	{
		kind = 2;
		this.tableName = tableName;
		this.columnName = columnName;
		this.dataType = dataType;
		rowStart = start;
		rowEnd = end;
	}

	void setIndexedText (int columnIndex, String text)
	{
		kind = 3;
		this.columnIndex = columnIndex;
		this.text = text;
	}

	void setColumnName (String name)
	{
		kind = 4;
		columnName = name;
	}

	void setNamed (String tableName, String columnName, String dataType)
	{
		kind = 5;
		this.tableName = tableName;
		this.columnName = columnName;
		this.dataType = dataType;
	}

	boolean isUnset ()
	{
		return (kind == 0);
	}
}

// EOF
