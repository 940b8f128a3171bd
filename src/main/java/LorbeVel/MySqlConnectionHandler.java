package LorbeVel;

/**
 * The connection model of one client of the remoting daemon. Once the client has logged in, each
 * command goes to the handler of its kind: COM_QUERY runs its statements on the driver
 * connections of the server's databases (StatementHandler), COM_INIT_DB changes the database,
 * COM_FIELD_LIST lists a table's columns, and CommandHandler answers the rest (ping, set option,
 * the commands it does not support). A handler's failure is answered with an error packet.
 */
final class MySqlConnectionHandler extends AbstractConnectionHandler
{
    private static final int COM_INIT_DB = 2;
    private static final int COM_QUERY = 3;
    private static final int COM_FIELD_LIST = 4;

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
