package LorbeVel;

import java.util.List;

/**
 * A column node of the evaluation tree: a value read from a slot of the current row (or
 * computed), resolved against the query context and bound to its position in the result.
 * The node members of Clause/QueryNode are these under other names (prepare is resolve,
 * evaluate is fetchValue, getRange is toRecord, ...), as the defaults below forward them.
 */
public interface Expression3 extends Clause
{
    @Override
    default void prepare(QueryContext3 context) throws Exception
    {
        resolve(context);
    }

    @Override
    default Row evaluate(Target row) throws Exception
    {
        return fetchValue(row);
    }

    /** The value of the node in a group: the member of the group key at its key index. */
    @Override
    default Row reduce(Target row) throws Exception
    {
        return fetchByIndex(row);
    }

    @Override
    default void replaceChild(Clause removed, Clause added) throws Exception
    {
        onPairChanged(removed, added);
    }

    @Override
    default List<Clause> getChildren()
    {
        return getPairs();
    }

    @Override
    default boolean canMerge(QueryNode other, QueryContext3 context) throws Exception
    {
        return isEquivalentTo(other, context);
    }

    @Override
    default Row getSelectPlan()
    {
        return getLiteral();
    }

    @Override
    default QueryNode[] getSubqueries()
    {
        return asArray();
    }

    @Override
    default ColumnSpec getRange(int start, int end)
    {
        return toRecord(start, end);
    }

    /** A primitive node (a constant or parameter) is a leaf bound to no row. */
    @Override
    default boolean isLeaf()
    {
        return isPrimitive();
    }

    @Override
    default String getTableName()
    {
        Expression table = getTable();
        return table == null ? null : table.getName();
    }

    @Override
    default int getIndex()
    {
        return getPosition();
    }

    @Override
    default int getOffset()
    {
        return getPosition();
    }

    @Override
    default void setOffset(int offset)
    {
        setPosition(offset);
    }
    /** A copy of this node for the given ordinal and context. */
    Expression3 cloneWith(int ordinal, QueryContext2 context) throws Exception;

    /** A copy of this node with its own ordinal and context. */
    Expression3 withCurrentContext() throws Exception;

    QueryContext2 getContext();

    int getOrdinal();

    /** The column's own name (getDisplayName is the table alias it is qualified by). */
    default String getColumnName()
    {
        return getName();
    }

    /**
     * The type code a group of these values is keyed by (NodeGroup's lookup index): the value's data type.
     */
    default int getPriority()
    {
        return getDefaultType();
    }

    String getDisplayName();

    String getLabel();

    Expression getTable();

    void setTable(Expression table);

    /** The FROM item the column is read from. */
    Expression getFromItem();

    void setFromItem(Expression fromItem);

    void setParent(QueryNode parent);

    Expression2 getIdentity();

    /** The column item this node stands for (its identity, as ColumnReference is built); null for other values. */
    default Column getColumn()
    {
        Expression2 identity = getIdentity();
        return identity instanceof Column ? (Column) identity : null;
    }

    /** The parse-tree item this node was built from (its identity). */
    default Expression2 getExpression()
    {
        return getIdentity();
    }

    /** The table the column belongs to, under the name the clause checks use. */
    default Expression getTableRef()
    {
        return getTable();
    }

    boolean matchesIdentity(Object identity);

    boolean containsIdentity(List<Object> identities);

    Expression2 getSource();

    boolean hasSource();

    boolean isPrimitive();

    boolean isFunction();

    boolean isOrdered();

    boolean isSorted();

    boolean isLimited();

    boolean isDeferred();

    boolean isEmpty();

    /** True when the node holds no value, as for SQL NULL (isEmpty). */
    default boolean isNull()
    {
        return isEmpty();
    }

    boolean isNullable();

    void setNullable(boolean nullable);

    void onEvent(NodeEvent event);

    void onPairChanged(Clause removed, Clause added);

    List<Clause> getPairs();

    QueryNode[] asArray();

    void resolve(QueryContext3 context) throws Exception;

    void bind(int position, ColumnSpec target);

    Object getRawValue();

    void bindValue(Object value);

    void assignValue(Object value);

    Row fetchValue(Target row) throws Exception;

    Row fetchByIndex(Target row) throws Exception;

    Row getLiteral();

    int compareValue(Row other, QueryContext3 context);

    boolean isEquivalentTo(QueryNode node, QueryContext3 context) throws Exception;

    int getPosition();

    void setPosition(int position);

    int getKeyIndex();

    void setKeyIndex(int keyIndex);

    int getSecondaryIndex();

    void setSecondaryIndex(int secondaryIndex);

    int getDefaultType();

    ColumnSpec toRecord(int columnIndex, int queryId);
}
