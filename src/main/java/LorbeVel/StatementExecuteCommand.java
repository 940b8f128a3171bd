package LorbeVel;

/**
 * Runs a statement prepared with COM_STMT_PREPARE (COM_STMT_EXECUTE) on the driver connection of
 * its database, its ? markers bound to the values the client sends (or sent with
 * COM_STMT_SEND_LONG_DATA): a query's rows are written in the binary protocol, any other
 * statement is answered with the number of rows it changed.
 */
final class StatementExecuteCommand extends DatabaseRouter
{
    private final EntryTable entries;

    StatementExecuteCommand(TaskContext database, SourceNode connection, EntryTable entries)
    {
        super(database, connection);
        this.entries = entries;
    }

    @Override
    public Clock handle(Command request) throws Exception
    {
        connection.log(2, database.getSessionId(), Command.nameOf(request.getCode()) + " " + request.getId());
        QueryEntry entry = entries.getEntry(request.getId());
        if (entry == null)
            throw ErrorFactory2.wrap(new DataSourceException(ResourceText.translate("No prepared SQL statement.")));
        ParamList params = bind(entry, new MySqlPacketReader(request.getValues()));

        ResolvedStatement res = ResolvedStatement.of(entry.statement.getText(), entry.statement.getStatement());
        String dbName = databaseOf(res);
        BackendConnection target = resolveDatabase(new String[] { dbName });
        String user = database.getSession().user.getName();
        if (!PrivilegeChecker.forDatabase(database.getCatalog(), database.getCatalog().find(dbName)).isAllowed(user, res.getRequiredPrivilege()))
            return new ErrorResult(database, ErrorCode.ACCESS_DENIED.withMessage(ErrorMessages3.format(
                "The user {0} does not have the permission for {1}", new Object[] { user, res.getSql() })));
        dispatchCommand(entry.statement, new String[] { dbName });

        if (entry.statement.getStatement() instanceof AbstractLoadStatement)
        {
            ResultSet2 rows = target.executeQuery(target.translate(entry.statement, params), params, 0);
            ResultCursor2 cursor = new ResultCursor2(dbName, ResultColumns.describe(rows, database.getEncodingId()), rows);
            // the rows of a prepared statement go in the binary protocol
            cursor.setWasNull(true);
            return new ResultStep(connection, database, cursor, false);
        }
        return new WriteTask(database, new OkResult(target.executeUpdate(entry.statement, params)), false);
    }

    /**
     * The values of the statement's markers: after the null bitmap, the types (when the client
     * binds new ones, else those it bound last) and the values that are not null and were not sent
     * as long data.
     */
    private ParamList bind(QueryEntry entry, MySqlPacketReader reader)
    {
        int count = entry.filterColumns.length;
        ParamList params = new ParamList();
        if (count == 0)
            return params;
        byte[] nulls = reader.readBytes((count + 7) / 8);
        if (reader.readByte() == 1)
        {
            entry.filterTypes = new int[count];
            for (int i = 0; i < count; i++)
                entry.filterTypes[i] = reader.readInt16() & 0xFF;
        }
        for (int i = 0; i < count; i++)
        {
            Object value = entry.filterValues[i];
            if (value == null && (nulls[i / 8] & (1 << (i % 8))) == 0)
                value = MySqlTypes.readBinaryValue(entry.filterTypes[i], reader, database.getCharset());
            // a date or time goes to the engine as its text
            if (value instanceof DateValue)
                value = ((DateValue) value).toDateTimeString();
            params.add(new Param("p" + (i + 1), value));
        }
        // the data sent as long data is used by one execution
        entry.filterValues = new Object[count];
        return params;
    }
}
