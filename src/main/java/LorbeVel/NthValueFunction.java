package LorbeVel;

public class NthValueFunction extends WindowFunctionBase
{
	public NthValueFunction(FunctionCall e, ColumnSpec iterator, QueryContext3 table)
	{
		super(e, iterator, table);
	}

	@Override
	protected ValueBase valueAt(Target aggValues, int colNum, boolean forFinish)
	{
		// A column index past the end yields a fresh zero-valued RunningAverage instead of
		// failing.
		return aggValues.size() <= colNum ? new RunningAverage(0.0) : (ValueBase) aggValues.getValue(colNum);
	}

	@Override
	public void prepare(String tableName, ConnectionPool schema, ConnectionPool columns, ConnectionPool primaryKey,
			boolean noForeignKeys) throws Exception
	{
		// Each check reports independently, so a table can trigger several notices.
		if (primaryKey == null)
		{
			onMissingPrimaryKey(tableName);
		}

		if (noForeignKeys)
		{
			onNoForeignKeys(tableName);
		}

		if (getOwner().hasDetails())
		{
			addDetails(tableName);
		}
	}

	@Override
	protected Row finish(ValueBase res, Row source) throws Exception
	{
		// The partition size, partition change and peer change come from the owning windowed
		// select, so the owner must be a WindowedSelect. Each row then counts toward the rank of
		// the rows after it.
		WindowedSelect w = (WindowedSelect) getOwner();
		((RunningAverage) res).updateAverage(w.getEndIndex(), w.isOrdered(), w.getFrameWidth() != 0);
		res.emit(1);
		return res;
	}

	@Override
	public int getKind()
	{
		return 8;
	}

	@Override
	public boolean isWindowed()
	{
		return true;
	}
}
