package LorbeVel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a UNION or UNION ALL of two queries locally: each side runs as a statement of its own (see
 * PushdownExecutor.createFromStatement) and the rows of both are combined in memory, without
 * duplicates for UNION. INTERSECT and EXCEPT combine the sides by their own rule (subclasses).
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
        return new CombinedResultSet(left.getColumns(), combine(left.getRows(), right.getRows()));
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
