package LorbeVel;

import java.util.List;

/**
 * A node of the evaluation tree built for a query: it is prepared against the query context,
 * then evaluated (or reduced, for aggregates) against the current targets into a row value.
 */
public interface Clause extends QueryNode
{
    void prepare(QueryContext3 context) throws Exception;

    Row evaluate(Target targets) throws Exception;

    /** Evaluates an aggregate over the targets accumulated so far. */
    Row reduce(Target targets) throws Exception;

    /** True once the value of this node is bound to the current row. */
    boolean isBound();

    /** True when the value is computed by the engine rather than read from the source. */
    boolean isComputed();

    boolean isComplete();

    boolean isDirty();

    boolean matchesObject(Object value);

    boolean matchesAny(List<Object> values);

    boolean allMatch();

    boolean isOptional();

    boolean isUnique();

    boolean isHidden();

    boolean isDeprecated();

    void onEvaluate(RowVisitor row);

    void onValue(Object newValue);

    void onChildValue(Object newValue);

    void onOrder(int index);

    int getTypeCode();

    int getPriority();

    int getMaxLength();

    String getSourceLabel();

    String getDescription();

    int getIndex();

    void setIndex(int index);

    ColumnSpec describeRange(int startIndex, int endIndex);

    QueryNode[] getLeafDefinitions();

    boolean matchesDefinition(QueryNode other, QueryContext3 context) throws Exception;

    Row getParentNode();
}
