package LorbeVel;

/**
 * Base node that creates its result from a context.
 */
public abstract class AbstractNodeSource extends AbstractNamedNode implements Clause {
    
    /**
     * Creates a new node
     */
    protected AbstractNodeSource(String name, QueryNode origin) {
        super(name, origin);
    }

    /**
     * Creates a new result from the specified context
     */
    protected abstract Row createNode(Target context) throws Exception;

    /**
     * Delegates to createNode.
     * 
     * @param context
     * @return
     * @throws Exception
     */
    @Override
    public Row evaluate(Target context) throws Exception 
    {
        return this.createNode(context);
    }

    /**
     * This node has no alias.
     */
    @Override
    public String getAlias() {
        return null;
    }
    
    /**
     * No limit.
     */
    @Override
    public int getLimit() {
        // The limit is Integer.MAX_VALUE here; the offset is zero.
        return Integer.MAX_VALUE;
    }
    
    @Override
    public int getOffset(){
        return 0;
    }

    @Override
    public QueryNode[] getSubqueries() {
        // The node lists itself as its only subquery.
        return new QueryNode[] { this };
    }

}
