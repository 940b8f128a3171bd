package LorbeVel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Base for writers that stream rows from a result set into a prepared statement, optionally
 * batching, committing in transactions and skipping duplicate keys.
 */
abstract class AbstractBatchWriter
{
    protected AbstractRealDbDataAccess connection;

    protected Logger4 logger;

    /**
     * Passed in by the constructor and stored; nothing in this class reads it.
     */
    protected int mode;

    /**
     * Keys seen during the last transferRows call; a fresh map is created on each call.
     */
    protected HashMap<String, Object> rowKeys;

    protected BulkCopyWriter keyProvider;

    protected java.text.NumberFormat formatter;

    protected TransactionHandle transaction;

    protected AbstractBatchWriter(AbstractRealDbDataAccess connection, Logger4 logger, int mode)
    {
        this.connection = connection;
        this.logger = logger;
        this.mode = mode;
        this.transaction = new TransactionHandle(connection);
    }

    public abstract IntArrayBuilder transfer(ResultSet2 resultset, Expression table, ColumnSpec[] tableColumns,
        Integer[] sourceColumnIndexes, Context2 context) throws Exception;

    public void setTransaction(TransactionHandle transaction)
    {
        this.transaction = transaction;
    }

    /**
     * Binds each mapped row to the prepared statement and returns the affected-row counts; on
     * failure, rolls back when a transaction is used and rethrows a wrapped exception.
     */
    protected IntArrayBuilder transferRows(PreparedStatement preparedStatement, ResultSet2 resultset, ColumnSpec[] tableColumns,
        Integer[] sourceColumnIndexes, Context2 context) throws Exception
    {
        // initialize result
        IntArrayBuilder ret = new IntArrayBuilder();

        // get batch size and transaction size
        int batchSize = context.batchSize;
        int transactionSize = context.transactionSize;
        // A nonzero transaction size is raised to at least the batch size; for example, batch 500
        // with transaction 200 commits every 500 rows.
        if (transactionSize > 0 && transactionSize < batchSize)
        {
            transactionSize = batchSize;
        }

        // get resultset columns
        ColumnSpec[] sourceColumns = resultset.getColumns();

        // check whether processing on the length of text is needed
        boolean isProcessLengthRequired = context.hasOption(2) && tableColumns != null && tableColumns.length > 0
            && connection.getDriver().limitsTextLength();

        // set query timer
        connection.applyQueryTimeout(preparedStatement, context.queryTimeout);

        // Records whether auto-commit was switched off here, so the finally block only turns it
        // back on in that case.
        boolean autoCommitSuspended = false;
        if (context.useTransaction) // begin transaction
        {
            autoCommitSuspended = suspendAutoCommit();
        }

        // Only mapped columns (index not -1) become statement parameters, so parameter positions
        // differ from column positions when gaps exist.
        int length = 0;
        for (int i = 0; i < sourceColumnIndexes.length; i++)
        {
            if (sourceColumnIndexes[i] != -1)
            {
                length++;
            }
        }
        Object[] parameters = new Object[length];
        int[] parameterDataTypes = new int[length]; // source types
        int[] parameterDataTypes2 = new int[length]; // table types
        boolean[] assertdataLengthTypes = null;

        rowKeys = new HashMap<String, Object>();

        int count = 0;
        int keyColumnCount = 0;

        StringBuilder primarykeyBuilder = null;
        boolean hasPrimaryKey = hasPrimaryKey(tableColumns);
        if (context.skipDuplicates && hasPrimaryKey)
        {
            primarykeyBuilder = new StringBuilder();
        }

        // create table column mapping
        Integer[] tableColumnIndexes = new Integer[tableColumns.length];
        // Loops over sourceColumnIndexes but writes into an array sized by tableColumns, so the
        // two arrays need the same length.
        for (int i = 0; i < sourceColumnIndexes.length; i++)
        {
            tableColumnIndexes[i] = Bulk.findColumnIndex(resultset.getColumns(), tableColumns[i].getColumn(), context.columnMatching);
        }

        // create converter
        ValueCaster[] converters = new ValueCaster[sourceColumnIndexes.length];
        for (int i = 0; i < sourceColumnIndexes.length; i++)
        {
            if (sourceColumnIndexes[i] != -1)
            {
                // A converter is built only for mapped columns; a null entry makes the row loop
                // use castValue instead.
                converters[i] = ValueCasters.create(sourceColumns[tableColumnIndexes[sourceColumnIndexes[i]]],
                    tableColumns[sourceColumnIndexes[i]], context, getFormatter(context.localeName));
            }
        }

        // create unsigned table
        boolean[] isUnsigned = new boolean[sourceColumns.length];
        for (int i = 0; i < sourceColumns.length; i++)
        {
            isUnsigned[i] = StringUtils.toBoolean(sourceColumns[i].lookup("isUnsigned"), false);
        }

        // check whether converting datetime to LocalDateTime
        boolean[] isLocalDateTime = new boolean[sourceColumns.length];
        if (context.useLocalDateTime)
        {
            for (int i = 0; i < sourceColumns.length; i++)
            {
                isLocalDateTime[i] = StringUtils.toBoolean(sourceColumns[i].lookup("IsLocalDateTime"), false);
            }
        }

        try
        {
            LogCategory userConnectionId = LogCategory.TRANSFER.forConnection(connection.getUserConnectionId());

            boolean loggerIsNotNull = logger != null;
            boolean isConversionLoggable = loggerIsNotNull && logger.isEnabled(1, userConnectionId);
            boolean isWarningLoggable = loggerIsNotNull && logger.isEnabled(2, userConnectionId);
            boolean isTraceLoggable = loggerIsNotNull && logger.isEnabled(5, userConnectionId);

            long t = 0;
            long elapsedCommitTime = 0;
            long totalNext = 0; // next time of the current batch
            long totalCache = 0; // process time of the current batch
            long sumNext = 0;
            long sumCache = 0;
            long totalCommit = 0;

            t = System.currentTimeMillis();

            StringBuilder trace = null;
            while (resultset.next())
            {
                long now = System.currentTimeMillis();
                totalNext += now - t;
                t = now;

                count++;

                // Checks for cancellation on rows 1, 101, 201 and so on, to keep the cost low.
                if (context.progress != null && (count - 1) % 100 == 0)
                {
                    if (!ProgressTracker.checkRunning(context.progress))
                    {
                        throw new Exception("Operation interrupted.");
                    }
                }

                if (isTraceLoggable)
                {
                    trace = null;
                }

                // cache the parameter values
                int index = 0;
                // The key column count is reset on every row because it is compared with the
                // parameter count after the columns are read.
                keyColumnCount = 0;
                for (int i = 0; i < sourceColumnIndexes.length; i++)
                {
                    Object value = null;

                    // ignore unmapped column
                    if (sourceColumnIndexes[i] == -1)
                    {
                        continue;
                    }

                    // get index of the source column
                    ColumnSpec sourceColumnHeader = sourceColumns[tableColumnIndexes[sourceColumnIndexes[i]]];

                    // try setting data type from meta-data for the first row
                    if (count == 1)
                    {
                        parameterDataTypes[index] = sourceColumnHeader.getDataType();
                        parameterDataTypes2[index] = tableColumns[sourceColumnIndexes[i]].getDataType();
                    }

                    if (isUnsigned[tableColumnIndexes[sourceColumnIndexes[i]]])
                    {
                        value = resultset.getValue(tableColumnIndexes[sourceColumnIndexes[i]], Bulk.toUnsignedType(parameterDataTypes[index]));
                    }
                    else
                    {
                        if (isLocalDateTime[tableColumnIndexes[sourceColumnIndexes[i]]])
                        {
                            // Reads local date-time columns with a fixed type code instead of the
                            // column's own type.
                            value = resultset.getValue(tableColumnIndexes[sourceColumnIndexes[i]], 132183);
                        }
                        else
                        {
                            value = resultset.getValue(tableColumnIndexes[sourceColumnIndexes[i]], parameterDataTypes[index]);
                        }
                    }

                    if (converters[i] != null)
                    {
                        value = converters[i].cast(value, context);
                    }
                    else
                    {
                        try
                        {
                            value = castValue(value, sourceColumnHeader, context);
                        }
                        catch (Exception e)
                        {
                            if (isConversionLoggable)
                            {
                                logger.log(1,
                                    userConnectionId,
                                    Messages.format("The value [{0}] for column [{1}] is not suitable for type: [{2}].",
                                        new Object[] {
                                            value == null ? "<NULL>" : value + "",
                                            sourceColumnHeader.getColumn(),
                                            sourceColumnHeader.getSystemDataType()
                                        }));
                            }
                            // A failed fallback cast binds NULL instead of aborting the row; the
                            // failure is only logged.
                            value = null;
                        }
                    }

                    // truncate text if needed
                    if (isProcessLengthRequired && value != null && (parameterDataTypes[index] == java.sql.Types.VARCHAR || parameterDataTypes[index] == java.sql.Types.CHAR)
                        && !sourceColumnHeader.isFixedScale())
                    {
                        ColumnSpec sourceColumn = tableColumns[sourceColumnIndexes[i]];
                        String str = value.toString();
                        boolean[] truncated = new boolean[1];
                        truncated[0] = false;
                        // A precision of -1 or 0 means no limit, so the text is neither truncated
                        // nor checked.
                        if (sourceColumn.getPrecision() != -1 && sourceColumn.getPrecision() != 0)
                        {
                            if (context.hasDataFlag(2))
                            {
                                // Precision is divided by bytesPerChar to get a character limit;
                                // for example, 100 bytes at 2 bytes per char gives 50 characters.
                                value = connection.truncateText(str, sourceColumn.getPrecision() / context.bytesPerChar, truncated);
                            }
                            else
                            {
                                // just check
                                connection.truncateText(str, sourceColumn.getPrecision() / context.bytesPerChar, truncated);
                            }
                        }

                        if (truncated[0])
                        {
                            if (isWarningLoggable)
                            {
                                // The warning flags are allocated lazily, and each column warns
                                // only once per transfer.
                                if (assertdataLengthTypes == null)
                                {
                                    assertdataLengthTypes = new boolean[tableColumns.length];
                                }
                                if (!assertdataLengthTypes[i])
                                {
                                    assertdataLengthTypes[i] = true;
                                    logger.log(2,
                                        userConnectionId,
                                        "Warning: The size of data for the column '{0}' with size '{1}' is too large and {2} truncated to '{3}'.",
                                        sourceColumn.getColumn(),
                                        str.length() + "",
                                        truncated[0] ? "is" : "may be",
                                        sourceColumn.getPrecision() + "");
                                }
                            }

                            // throw exception?
                            if (!context.hasDataFlag(2) && context.hasErrorFlag(1))
                            {
                                throw new Exception("Warning: The size of string data for the column '" + sourceColumn.getColumn()
                                    + "' with size '" + str.length() + "' is too large.");
                            }
                        }
                    }
                    else if (value != null && (parameterDataTypes[index] == java.sql.Types.BINARY || parameterDataTypes[index] == java.sql.Types.VARBINARY || parameterDataTypes[index] == java.sql.Types.LONGVARBINARY)
                        && !sourceColumnHeader.isFixedScale())
                    {
                        // truncate binary data if needed
                        ColumnSpec tableColumn = tableColumns[sourceColumnIndexes[i]];
                        if (tableColumn.getPrecision() != -1 && tableColumn.getPrecision() != 0)
                        {
                            if (value instanceof byte[])
                            {
                                byte[] bytes = (byte[])value;
                                if (bytes.length > tableColumn.getPrecision())
                                {
                                    if (isWarningLoggable)
                                    {
                                        if (assertdataLengthTypes == null)
                                        {
                                            assertdataLengthTypes = new boolean[tableColumns.length];
                                        }

                                        if (!assertdataLengthTypes[i])
                                        {
                                            assertdataLengthTypes[i] = true;

                                            logger.log(2,
                                                userConnectionId,
                                                "Warning: The size of data for the column '{0}' with size '{1}' is too large and may be truncated to '{2}'.",
                                                tableColumn.getColumn(),
                                                bytes.length + "",
                                                tableColumn.getPrecision() + "");
                                        }
                                    }

                                    // throw exception?
                                    if (!context.hasDataFlag(8) && context.hasErrorFlag(1))
                                    {
                                        throw new Exception("Warning: The size of binary data for the column '" + tableColumn.getColumn()
                                            + "' with size '" + bytes.length + "' is too large.");
                                    }

                                    if (context.hasDataFlag(8))
                                    {
                                        // Data flag 8 enables truncation of binary values to the
                                        // column precision.
                                        value = Arrays.copyOf(bytes, tableColumn.getPrecision());
                                    }
                                }
                            }
                            else if (value instanceof Blob)
                            {
                                Blob blob = (Blob)value;
                                if (blob.length() > tableColumn.getPrecision())
                                {
                                    if (isWarningLoggable)
                                    {
                                        if (assertdataLengthTypes == null)
                                        {
                                            assertdataLengthTypes = new boolean[tableColumns.length];
                                        }

                                        if (!assertdataLengthTypes[i])
                                        {
                                            assertdataLengthTypes[i] = true;

                                            logger.log(2,
                                                userConnectionId,
                                                "Warning: The size of data for the column '{0}' with size '{1}' is too large and may be truncated to '{2}'.",
                                                tableColumn.getColumn(),
                                                blob.length() + "",
                                                tableColumn.getPrecision() + "");
                                        }
                                    }

                                    // throw exception?
                                    if (!context.hasDataFlag(8) && context.hasErrorFlag(1))
                                    {
                                        throw new Exception("Warning: The size of binary data for the column '" + tableColumn.getColumn()
                                            + "' with size '" + blob.length() + "' is too large.");
                                    }

                                    if (context.hasDataFlag(8))
                                    {
                                        value = new LimitedBlob(blob, tableColumn.getPrecision());
                                    }
                                }
                            }
                            else if (value instanceof ByteArrayInputStream)
                            {
                                if (context.hasDataFlag(8))
                                {
                                    value = new LimitedInputStream((ByteArrayInputStream)value,
                                        tableColumn.getPrecision());
                                }
                            }
                        }
                    }

                    // Columns flagged as fixed scale are treated as key columns; null values are
                    // left out of the key but still counted.
                    if (sourceColumnHeader.isFixedScale() && primarykeyBuilder != null)
                    {
                        if (value != null)
                        {
                            // Joins key values with a NUL separator, so ("a","bc") and ("ab","c")
                            // produce different keys.
                            primarykeyBuilder.append(value.toString()).append('\0');
                        }
                        keyColumnCount++;
                    }

                    // build trace string
                    if (isTraceLoggable)
                    {
                        if (trace == null)
                        {
                            trace = new StringBuilder();
                        }
                        else
                        {
                            trace.append(", ");
                        }
                        trace.append(Messages.format("[Parameter Column:{0}, DataType:{1}, Value:{2}]",
                            new Object[] {
                                sourceColumnHeader.getColumnLabel(),
                                Integer.valueOf(parameterDataTypes[index]),
                                value == null ? "<NULL>" : Bulk.formatValue(value, "yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                            }));
                    }

                    parameters[index] = value;
                    index++;
                }

                if (primarykeyBuilder != null && primarykeyBuilder.length() > 0)
                {
                    String key = primarykeyBuilder.toString();
                    primarykeyBuilder.setLength(0);
                    // A duplicate row is not counted and not sent. Its values are stored only when
                    // there are non-key columns, so the map can expose them later through
                    // getRowKeys.
                    if (rowKeys.containsKey(key))
                    {
                        count--;
                        if (parameters.length > keyColumnCount)
                        {
                            rowKeys.put(key, parameters.clone());
                        }
                        if (isWarningLoggable)
                        {
                            logger.log(2,
                                userConnectionId,
                                "The current row with key = '{0}' is a duplicate.",
                                key);
                        }

                        continue;
                    }
                    else
                    {
                        // The first time a key is seen, it is stored with a null value.
                        rowKeys.put(key, null);
                    }
                }

                if (context.useBatch)
                {
                    addBatchRow(preparedStatement, parameters, parameterDataTypes2);
                }
                else
                {
                    ret.append(executeRow(preparedStatement, parameters, parameterDataTypes2));
                }

                if (context.progress != null)
                {
                    ProgressTracker.advance(context.progress, 1L);
                }

                if (isTraceLoggable)
                {
                    logger.log(5, userConnectionId, Messages.format("Prepared Parameters: {0}.", new Object[] { trace.toString() }));
                }

                // count excludes skipped duplicates, so batches flush after every batchSize rows
                // that were actually sent.
                if (context.useBatch && batchSize > 0 && count % batchSize == 0)
                {
                    long currentTime = System.currentTimeMillis();

                    if (isWarningLoggable)
                    {
                        logger.log(2, userConnectionId, count + " rows are being committed.");
                    }
                    ret.append(executeBatchAndCount(preparedStatement));

                    long commitEnd = System.currentTimeMillis();
                    elapsedCommitTime = commitEnd - currentTime;
                    // Resetting the timer here keeps commit time out of the next row's process
                    // time.
                    t = commitEnd;

                    // trace
                    if (isWarningLoggable)
                    {
                        logger.log(2,
                            userConnectionId,
                            count + " rows are committed. Elapsed time: " + (totalNext + totalCache + elapsedCommitTime) + "ms, Next time: " + totalNext
                                + "ms, Process time: " + totalCache + "ms, Commit time: " + elapsedCommitTime + "ms");
                    }

                    sumNext += totalNext;
                    sumCache += totalCache;
                    totalCommit += elapsedCommitTime;

                    // reset variables
                    totalNext = 0;
                    totalCache = 0;
                }

                if (context.useTransaction && transactionSize > 0 && count % transactionSize == 0)
                {
                    commitTransaction();
                    if (isTraceLoggable)
                    {
                        logger.log(5, userConnectionId, Messages.format("Ended transaction"));
                    }
                }

                long end = System.currentTimeMillis();
                totalCache += end - t;
                t = end;
            }

            // Flushes the remaining rows of the last partial batch; an empty batch is still
            // executed.
            if (context.useBatch)
            {
                long currentTime = System.currentTimeMillis();
                if (isWarningLoggable)
                {
                    logger.log(2, userConnectionId, count + " rows are being committed.");
                }
                ret.append(executeBatchAndCount(preparedStatement));

                elapsedCommitTime = System.currentTimeMillis() - currentTime;

                // trace
                if (isWarningLoggable)
                {
                    logger.log(2,
                        userConnectionId,
                        count + " rows are committed. Elapsed time: " + (totalNext + totalCache + elapsedCommitTime) + "ms, Next time: " + totalNext
                            + "ms, Process time: " + totalCache + "ms, Commit time: " + elapsedCommitTime + "ms");
                }

                sumNext += totalNext;
                sumCache += totalCache;
                totalCommit += elapsedCommitTime;
            }

            if (context.useTransaction) // commit transaction
            {
                commitTransaction();
            }

            if (isWarningLoggable)
            {
                logger.log(2,
                    userConnectionId,
                    "The transfer is finished. Elapsed time: " + (sumNext + sumCache + totalCommit) + "ms, Next time: " + sumNext + "ms, Process time: "
                        + sumCache + "ms, Commit time: " + totalCommit + "ms");
            }
        }
        catch (Exception ex)
        {
            StringBuilder buffer = new StringBuilder();
            StringBuilder bufferex = new StringBuilder();
            if (ex instanceof BatchUpdateException)
            {
                String error = ex.getMessage();
                int[] nums = ((BatchUpdateException)ex).getUpdateCounts();
                // Adds the rows from earlier batches to the successful updates reported by the
                // failing batch.
                int cnt = countAffectedRows(nums) + ret.length;
                buffer.append(StringUtils.format("Updating Row is failed. ERROR: {0}, AffectedCount: {1} ", new String[] {
                    error,
                    String.valueOf(cnt)
                }));
                bufferex.append(StringUtils.format("Updating Row is failed. ERROR: {0}, AffectedCount: {1} ", new String[] {
                    error,
                    String.valueOf(cnt)
                }));
            }
            else
            {
                if (!StringUtils.isNullOrEmpty(connection.getConnectionInfo()))
                {
                    buffer.append(connection.getConnectionInfo()).append(StringUtils.getSystemProperty("line.separator", "\r\n"));
                    bufferex.append(connection.getConnectionInfo());
                }
                else
                {
                    buffer.append("Failed to cache row [")
                        .append(count)
                        .append("] ")
                        .append(StringUtils.describe(ex))
                        .append(StringUtils.getSystemProperty("line.separator", "\r\n"));
                    bufferex.append("Failed to cache row [").append(count).append("] ").append(ex.getMessage());
                }
            }

            buffer.append("StackTrace:\r\n").append(StringUtils.getStackTrace(ex));
            Throwable ex2 = ex.getCause();
            while (ex2 != null)
            {
                buffer.append("\r\n").append(ex2).append("\r\n");
                buffer.append("StackTrace:\r\n").append(StringUtils.getStackTrace(ex2));
                ex2 = ex2.getCause();
            }

            // The cause stays attached, while the short message omits the stack traces that go
            // only to the log.
            ret.error = new Exception(bufferex.toString(), ex);
            if (context.useTransaction)
            {
                try
                {
                    // A rollback failure is appended to the log text, but the original error is
                    // still the one thrown.
                    rollbackTransaction();
                }
                catch (Exception ex2a)
                {
                    buffer.append("Failed to rollback transaction ").append(StringUtils.describe(ex2a)).append(StringUtils.getSystemProperty("line.separator", "\r\n"));
                }
            }

            if (logger != null)
            {
                logger.log(0, LogCategory.TRANSFER.forConnection(connection.getUserConnectionId()), buffer.toString());
            }
            throw ret.error;
        }
        finally
        {
            // Auto-commit is restored whether the transfer succeeded or failed.
            if (context.useTransaction && autoCommitSuspended)
            {
                resumeAutoCommit();
            }
        }
        return ret;
    }

    protected abstract String buildStatementSql(Expression table, ColumnSpec[] tableColumns,
        Integer[] sourceColumnIndexes, Context2 context) throws Exception;

    protected PreparedStatement prepareStatement2(Expression table, ColumnSpec[] tableColumns,
        Integer[] sourceColumnIndexes, Context2 context) throws Exception
    {
        String sql = buildStatementSql(table, tableColumns,sourceColumnIndexes, context);

        if (logger != null)
        {
            logger.log(4,
                LogCategory.STATEMENT.forConnection(connection.getUserConnectionId()),
                "Preparing statement: [{0}].",
                sql);
        }

        return connection.getConnection().prepareStatement(sql);
    }

    /**
     * Parameter indexes are 1-based, so array slot i maps to position i+1. Null values are bound
     * with the table column's type.
     */
    protected void addBatchRow(PreparedStatement preparedStatement, Object[] parameters, int[] parameterDataTypes)
        throws Exception
    {
        for (int i = 0; i < parameters.length; i++)
        {
            if (parameters[i] == null)
            {
                preparedStatement.setNull(i + 1, parameterDataTypes[i]);
            }
            else if (parameters[i] instanceof InputStream)
            {
                preparedStatement.setBinaryStream(i + 1, (InputStream)parameters[i]);
            }
            else
            {
                preparedStatement.setObject(i + 1, parameters[i]);
            }
        }
        preparedStatement.addBatch();
    }

    protected IntArrayBuilder executeBatchAndCount(PreparedStatement preparedStatement) throws Exception
    {
        IntArrayBuilder ret = new IntArrayBuilder();

        int[] result = null;
        try
        {
            result = preparedStatement.executeBatch();
        }
        catch (BatchUpdateException ex)
        {
            throw ex;
        }
        finally
        {
            // The batch is cleared even when execution fails, so later rows don't resend the
            // failed statements.
            preparedStatement.clearBatch();
        }

        ret.length = countAffectedRows(result);

        return ret;
    }

    protected void commitTransaction() throws Exception
    {
        connection.commitTransaction();
    }

    protected void rollbackTransaction() throws Exception
    {
        connection.rollbackTransaction();
    }

    protected Object castValue(Object value, ColumnSpec sourceColumn, Context2 context) throws Exception
    {
        int convertFlags = 0;

        if (context.hasDataFlag(4))
        {
            convertFlags |= 1;
        }

        if (keyProvider != null)
        {
            convertFlags |= 4;
        }

        return connection.convertValue(value, sourceColumn.getDataType(), convertFlags);
    }

    /**
     * execute() returns true only when there is a result set, so a plain insert or update records
     * 0 here, not an update count.
     */
    protected IntArrayBuilder executeRow(PreparedStatement preparedStatement, Object[] parameterValues, int[] parameterDataTypes)
        throws SQLException
    {
        for (int i = 0; i < parameterValues.length; i++)
        {
            if (parameterValues[i] == null)
            {
                preparedStatement.setNull(i + 1, parameterDataTypes[i]);
            }
            else
            {
                preparedStatement.setObject(i + 1, parameterValues[i]);
            }
        }

        IntArrayBuilder ret = new IntArrayBuilder();
        ret.length = preparedStatement.execute() ? 1 : 0;

        return ret;
    }

    protected HashMap<String, Object> getRowKeys()
    {
        return rowKeys;
    }

    /**
     * Returns true only when this call turned auto-commit off; it returns false if auto-commit was
     * already off or the change failed.
     */
    protected boolean suspendAutoCommit()
    {
        try
        {
            if (!connection.isAutoCommit())
            {
                return false;
            }

            connection.setAutoCommit(false);

            return true;
        }
        catch (Exception ex)
        {
            if (logger != null)
            {
                logger.log(2,
                    LogCategory.TRANSACTION.forConnection(connection.getUserConnectionId()),
                    "Unable to suspend the AutoCommit.");
            }

            return false;
        }
    }

    protected void resumeAutoCommit()
    {
        try
        {
            connection.setAutoCommit(true);
        }
        catch (Exception ex)
        {
            if (logger != null)
            {
                logger.log(2,
                    LogCategory.TRANSACTION.forConnection(connection.getUserConnectionId()),
                    "Unable to resume the AutoCommit.");
            }
        }
    }

    /**
     * Counts positive update counts plus 1 for each SUCCESS_NO_INFO; EXECUTE_FAILED and zero add
     * nothing.
     */
    private int countAffectedRows(int[] results)
    {
        int cnt = 0;
        if (results != null)
        {
            for (int r : results)
            {
                if (r > 0)
                {
                    cnt += r;
                }
                else if (r == Statement.SUCCESS_NO_INFO)
                {
                    cnt++;
                }
            }
        }

        return cnt;
    }

    private boolean hasPrimaryKey(ColumnSpec[] tableColumns)
    {
        if (tableColumns != null)
        {
            for (int i = 0; i < tableColumns.length; i++)
            {
                if (tableColumns[i].isFixedScale())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The formatter is built once and cached, so the locale from the first call applies to all
     * later calls on this instance.
     */
    private java.text.NumberFormat getFormatter(String localeName)
    {
        if (formatter == null)
        {
            formatter = java.text.NumberFormat.getInstance(localeName == null ? Locale.getDefault() : new Locale(localeName));
            formatter.setGroupingUsed(false);
        }
        return formatter;
    }
}
