package LorbeVel;

/**
 * Delegating handler subclass for Query operations.
 */
class DelegatingQuery extends AbstractMetadata implements QueryRewriter2 {

    public DelegatingQuery(SchemaAccess delegate, Connection3 target) {
        super(delegate, target);
    }

    @Override
    public Cursor rewriteQuery(QueryRef query) throws Exception {
        // Every call makes a new query evaluator bound to the current handler, so a later setHandler
        // affects the rewrites that follow it.
        BaseQueryEvaluator counter = new BaseQueryEvaluator() { };
        counter.setHandler(this.context);
        return counter.rewriteQuery(query);
    }

    @Override
    public Cursor rewriteUpdate(QueryStatement handle) throws Exception {
        BaseQueryEvaluator counter = new BaseQueryEvaluator() { };
        counter.setHandler(this.context);
        return counter.rewriteUpdate(handle);
    }

    @Override
    public Cursor rewriteSelect(QueryRef query) throws Exception {
        BaseQueryEvaluator c = new BaseQueryEvaluator() { };
        c.setHandler(this.context);
        return c.rewriteSelect(query);
    }

    /**
     * This replaces the inherited context that every rewrite method passes on to its evaluator.
     */
    @Override
    public void setHandler(SchemaAccess handler) {
        this.context = handler;
    }
}
