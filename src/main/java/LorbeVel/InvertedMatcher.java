package LorbeVel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs an EXCEPT of two queries locally (see UnionExecutor): the distinct rows of the left side
 * that the right side does not have.
 */
class InvertedMatcher extends UnionExecutor {
    InvertedMatcher(ExecutionHelper helper, ServiceContext2 context, UnionNode union, RowMode rowMode,
            CancelFlag cancelFlag, boolean isProcedure, QueryContext3 rules) {
        super(helper, context, union, rowMode, cancelFlag, isProcedure, rules);
    }

    @Override
    protected List<Object[]> combine(List<Object[]> left, List<Object[]> right) {
        Map<List<Object>, Object[]> rows = byValue(left);
        rows.keySet().removeAll(byValue(right).keySet());
        return new ArrayList<Object[]>(rows.values());
    }
}
