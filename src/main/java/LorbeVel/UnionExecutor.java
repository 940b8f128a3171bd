package LorbeVel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a UNION or UNION ALL of two queries locally: each side runs as a statement of its own (see
 * PushdownExecutor.createFromStatement) and the rows of both are combined in memory, without
 * duplicates for UNION. INTERSECT and EXCEPT combine the sides by their own rule (subclasses). The
 * combined rows are sorted by the ORDER BY of the set operation; its LIMIT and OFFSET are applied as
 * the rows are read (see StreamingPlanBuilder).
 */
class UnionExecutor extends PushdownExecutor {
    private final UnionNode union;

    UnionExecutor(ExecutionHelper helper, ServiceContext2 context, UnionNode union, RowMode rowMode,
            CancelFlag cancelFlag, boolean isProcedure, QueryContext3 rules) {
        super(helper, context, Expression.subQueryBuilder(union).build(), rowMode, cancelFlag, isProcedure, rules);
        this.union = union;
    }

    @Override
    protected ResultSet2 createResult(QueryPlanContext executionContext, Expression rowSourceExp,
            ColumnSpec[] resultColumns, Target target, int rowLimit) throws Exception {
        CombinedResultSet left = new CombinedResultSet(createFromStatement(union.getLeft(), target, rowLimit, executionContext));
        CombinedResultSet right = new CombinedResultSet(createFromStatement(union.getRight(), target, rowLimit, executionContext));
        return sort(new CombinedResultSet(left.getColumns(), combine(left.getRows(), right.getRows())));
    }

    /**
     * The rows in the order of the set operation's ORDER BY: each item is a position in the select
     * list, or an expression over the columns, which are the left side's.
     */
    private CombinedResultSet sort(final CombinedResultSet rows) throws Exception {
        final ColumnList<OrderByItem> order = union.getOrderBy();
        if (order == null || order.isEmpty())
            return rows;
        MetadataAccessor types = new MetadataAccessor(null, null, rows.getColumns());
        final List<Object[]> keys = new ArrayList<Object[]>();
        for (int r = 0; rows.absolute(r); r++) {
            Object[] key = new Object[order.size()];
            for (int i = 0; i < key.length; i++) {
                Expression2 e = order.get(i).getExpression();
                key[i] = e.isConstant() ? rows.getValue(e.getValue().getInt(0) - 1)
                        : new ExpressionPlanner().plan(e).evaluate(types, rows);
            }
            keys.add(key);
        }
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < keys.size(); i++)
            positions.add(i);
        Collections.sort(positions, (x, y) -> {
            for (int i = 0; i < order.size(); i++) {
                int c = new IndexedValue2(keys.get(x)[i]).compareKey(new IndexedValue2(keys.get(y)[i]), queryContext);
                if (c != 0)
                    return order.get(i).getSortOrder() == SortOrder.Desc ? -c : c;
            }
            return 0;
        });
        List<Object[]> sorted = new ArrayList<Object[]>();
        for (int i : positions)
            sorted.add(rows.getRows().get(i));
        return new CombinedResultSet(rows.getColumns(), sorted);
    }

    /** The rows of both sides, the left first; for UNION each distinct row once. */
    protected List<Object[]> combine(List<Object[]> left, List<Object[]> right) {
        List<Object[]> rows = new ArrayList<Object[]>(left);
        rows.addAll(right);
        return union.getOperation() == SetOperator.UNION_ALL ? rows : new ArrayList<Object[]>(byValue(rows).values());
    }

    /** The distinct rows by their values, in order of first occurrence. */
    static Map<List<Object>, Object[]> byValue(List<Object[]> rows) {
        Map<List<Object>, Object[]> distinct = new LinkedHashMap<List<Object>, Object[]>();
        for (Object[] row : rows)
            distinct.putIfAbsent(Arrays.asList(row), row);
        return distinct;
    }
}
