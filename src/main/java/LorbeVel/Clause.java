package LorbeVel;

import java.util.List;

/**
 * A node of the evaluation tree built for a query: it is prepared against the query context,
 * then evaluated (or reduced, for aggregates) against the current targets into a row value.
 * Several members are QueryNode's under other names (prepare is bind, evaluate is
 * buildExpression, describeRange is getRange, ...): each pair forwards to its other name, so a
 * node implements one name of each pair.
 */
public interface Clause extends QueryNode
{
    @Override
    default void bind(QueryContext3 context) throws Exception
    {
        prepare(context);
    }

    @Override
    default Row buildExpression(Target targets) throws Exception
    {
        return evaluate(targets);
    }

    @Override
    default Row buildCondition(Target targets) throws Exception
    {
        return reduce(targets);
    }

    @Override
    default ColumnSpec getRange(int start, int end)
    {
        return describeRange(start, end);
    }

    @Override
    default QueryNode[] getSubqueries()
    {
        return getLeafDefinitions();
    }

    @Override
    default boolean canMerge(QueryNode other, QueryContext3 context) throws Exception
    {
        return matchesDefinition(other, context);
    }

    @Override
    default Row getSelectPlan()
    {
        return getParentNode();
    }

    @Override
    default boolean isLeaf()
    {
        return isOptional();
    }

    @Override
    default boolean isDistinct()
    {
        return isUnique();
    }

    @Override
    default boolean isGrouped()
    {
        return isHidden();
    }

    @Override
    default boolean isAggregate()
    {
        return isDeprecated();
    }

    @Override
    default String getTableName()
    {
        return getSourceLabel();
    }

    @Override
    default String getAlias()
    {
        return getDescription();
    }

    @Override
    default int getLimit()
    {
        return getMaxLength();
    }

    @Override
    default int getOffset()
    {
        return getIndex();
    }

    @Override
    default void setOffset(int offset)
    {
        setIndex(offset);
    }

    default void prepare(QueryContext3 context) throws Exception
    {
        bind(context);
    }

    default Row evaluate(Target targets) throws Exception
    {
        return buildExpression(targets);
    }

    /** Evaluates an aggregate over the targets accumulated so far. */
    default Row reduce(Target targets) throws Exception
    {
        return buildCondition(targets);
    }

    /** True when the value of this node is constant (bound), as a leaf that reads no row. */
    default boolean isBound()
    {
        return isLeaf();
    }

    /** True when the value is computed by the engine over rows (an aggregate). */
    default boolean isComputed()
    {
        return isAggregate();
    }

    boolean isComplete();

    boolean isDirty();

    boolean matchesObject(Object value);

    boolean matchesAny(List<Object> values);

    boolean allMatch();

    default boolean isOptional()
    {
        return isLeaf();
    }

    default boolean isUnique()
    {
        return isDistinct();
    }

    default boolean isHidden()
    {
        return isGrouped();
    }

    default boolean isDeprecated()
    {
        return isAggregate();
    }

    void onEvaluate(RowVisitor row);

    void onValue(Object newValue);

    void onChildValue(Object newValue);

    void onOrder(int index);

    int getTypeCode();

    int getPriority();

    default int getMaxLength()
    {
        return getLimit();
    }

    default String getSourceLabel()
    {
        return getTableName();
    }

    default String getDescription()
    {
        return getAlias();
    }

    int getIndex();

    default void setIndex(int index)
    {
        setOffset(index);
    }

    default ColumnSpec describeRange(int startIndex, int endIndex)
    {
        return getRange(startIndex, endIndex);
    }

    default QueryNode[] getLeafDefinitions()
    {
        return getSubqueries();
    }

    default boolean matchesDefinition(QueryNode other, QueryContext3 context) throws Exception
    {
        return canMerge(other, context);
    }

    default Row getParentNode()
    {
        return getSelectPlan();
    }
}
