package LorbeVel;

/**
 * The statement a connection runs when its data source supplies none of its own: the query and
 * the connection settings it runs with.
 */
public class DefaultStatement extends QueryStatement
{
    private final SchemaAccess connection;

    public DefaultStatement(SchemaAccess connection, QueryRef query)
    {
        super(query);
        this.connection = connection;
    }

    /** The connection the statement runs on. */
    public SchemaAccess getConnection()
    {
        return this.connection;
    }

    @Override
    public SchemaAccess getSchemaAccess()
    {
        return this.connection;
    }
}
