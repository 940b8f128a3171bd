package LorbeVel;

import java.util.List;

/**
 * Visitor for join criteria that contain a NOT operator.
 */

final class NotCriteriaVisitor extends AbstractJoinVisitor {

    public NotCriteriaVisitor(DataSource dataSource, List<Exception> errors) {
        super(NodeType.CriteriaWithNot, dataSource, errors);
    }

    @Override
    protected boolean isJoinCandidate(AbstractDatabaseCatalog joinExpr) {
        return isValidJoin(joinExpr);
    }

    /**
     * Normalization failures are collected in errors rather than thrown, so the visit goes on.
     */
    @Override
    public void rewriteJoin(AbstractDatabaseCatalog expr, ProviderContext options) {
        final ExprParser query = new ExprParser(expr);
        try {
            new NegationNormalizer().processStatement(query);
        } catch (Exception e) {
            this.errors.add(e);
        }
    }
}
