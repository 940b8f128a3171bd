package LorbeVel;

import java.util.List;

/**
 * Base for predicate evaluators. Once a node is matched, the cached result is reset to null, which
 * means it is unknown until a subclass sets it.
 */
abstract class AbstractPredicateEvaluator
{
    protected final WhereClause context;
    protected final QueryPushdown pushdown;
    protected final TableName target;
    protected final EvaluationScope scope;
    protected final QueryContext3 options;
    protected final boolean negated;
    protected final boolean isConstant;

    private boolean matched;
    private Boolean cachedResult;
    private Expression3[] cachedArgs;
    private List<Expression3[]> cachedArgsList;

    protected AbstractPredicateEvaluator(
            WhereClause context, TableName target, EvaluationScope scope,
            QueryContext3 options, boolean negated, boolean isMatched
    ) {
        this.context = context;
        this.target = target;
        this.scope = scope;
        this.options = options;
        this.negated = negated;
        this.matched = isMatched;
        // An unmatched evaluator starts with a TRUE cached result. A matched one starts with null.
        this.cachedResult = (isMatched ? null : Boolean.TRUE);

        this.pushdown = options.getPushdown();
        this.isConstant = this.pushdown.isAliased(target);
    }

    protected abstract boolean matchesNode(Clause n, boolean matched);

    protected abstract ExpressionSet evaluate(
            Clause left, Clause right, boolean negated, boolean matched
    ) throws Exception;

    private boolean checkAndMark(Clause node) {
        if (!this.matchesNode(node, this.matched)) {
            return false;
        } else if (this.context.references(this.pushdown.getClauses(ClauseType.Where))) {
            return false;
        } else {
            this.matched = true;
            this.cachedResult = null;
        }
        return true;
    }

    ExpressionSet evaluateNodes(
            Clause target, Clause context
    ) throws Exception {
        if (!this.checkAndMark(target)) {
            return null;
        }

        return this.evaluate(
                target, context, this.negated, this.matched
        );
    }

    protected void setResultFalse() {
        this.cachedResult = false;
    }

    protected void setArgs(Expression3[] args) {
        this.cachedArgs = args;
    }

    protected void setArgsList(List<Expression3[]> args) {
        this.cachedArgsList = args;
    }

    boolean isMatched() {
        return this.matched;
    }

    Boolean getCachedResult() {
        return this.cachedResult;
    }

    Expression3[] getArgs() {
        return this.cachedArgs;
    }

    List<Expression3[]> getArgsList() {
        return this.cachedArgsList;
    }
}
