package LorbeVel;

/**
 * A statement the execution layer runs: the query with its parameters, and how deep it is
 * nested in the statements that run it.
 */
public abstract class QueryStatement extends ResultHandle
{
    private int depth;

    protected QueryStatement(QueryRef query)
    {
        super(query);
    }

    public QueryRef getRef()
    {
        return this.getQuery();
    }

    /** The parameters the query runs with, or null. */
    public ParamList getParameters()
    {
        return this.getQuery() == null ? null : this.getQuery().getParameters();
    }

    public ParamList getParams()
    {
        return this.getParameters();
    }

    /** 0 for a statement run by the application, one more for each statement that runs it. */
    public int getDepth()
    {
        return this.depth;
    }

    public void setDepth(int depth)
    {
        this.depth = depth;
    }

    public void setProperty(String name, String value)
    {
        this.getProperties().put(name, value);
    }

    /**
     * Releases the statement and what it holds.
     */
    public void dispose() throws Exception
    {
        this.release();
    }
}
