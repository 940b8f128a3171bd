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

    protected Target evaluate(Target left, Target right) throws Exception {
        return this.delegate.evaluate(left, right);
    }

    protected RowMode joinType() {
        return this.delegate.getJoinType();
    }

    protected boolean isMatched() {
        return this.matched;
    }

    protected Target filterRow(Target left, Target right, Target row) throws Exception {
        // With no callback every evaluated row passes; FALSE or an unknown result drops it.
        if (this.callback == null || this.callback.evaluate(row).equals(TriState.TRUE)) {
            return row;
        }
        return null;
    }

    @Override // LorbeVel.RowProcessor
    public void setContext(Container callback) {
        this.callback = callback;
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
    public boolean isEquivalent(Target target, Target other, List<Target> list) throws Exception {
        Target match = filterRow(target, other, evaluate(target, other));
        // The last match result is remembered for setEnabled, so it refers only to the most recent
        // pair.
        this.matched = match != null;
        if (this.matched) {
            list.add(match);
        }
        return this.matched;
    }

    @Override // LorbeVel.RowProcessor
    public void collect(Target target, List<Target> list) throws Exception {
    }

    @Override // LorbeVel.RowProcessor
    public boolean setEnabled(boolean enabled) {
        // True only for a left semi join whose latest pair matched.
        return joinType() == RowMode.LEFT_SEMI && this.matched;
    }
}
