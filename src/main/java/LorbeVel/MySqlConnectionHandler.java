package LorbeVel;

/**
 * The connection model of one client of the remoting daemon. Once the client has logged in, each
 * command goes to the handler of its kind: COM_QUERY runs its statements on the driver
 * connections of the server's databases (StatementHandler), COM_INIT_DB changes the database,
 * COM_FIELD_LIST lists a table's columns, the COM_STMT_ commands prepare, run, feed, reset and
 * close the client's prepared statements (kept in its EntryTable), and CommandHandler answers the
 * rest (ping, set option, the commands it does not support). A handler's failure is answered with an error packet.
 */
final class MySqlConnectionHandler extends AbstractConnectionHandler
{
    private static final int COM_INIT_DB = 2;
    private static final int COM_QUERY = 3;
    private static final int COM_FIELD_LIST = 4;
    private static final int COM_STMT_PREPARE = 22;
    private static final int COM_STMT_EXECUTE = 23;
    private static final int COM_STMT_SEND_LONG_DATA = 24;
    private static final int COM_STMT_CLOSE = 25;
    private static final int COM_STMT_RESET = 26;

    /** The statements the client prepared, by id. */
    private final EntryTable entries = new EntryTable();

    MySqlConnectionHandler(SessionManager sessionManager, String sessionId, MessageLogger2 logger)
    {
        super(sessionManager, sessionId, logger);
    }

    @Override
    protected CommandResult executeQuery(Command query)
    {
        try
        {
            switch (query.getCode())
            {
            case COM_INIT_DB:
                return new UseDatabaseCommand(statusReporter, logger).handle(query);
            case COM_QUERY:
                return new StatementHandler(statusReporter, logger).handle(query);
            case COM_FIELD_LIST:
                return new FieldListHandler(statusReporter, logger).handle(query);
            case COM_STMT_PREPARE:
                return new TracedStatementHandler(statusReporter, logger, entries).handle(query);
            case COM_STMT_EXECUTE:
                return new StatementExecuteCommand(statusReporter, logger, entries).handle(query);
            case COM_STMT_SEND_LONG_DATA:
                return new ChunkAppendCommand(statusReporter, logger, entries).handle(query);
            case COM_STMT_CLOSE:
                // answered with nothing
                entries.removeEntry(query.getId());
                return new AckResult();
            case COM_STMT_RESET:
                return new PreparedStatementCommand(statusReporter, logger, entries).handle(query);
            default:
                return new CommandHandler(statusReporter, logger).handle(query);
            }
        }
        catch (Exception e)
        {
            String message = ErrorFormat.describe(e);
            logger.log(0, sessionId, TextFormat.format("The query failed: '{0}'.", message));
            return new ErrorResult(statusReporter, ErrorCode.GENERIC_ERROR.withMessage(message));
        }
    }
}
