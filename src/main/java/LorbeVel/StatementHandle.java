package LorbeVel;

import java.util.Hashtable;

/**
 * The handle of a statement that the execution model runs on behalf of another one (a decomposed
 * part of a query, a slice, a sub-query). It knows the statement it runs in; node properties are
 * shared along that chain.
 */
public abstract class StatementHandle extends QueryStatement
{
    protected StatementHandle(QueryRef query)
    {
        super(query);
    }

    /** The statement this one runs on behalf of. */
    public abstract QueryStatement getParent();

    /** The schema of the statement this one runs on behalf of. */
    @Override
    public SchemaAccess getSchemaAccess()
    {
        QueryStatement parent = getParent();
        return parent == null ? null : parent.getSchemaAccess();
    }

    /**
     * Whether the statement reads a passthrough function (ExecSp, NativeQuery), whose query goes to
     * the source as written.
     */
    public boolean isPassthrough()
    {
        AbstractLoadStatement select = getQueryRef() == null ? null : getQueryRef().getStatement().getSelect();
        return select != null && PassthroughQueryExecutor.isPassthrough(select.getFrom());
    }

    /**
     * The slot in which this statement shares the rows of the source of the given name with the
     * statements run on its behalf; null when it shares none under that name. The slot's value is
     * the shared rows once one of them has read the source (see ReusableNode).
     */
    public ColumnExpression findByAlias(String alias)
    {
        return null;
    }

    /** Whether the rows this statement reads are shared already, so it reads them instead of running. */
    public boolean isReused() throws Exception
    {
        ReusableNode node = ExecModel.findReusableNode(this, NoOpListener.getInstance());
        return node != null && node.isConsumer();
    }

    /** Properties per plan node, shared with the enclosing statements; null when there are none. */
    public abstract Hashtable<Object, Hashtable<String, Object>> getNodeProperties();
}
