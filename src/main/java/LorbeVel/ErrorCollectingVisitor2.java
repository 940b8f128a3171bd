package LorbeVel;

import java.util.List;

/**
 * Visitor that hands every nested query to a processor and collects errors.
 */
public final class ErrorCollectingVisitor2 extends SqlTreeTransformer
{
    /** Processor for nested queries */
    private final QueryProcessor processor;
    /** Target errors list */
    private final List<Exception> errors;
    /** Data source passed to the processor */
    private final DataSource context;
    /** Current execution context */
    private ProviderContext state;
    
    /**
     * Create visitor.
     *
     * @param processor Processor for nested queries
     * @param errors On exception error list.
     * @param context Data source passed to the processor
     * @param state Current execution context
     */
    public ErrorCollectingVisitor2(QueryProcessor processor, List<Exception> errors,
        DataSource context, ProviderContext state)
    {
        this.processor = processor;
        this.errors = errors;
        this.context = context;
        this.state = state;
    }
    
    /**
     * Visits the query and collects any error.
     *
     * @param query Query to visit.
     * @throws ODataException Unhandled error.
     */
    public void rewriteColumns(AbstractDatabaseCatalog query) throws ODataException
    {
        try
        {
            visit(query);
        }
        catch (Exception e)
        {
            errors.add(e);
        }
    }
    
    /**
     * Rebuilds constant expressions whose wrapped node was rewritten.
     *
     * @param orig Argument to rewrite.
     * @return Rewritten arguments.
     * @throws Exception Exception.
     */
    @Override
    protected Column rewriteExpression(Column orig)
        throws Exception
    {
        if (orig instanceof ConstantExpression)
        {
            AbstractLoadStatement n =
                ((WrappedValue)orig.getValueExpression()).getWrapped();
            
            WrappedValue newEl;
            if (visit(n))
            {
                newEl = new WrappedValue(n);
                return new ConstantExpression(
                    orig.getAlias(), orig.hasAlias(), newEl);
            }
            else
            {
                // Unchanged expressions are returned as they are.
                return orig;
            }
        }
        
        return super.rewriteExpression(orig);
    }

    /**
     * Visit SQL query node.
     */
    @Override
    protected boolean visit(AbstractDatabaseCatalog query)
        throws Exception
    {
        // A nested query's scope holds for its own nested queries only, not for its siblings.
        ProviderContext outer = state;
        if (first)
        {
            first = false;
        }
        else
        {
            state = ProviderContext.withParent(state, query);
            
            processor.process(query, context, state);
        }
        
        super.visit(query);
        state = outer;
        return false;
    }

    /** The first visited query is not passed to the processor */
    private boolean first = true;
}
