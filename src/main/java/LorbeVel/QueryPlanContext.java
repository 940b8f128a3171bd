package LorbeVel;

import java.util.List;

/**
 * What a row source executor opens a FROM item with: the per-query state, the queries composed
 * to push for each table, and what the query asks of a table (only its shape, re-entering the
 * execution model, the references bound to it). The executors read their rows through it.
 */
interface QueryPlanContext
{
    /** The per-query state: the request (getSchemaInfo) and its pushdown (getPushdown). */
    QueryContext3 getSession();

    /**
     * The queries composed to push for the table. leftSemi when its rows only filter those of
     * another table; writing is false when the rows are read.
     */
    TableDescriptor2 getTableDescriptor(boolean leftSemi, boolean writing, Expression table) throws Exception;

    /**
     * The pivot or unpivot query of the table over its pushed query; null columnNames leaves the
     * query to its own column list.
     */
    AbstractLoadStatement createPivotQuery(AbstractLoadStatement source, Expression table, String[] columnNames)
            throws Exception;

    /** Registers a sub-query FROM item before it runs. */
    void register(Expression table) throws Exception;

    /** Whether only the columns of the table are needed, not its rows. */
    boolean isSchemaOnly(Expression table);

    /** Whether the table's query is run again through the execution model rather than pushed. */
    boolean isReentrant(Expression table);

    /** The column references (parameters among them) bound to the alias. */
    List<ColumnExpression> getBindings(String alias);

    /** Whether the alias is read from more than one source. */
    boolean isMultiSource(String alias);

    /** The extra inputs the child requests are opened with; null for none. */
    Session getListener();

    /** The reader of the rows of the query, or null. */
    RowFilter getRowFilter(AbstractLoadStatement query) throws Exception;
}
