package LorbeVel;

/**
 * {@code EXISTS (query)}: true when the sub-query returns at least one row.
 */
public class ExistsCondition extends Condition
{
    private final AbstractLoadStatement query;

    public ExistsCondition(AbstractLoadStatement query)
    {
        this.query = query;
    }

    public AbstractLoadStatement getQuery()
    {
        return this.query;
    }

    public AbstractLoadStatement getSubQuery()
    {
        return this.query;
    }

    public AbstractLoadStatement getSubquery()
    {
        return this.query;
    }

    /**
     * The result depends on the rows of the sub-query, so it is never known in advance.
     */
    @Override
    public boolean canHandle(boolean strict)
    {
        return false;
    }

    @Override
    public Value openSession(boolean strict)
    {
        return Value.nullValue();
    }

    @Override
    public void process(NodeVisitor2 visitor) throws Exception
    {
        if (this.query != null)
            visitor.visit(this.query);
    }

    @Override
    public Object clone()
    {
        return new ExistsCondition(this.query == null ? null : (AbstractLoadStatement) this.query.clone());
    }
}
