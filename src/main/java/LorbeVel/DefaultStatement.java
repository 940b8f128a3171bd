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

    /** The statement this handle was prepared for, or null when it was made for a bare query. */
    private BaseStatement2 owner;

    public BaseStatement2 getStatement()
    {
        return this.owner;
    }

    public void setStatement(BaseStatement2 owner)
    {
        this.owner = owner;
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
