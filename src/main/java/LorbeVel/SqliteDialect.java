package LorbeVel;

/**
 * SQLite dialect with no connection and the default transaction mode.
 */
class SqliteDialect extends Database
{

	public SqliteDialect()
	{
		super(null);
		setTransaction(SqlDialect.DEFAULT.getTransactionMode());
	}

    @Override
	public String getDriverName()
	{
		return "Sqlite";
	}
	
    @Override
	public Database createCopy()
	{
		return new SqliteDialect();
	}
	
    /**
     * Cloning builds a new default instance, so no state of this instance is copied.
     */
    @Override
	public Object clone() throws CloneNotSupportedException
	{
		return createCopy();
	}

}
