package LorbeVel;

import java.util.List;

/**
 * Join step that keeps a combined row only when the optional callback reports TRUE.
 */
class SemiJoinFilter implements RowProcessor {
    private JoinEvaluator delegate;
    private Container callback;
    private boolean matched;

    public SemiJoinFilter(JoinEvaluator joinEvaluator) {
        this.delegate = joinEvaluator;
    }

    protected Target evaluate(Target target, Target target2) throws Exception {
        return this.delegate.evaluate(target, target2);
    }

    protected RowMode joinType() {
        return this.delegate.getJoinType();
    }

    protected boolean isMatched() {
        return this.matched;
    }

    protected Target filterRow(Target target, Target target2, Target target3) throws Exception {
        // With no callback every evaluated row passes; FALSE or an unknown result drops it.
        if (this.callback == null || this.callback.evaluate(target3).equals(TriState.TRUE)) {
            return target3;
        }
        return null;
    }

    @Override // LorbeVel.RowProcessor
    public void setContext(Container iSqlCallback) {
        this.callback = iSqlCallback;
    }

    @Override // LorbeVel.RowProcessor
    public boolean isComplete() {
        return true;
    }

    @Override // LorbeVel.RowProcessor
    public boolean isActive() {
        return true;
    }

    @Override // LorbeVel.RowProcessor
    public Target transform(Target target) throws Exception {
        return this.delegate.getDefaultRow();
    }

    @Override // LorbeVel.RowProcessor
    public boolean isEquivalent(Target target, Target target2, List<Target> list) throws Exception {
        Target filterRow = filterRow(target, target2, evaluate(target, target2));
        // The last match result is remembered for setEnabled, so it refers only to the most recent
        // pair.
        this.matched = filterRow != null;
        if (this.matched) {
            list.add(filterRow);
        }
        return this.matched;
    }

    @Override // LorbeVel.RowProcessor
    public void collect(Target target, List<Target> list) throws Exception {
    }

    @Override // LorbeVel.RowProcessor
    public boolean setEnabled(boolean z) {
        // True only for a left semi join whose latest pair matched.
        return joinType() == RowMode.LEFT_SEMI && this.matched;
    }
}
