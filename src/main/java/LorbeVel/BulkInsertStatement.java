package LorbeVel;

import java.sql.PreparedStatement;
import java.util.Vector;

class BulkInsertStatement extends AbstractBatchWriter
{
	private Vector<Vector> rows;
	
	public BulkInsertStatement(AbstractRealDbDataAccess connection, Logger4 logger, int timeout)
	{
		super(connection, logger, timeout);
	}

	@Override
	public IntArrayBuilder transfer(ResultSet2 resultSet2, Expression tableName, ColumnSpec[] columns, Integer[] columnIndexes, Context2 context)
			throws Exception
	{
		IntArrayBuilder resultStatistic = null;

		PreparedStatement statement = null;
		try
		{
			// All of the setup, the transaction and the row transfer run while holding the lock on
			// the underlying connection, so no other statement can interleave on it mid-transfer.
			synchronized (connection.getConnection())
			{
				statement  = prepareStatement2(tableName, columns, columnIndexes, context);

				// The batch size is clamped on a copy, so the caller's context keeps its own
				// value; a negative size becomes 0.
				Context2 context2 = context.copy();
				
				if (context2.batchSize<0)
					context2.batchSize = 0;
			    
				// A non-null bulk copy switches addBatchRow and executeBatchAndCount from JDBC
				// batching to buffering rows and sending them through the bulk copy.
				keyProvider = connection.createBulkCopy(context.bulkCopyType, context.bulkCopyOptions);
				if (keyProvider != null) 
				{
				    keyProvider.resolveTableName(tableName);
				    keyProvider.setColumns(Bulk.createColumnMapping(columns, columnIndexes));
				    if (logger != null)
				    	logger.log(5,
				    			LogCategory.BULK_COPY.forConnection(connection.getUserConnectionId())
					    					.withTag("[Insert Mode]"), "Use the BulkCopy mode to insert data to table {0}", keyProvider.getTableName());
				}
				
				// The auto-commit state is captured before the transaction begins so the finally
				// block can put it back whether the transfer commits or fails.
				boolean isAutoCommit = connection.isAutoCommit();
				try
				{
					Bulk.beginTransaction(connection, false, context.transactional, logger);

					try
					{
						connection.dropTableStructure(tableName, context);
					
						resultStatistic = transferRows(statement, resultSet2, columns, columnIndexes, context2);
					}
					finally
					{
						// ensureTable runs in a finally block, so it follows dropTableStructure
						// even when the transfer throws, and it runs before the commit or
						// rollback.
						connection.ensureTable(tableName, context);
					}

					Bulk.commitTransaction(connection, false, context.transactional, logger);
				}
				catch (Exception e)
				{
					// The exception is rethrown after the rollback, so callers still see the
					// original failure.
					Bulk.rollbackTransaction(connection, true, context.transactional, logger, e);

					throw e;
				}
				finally
				{
					Bulk.restoreAutoCommit(connection, isAutoCommit);
				}
			}
		}
		finally
		{
			if (statement != null)
			{
				statement.close();
			}
		}

		// With no statistics from the transfer, an empty Result is returned rather than null.
		if (resultStatistic == null)
			return new IntArrayBuilder();

		return resultStatistic;
	}
	
		
	
	@Override
	protected String buildStatementSql(Expression tableName, ColumnSpec[] columns, Integer[] columnIndexes, Context2 context) throws Exception
	{
		ColumnList<Column> insertColumns = new ColumnList<Column>();
		java.util.List<Expression2> values = new java.util.ArrayList<Expression2>();
		for (int i = 0; i < columns.length; i++)
		{
			// An index of -1 means the column is left out. Parameter names follow the position i,
			// not the mapped index, so skipped columns leave gaps: columns 0 and 2 mapped give @p1
			// and @p3.
			if (columnIndexes[i] != -1)
			{
				insertColumns.add(new ColumnRef(columns[columnIndexes[i]].getColumn()));
				values.add(new ColumnExpression("@p" + (i + 1)));
			}
		}
		ValuesStatement record = new ValuesStatement(null);
		record.setTable(tableName);
		record.setColumns(insertColumns);
		record.getRows().add(values.toArray(new Expression2[0]));

		return connection.buildSqlText(record);
	}

	
	@Override
	protected IntArrayBuilder executeBatchAndCount(PreparedStatement statement) throws Exception
	{
		// Without a bulk copy the plain JDBC batch path is used.
		if (keyProvider == null)
			return super.executeBatchAndCount(statement);

		IntArrayBuilder rs = new IntArrayBuilder();
		if (rows != null && rows.size()>0)
		{
			// LET'S CREATE A RESULT SET FROM ROWS:
    		CacheResultSet rs0 = Bulk.toRows(keyProvider.getColumns(), rows);
    		
    		Update update = new Update(rs0, connection.getDataConnection());
    		
    		keyProvider.writeToServer(update);
    		
    		// The count is the number of buffered rows that were sent. The buffer is cleared
    		// afterwards so the next flush starts empty; an empty or null buffer returns a Result
    		// with nothing set.
    		rs.length = rows.size();
    		
    		rows.clear();
		}
		return rs;
	}
	
	
	@Override
	protected void addBatchRow(PreparedStatement preparedStatement, Object[] row, int[] lengths) throws Exception
	{
		if (keyProvider == null)
			super.addBatchRow(preparedStatement, row, lengths);
		else
		{
			// LET'S SIMULATE BATCH ADD BY PACKING ROWS INTO A LIST
			if (rows == null)
				rows = new Vector<Vector>();
			
			// Each row is copied element by element into a new Vector, so the buffer does not
			// share the caller's array.
			Vector row2 = new Vector();
			for (int i=0; i<row.length; i++)
			{
				row2.add(row[i]);
			}
			rows.add(row2);
		}
	}
	
	
	
}
