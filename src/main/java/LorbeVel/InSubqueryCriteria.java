package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the left-hand operands of an IN (SELECT ...) criterion and turns them into rows of target
 * expressions.
 */
class InSubqueryCriteria extends ConfiguredNodeGroup {
    private Row pendingExpression;
    List<Expression3[]> cachedTargets;

    public InSubqueryCriteria(QueryNode parent) {
        super("IN(targets)", parent, true);
    }

    /**
     * Returns false in lenient mode and throws otherwise; a warning is reported either way.
     */
    private static boolean checkArgument(Row expression, ProcessListener listener, boolean lenient) throws Exception {
        if (expression instanceof Expression3) {
            return true;
        }
        listener.report(QueryLogMessage.unflagged("Unsupported expression is used as an argument of the [IN (SELECT ] criteria."), TraceLevel.WARNING);
        if (lenient) {
            return false;
        }
        throw ErrorFactory2.wrap(new DataSourceException(393217, "Unsupported expression is used as an argument of the [IN (SELECT ] criteria."));
    }

    /**
     * Returns null when any argument cannot be used, rather than a partial list.
     */
    private List<Expression3[]> collectTargets(ProcessListener listener, boolean lenient, int nestingLevel, boolean separateRows) throws Exception {
        List<Expression3[]> targets = new ArrayList<>();
        Expression3[] next = null;
        int seq = 0;
        for (Row exp : this) {
            Expression3 column = null;
            // Nested groups are followed only one level deep and are always checked strictly; each
            // must yield exactly one row.
            if (exp instanceof InSubqueryCriteria) {
                InSubqueryCriteria subcri2 = (InSubqueryCriteria) exp;
                List<Expression3[]> nextTargets = nestingLevel > 1 ? null : subcri2.collectTargets(listener, false, nestingLevel + 1, false);
                if (nextTargets == null || nextTargets.size() != 1) {
                    return null;
                }
                next = nextTargets.get(0);
                targets.add(next);
            } else {
                if (checkArgument(exp, listener, lenient)) {
                    column = (Expression3) exp;
                }
                if (column == null) {
                    return null;
                }
                // With separateRows each column becomes its own one-element row; otherwise all
                // columns share one row sized to this group.
                if (separateRows) {
                    next = new Expression3[]{column};
                    targets.add(next);
                } else {
                    if (next == null) {
                        next = new Expression3[size()];
                        targets.add(next);
                    }
                    // A nested group reuses "next", so columns following it are written into that
                    // nested row and can overflow it; this guard reports that case.
                    if (seq >= next.length) {
                        listener.report(QueryLogMessage.unflagged("Unsupported expression is used as an argument of the [IN (SELECT ] criteria."), TraceLevel.WARNING);
                        return null;
                    }
                    next[seq] = column;
                    seq++;
                }
            }
        }
        return targets;
    }

    public List<Expression3[]> getTargets(ProcessListener listener, boolean separateRows) throws Exception {
        // Cached after the first call, so a later separateRows value is ignored; a null result is
        // not cached and is recomputed each time.
        if (this.cachedTargets == null) {
            this.cachedTargets = collectTargets(listener, true, 0, separateRows);
        }
        return this.cachedTargets;
    }

    public List<Expression2[]> getTargetValues(ProcessListener listener, boolean separateRows) throws Exception {
        List<Expression3[]> matrix2 = getTargets(listener, separateRows);
        // Null stands for both "unsupported" and "no targets".
        if (matrix2 == null || matrix2.isEmpty()) {
            return null;
        }
        List<Expression2[]> result = new ArrayList<>();
        for (Expression3[] targets : matrix2) {
            Expression2[] row = new Expression2[targets.length];
            int seq = 0;
            int length = targets.length;
            int i = 0;
            while (i < length) {
                Expression3 exp = targets[i];
                row[seq] = exp.getExpression();
                i++;
                seq++;
            }
            result.add(row);
        }
        return result;
    }

    @Override
    public boolean isOptional() {
        return true;
    }

    @Override
    public boolean isUnique() {
        QueryNode query;
        // walk up to the outermost query
        for (query = this; query.getParent() != null; query = query.getParent()) {
        }
        // True only when this node has a parent and the outermost query is unique.
        return query != this && query.isDistinct();
    }

    @Override
    public boolean isRoot() {
        for (Clause clause : getChildren()) {
            if (clause.isRoot()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public RowGroup copyAsGroup(boolean noStructure) {
        // More than one target is copied as an element group rather than through the base class
        // copy.
        return size() > 1 ? new ElementGroup() : super.copyAsGroup(noStructure);
    }

    @Override
    protected void onAdded(Row child) {
        // The child is remembered only while allMatch() holds and is returned later by
        // findCached().
        if (allMatch()) {
            this.pendingExpression = child;
        }
    }

    @Override
    protected Row findCached() {
        return this.pendingExpression;
    }
}
