package LorbeVel;

/**
 * A statement the driver runs for one parsed SQL command (native execute, CREATE/DROP SCHEMA,
 * local views, ...): the connection it runs against and the connection handler that executes it,
 * the parsed command and its type, its parameters and row limit. The statement is set up by
 * whoever makes it; executeQuery runs it and keeps the prepared command.
 */
public abstract class BaseStatement2
{
    /** The connection the statement runs against. */
    protected SchemaAccess connection;
    /** The handler that executes the command on the connection. */
    protected Connection3 handler;
    /** The parsed command. */
    protected Sql catalog;
    /** The type of the command, as QueryRef takes it. */
    protected int type;
    protected ParamList parameters;
    /** The most rows to read; 0 for no limit. */
    protected int maxRows;
    /** The command as prepared by the last run. */
    protected ResultHandle preparedQuery;

    /** The handler that executes the command. */
    protected Connection3 getCommandText()
    {
        return handler;
    }

    /** The type of the command. */
    protected int getTarget()
    {
        return type;
    }

    /** The row limit. */
    protected int getOptions()
    {
        return maxRows;
    }

    /** Runs the statement. */
    public abstract ResultSet2 executeQuery() throws Exception;
}
