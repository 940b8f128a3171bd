package LorbeVel;

/**
 * Walks the results of a multi-statement script one statement at a time, passing cursor calls to
 * the current result.
 */
public class StatementCursor implements ResultSequence, ResultSet2
{
	private ScriptStatement statement;
	private ResultSet2 current;

	public StatementCursor (ScriptStatement statement, ResultSet2 rs) throws ODataException
	{
		this.statement = statement;
		this.current = rs;
	}

	@Override
	public boolean advance () throws ODataException
	{
		try {
			// The previous result is closed before the next statement runs, so only one result is
			// open at a time.
			if (current != null)
				current.close();

			if (statement.getExecutor() != null)
				statement.getExecutor().reset();

			if (statement.isClosed() || !statement.hasMoreStatements())
				return false;

			Executor executor = statement.getExecutor();
			if (executor == null)
				throw ErrorFactory5.create(ErrorCategory.CORE, "No statement to execute.");

			ResultSet2 result = executor.execute(statement.getParameters());
			// A statement that returns no result ends the walk, even if more statements remain.
			if (result == null)
				return false;

			current = result;
			return true;
		} catch (Exception e) {
			throw ErrorFactory5.wrap(e, ErrorCategory.CORE);
		}
	}

	@Override
	public boolean isBatchResult ()
	{
		if (current != null) {
			if(current instanceof BatchResult)
				return true;
		}
		return false;
	}

	@Override
	public boolean next () throws ODataException
	{
		try {
			if (current == null)
				return false;
			return current.next();
		} catch (Exception e) {
			throw ErrorFactory5.wrap(e, ErrorCategory.CORE);
		}
	}

	@Override
	public boolean previous () throws ODataException
	{
		try {
			if (current == null)
				return false;
			return current.previous();
		} catch (Exception e) {
			throw ErrorFactory5.wrap(e, ErrorCategory.CORE);
		}
	}

	@Override
	public boolean absolute (int offset) throws ODataException
	{
		try {
			if (current == null)
				return false;
			return current.absolute(offset);
		} catch (Exception e) {
			throw ErrorFactory5.wrap(e, ErrorCategory.CORE);
		}
	}

	@Override
	public void close () throws ODataException
	{
		try {
			if (current != null)
				current.close();
			if (statement != null)
				statement.close();
		} catch (Exception e) {
			throw ErrorFactory5.wrap(e, ErrorCategory.CORE);
		}
	}

	@Override
	public ColumnSpec[] getColumns () throws ODataException
	{
		try {
			if (current == null)
				return null;
			return current.getColumns();
		} catch (Exception e) {
			throw ErrorFactory5.wrap(e, ErrorCategory.CORE);
		}
	}

	@Override
	public Object getObject (int col) throws ODataException
	{
		try {
			// Unlike the other accessors, this has no null check, so it fails when there is no
			// current result.
			return current.getObject(col);
		} catch (Exception e) {
			throw ErrorFactory5.wrap(e, ErrorCategory.CORE);
		}
	}

	@Override
	public Object getValue (int row, int col) throws Exception
	{
		try {
			return current.getValue(row, col);
		} catch (Exception e) {
			throw ErrorFactory5.wrap(e, ErrorCategory.CORE);
		}
	}

	@Override
	public int getRowCount ()
	{
		if (current != null)
			return current.getRowCount();
		return 0;
	}

	@Override
	public int getTotalRows() throws Exception
	{
		if (current != null)
			return current.getTotalRows();
		return -1;
	}

	@Override
	public void setHandler (ResultHandler handler)
	{
		current.setHandler(handler);
	}

	public ResultSet2 getCurrent ()
	{
		return current;
	}
}

// EOF
