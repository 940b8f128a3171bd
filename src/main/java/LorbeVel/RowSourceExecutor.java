package LorbeVel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A node of a query plan that reads the rows of one FROM item (a row source): it opens the
 * source's result with the plan context of the walk, copies its rows into rows of the evaluation
 * and hands them on in batches. A node attached to it is opened again for each of its rows, with
 * that row as the outer row, and joined to it by the attached node's row mode. Subclasses open,
 * read and close the result.
 */
abstract class RowSourceExecutor implements ScopedResolver
{
    protected final Expression rowSourceExp;
    protected final RowMode rowMode;
    private final CancelFlag cancelFlag;
    protected final boolean topLevel;
    protected final QueryContext3 queryContext;

    private QueryPlanContext planContext;
    private RowSourceExecutor next;
    private RowSourceExecutor previous;
    /** The row of the node this one is attached to, which the result is opened for; null for the first node. */
    private Target outer;
    private int fromRow = 1;
    private int limit = -1;
    private int fetchSize;
    private Object result;
    /** Whether the result was opened (for its columns) and no row of it read yet: the first fetch reads it rather than opening it again. */
    private boolean unread;
    private ColumnSpec[] columns;
    private ExecRowBuffer rows;
    private int cursorRow;
    private boolean finished;
    private ResultHandler flushListener;
    /** The ON condition of the join to the attached node is evaluated over the joined row's columns with these. */
    private final ExpressionPlanner planner = new ExpressionPlanner();
    private ColumnSpec[] onColumns;
    private MetadataAccessor onTypes;
    private ValueComparator onComparator;
    /** The rows of this node (by their place in its rows) that matched a row of the nodes before it. */
    private final java.util.Set<Integer> matched = new java.util.HashSet<Integer>();
    /** Whether the rows of the RIGHT and FULL joined nodes that matched none were given. */
    private boolean unmatchedRead;

    protected RowSourceExecutor(Expression rowSourceExp, RowMode rowMode, CancelFlag cancelFlag, boolean topLevel,
            QueryContext3 queryContext)
    {
        this.rowSourceExp = rowSourceExp;
        this.rowMode = rowMode;
        this.cancelFlag = cancelFlag;
        this.topLevel = topLevel;
        this.queryContext = queryContext;
    }

    /**
     * Opens the result of the row source for the outer row target (null for the first node).
     * behavior is the command behavior the query is run with: 0, or 2 for its columns only.
     */
    protected abstract Object openResult(QueryPlanContext context, Expression rowSource, ColumnSpec[] columns,
            Target target, int behavior) throws Exception;

    protected abstract ColumnSpec[] resolveColumns(Object result, QueryPlanContext context) throws Exception;

    /** Places the result before its first row. */
    protected abstract void initRows(Object result) throws Exception;

    /** Moves to the next row and copies it into target; null at the end. */
    protected abstract Target resolveTarget(Object result, Target target) throws Exception;

    /** The number of rows of the result when it is known before reading, else -1. */
    protected abstract int peekCount(Object result) throws Exception;

    /** The number of rows of a buffered result, else -1. */
    protected abstract int fetchCount(Object result) throws Exception;

    protected abstract void setHandler(Object result, ResultHandler handler);

    protected abstract void closeResult(Object result) throws Exception;

    /** A node opened for the rows of the node it is attached to reads its rows through a row filter bound to them. */
    protected boolean usesRowFilter()
    {
        return outer != null;
    }

    @Override
    public void apply(int fromRow, int limit, int timeout, int fetchSize) throws Exception
    {
        this.fromRow = Math.max(fromRow, 1);
        this.limit = limit;
        this.fetchSize = fetchSize;
    }

    @Override
    public void init(ExprWalker walk, int index, NodeResult previous) throws Exception
    {
        // The walk of the query is the context the row sources are opened with.
        if (!(walk instanceof QueryPlanContext))
            throw ErrorFactory2.wrap(new ErrorBuilder(393220, "The query plan has no context to open ["
                    + rowSourceExp.getName() + "] with"));
        planContext = (QueryPlanContext) walk;
        // The buffer exists before the first fetch, so a reader finds it empty rather than missing.
        if (rows == null)
            rows = queryContext.createRowBuffer();
        if (rows == null)
            rows = new MemoryRows();
        if (next != null)
            next.init(walk, index + 1, this);
    }

    @Override
    public void attach(NodeResult source)
    {
        next = (RowSourceExecutor) source;
        next.previous = this;
    }

    private void open() throws Exception
    {
        close(false);
        // The first row and the limit are applied as the rows are read.
        result = openResult(planContext, rowSourceExp, null, outer, 0);
        columns = resolveColumns(result, planContext);
        if (flushListener != null)
            setHandler(result, flushListener);
        initRows(result);
        finished = peekCount(result) == 0;
        cursorRow = 0;
        unread = true;
    }

    private Target readRow() throws Exception
    {
        cancelFlag.checkCancelled();
        Target row = finished ? null : resolveTarget(result, new ValueRow(cursorRow + 1));
        if (row == null)
            finished = true;
        else
            cursorRow++;
        return row;
    }

    /** The rows of this node alone for the outer row (the joined row of the nodes before it). */
    private List<Target> readAll(Target outerRow) throws Exception
    {
        outer = outerRow;
        open();
        List<Target> all = new ArrayList<Target>();
        for (Target row = readRow(); row != null; row = readRow())
            all.add(row);
        return all;
    }

    /**
     * Adds the row (the joined row of this node and those before it), joined to the rows of the
     * nodes after it, to out: the joins are taken from left to right, each over the rows the joins
     * before it give.
     */
    private void join(Target row, List<Target> out) throws Exception
    {
        if (next == null)
        {
            out.add(row);
            return;
        }
        // The rows of the attached node joined to the row, where the ON condition of the join holds.
        // A RIGHT or FULL joined node reads all its rows, so their places match those its unmatched rows are taken by.
        List<Target> inner = next.readAll(next.rowMode == RowMode.RIGHT || next.rowMode == RowMode.FULL ? null : row);
        List<Target> joined = new ArrayList<Target>();
        for (int i = 0; i < inner.size(); i++)
        {
            ValueRow j = concat(row, inner.get(i));
            if (holds(j))
            {
                joined.add(j);
                next.matched.add(i);
            }
        }
        if (next.rowMode == RowMode.LEFT_SEMI)
        {
            if (!joined.isEmpty())
                out.add(row);
            return;
        }
        // A LEFT or FULL join keeps a row that matches none, with NULLs for the attached node.
        if (joined.isEmpty() && (next.rowMode == RowMode.LEFT || next.rowMode == RowMode.FULL))
            joined.add(concat(row, new Row[next.columns.length]));
        for (Target j : joined)
            next.join(j, out);
    }

    /**
     * Adds the rows of the RIGHT and FULL joined nodes that matched no row, with NULLs for the nodes
     * before them and joined to the nodes after them, to out.
     */
    private void addUnmatched(List<Target> out) throws Exception
    {
        for (RowSourceExecutor n = next; n != null; n = n.next)
            if (n.rowMode == RowMode.RIGHT || n.rowMode == RowMode.FULL)
            {
                List<Target> rows = n.readAll(null);
                Row[] before = new Row[getColumns().length - n.getColumns().length];
                for (int i = 0; i < rows.size(); i++)
                    if (!n.matched.contains(i))
                        n.join(concat(concat(new ValueRow(rows.get(i).getId()), before), rows.get(i)), out);
            }
    }

    /** Whether the ON condition of the join to the attached node holds for the joined row; a join without one holds. */
    private boolean holds(Target joinedRow) throws Exception
    {
        Condition on = rowSourceExp.getJoin() == null ? null : rowSourceExp.getJoin().getCondition();
        if (on == null)
            return true;
        if (onColumns == null)
        {
            // The columns of the nodes from the first to the attached one, as the joined row has them.
            List<ColumnSpec> all = new ArrayList<ColumnSpec>();
            RowSourceExecutor first = this;
            while (first.previous != null)
                first = first.previous;
            for (RowSourceExecutor n = first; n != next.next; n = n.next)
                if (n == next || n.rowMode != RowMode.LEFT_SEMI)
                    n.aliasedColumns(all);
            onColumns = all.toArray(new ColumnSpec[0]);
            onTypes = new MetadataAccessor(null, null, onColumns);
            onComparator = new ValueComparator(onTypes.getConverter(), false);
        }
        return Boolean.TRUE.equals(test(on, new SelectEvaluator.RowView(onColumns, joinedRow)));
    }

    /** Adds the columns of this node's rows, each under the alias of its FROM item, to out. */
    private void aliasedColumns(List<ColumnSpec> out) throws Exception
    {
        String alias = StringUtils.isEmpty(rowSourceExp.getAlias()) ? rowSourceExp.getName() : rowSourceExp.getAlias();
        for (ColumnSpec column : columns)
            out.add(ColumnSpec.copyWithValues(out.size(), alias, null, column.getColumn(), column.getLabel(), column));
    }

    /** The truth of a condition for the row: TRUE, FALSE or null (unknown). */
    private Boolean test(Expression2 cond, ResultSet2 row) throws Exception
    {
        return SelectEvaluator.truth(cond, leaf -> {
            Object result = leaf instanceof ComparisonPredicate
                    ? onComparator.evaluate(planner.plan(((ComparisonPredicate) leaf).getLeft()).evaluate(onTypes, row),
                            planner.plan(((ComparisonPredicate) leaf).getRight()).evaluate(onTypes, row),
                            ((ComparisonPredicate) leaf).getOperator())
                    : planner.plan(leaf).evaluate(onTypes, row);
            return result instanceof Boolean ? (Boolean) result : null;
        });
    }

    /** The values of the row followed by the given values (NULLs where missing), under the row's id. */
    private static ValueRow concat(Target row, Row... values)
    {
        ValueRow joined = new ValueRow(row.getId());
        for (int i = 0; i < row.size(); i++)
            joined.add(row.getValue(i));
        for (Row value : values)
            joined.add(value == null ? new IndexedValue2(null) : value);
        return joined;
    }

    /** The values of the row followed by the values of the other. */
    private static ValueRow concat(Target row, Target other)
    {
        Row[] values = new Row[other.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = other.getValue(i);
        return concat(row, values);
    }

    @Override
    public boolean fetch(boolean first) throws Exception
    {
        if (first)
        {
            for (RowSourceExecutor n = next; n != null; n = n.next)
                n.matched.clear();
            unmatchedRead = false;
            if (!unread)
                open();
            unread = false;
            // Rows before the first row asked for are read and dropped.
            for (int i = 1; i < fromRow && readRow() != null; i++)
                ;
        }
        int read = 0;
        while (fetchSize <= 0 || read < fetchSize)
        {
            if (limit > 0 && cursorRow - (fromRow - 1) >= limit)
                break;
            Target row = readRow();
            List<Target> joined = new ArrayList<Target>();
            if (row != null)
                join(row, joined);
            else if (!unmatchedRead)
            {
                unmatchedRead = true;
                addUnmatched(joined);
            }
            for (Target out : joined)
                rows.addRow(out);
            if (row == null)
                break;
            read++;
        }
        return rows.getRowCount() > 0;
    }

    @Override
    public ExecRowBuffer getRows()
    {
        return rows;
    }

    @Override
    public ColumnSpec[] getColumns() throws Exception
    {
        // A node attached to another is opened for each row of the nodes before it: here only its columns are
        // asked for (which the table's metadata gives without a request); the first node reads the result it opens.
        if (columns == null && previous != null)
        {
            Object shape = openResult(planContext, rowSourceExp, null, null, 2);
            columns = resolveColumns(shape, planContext);
            closeResult(shape);
        }
        if (columns == null)
            open();
        if (next == null || next.rowMode == RowMode.LEFT_SEMI)
            return columns;
        ColumnSpec[] inner = next.getColumns();
        ColumnSpec[] all = new ColumnSpec[columns.length + inner.length];
        System.arraycopy(columns, 0, all, 0, columns.length);
        System.arraycopy(inner, 0, all, columns.length, inner.length);
        return all;
    }

    @Override
    public int getCursorRow()
    {
        return cursorRow;
    }

    @Override
    public void setFlushListener(ResultHandler listener)
    {
        flushListener = listener;
        if (result != null)
            setHandler(result, listener);
    }

    @Override
    public void close(boolean all) throws Exception
    {
        if (result != null)
            closeResult(result);
        result = null;
        unread = false;
        if (all && next != null)
            next.close(true);
    }

    /** The rows of a fetch kept in memory, when the query does not buffer them on disk. */
    static class MemoryRows implements ExecRowBuffer
    {
        private final LinkedList<Target> rows = new LinkedList<Target>();

        @Override
        public void addRow(Target row)
        {
            rows.add(row);
        }

        @Override
        public Target nextRow()
        {
            return rows.poll();
        }

        @Override
        public int getRowCount()
        {
            return rows.size();
        }
    }
}
