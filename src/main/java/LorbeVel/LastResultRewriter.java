package LorbeVel;

/**
 * Rewrites references to stored results to their keys, creating the
 * LastResultInfo table when it is referenced.
 */
class LastResultRewriter
    extends ExpressionRewriter {
    private final Connection2 context;

    LastResultRewriter(Connection2 context) {
        this.context = context;
    }

    /**
     * Source keys are rewritten before the parent's own rewrite of the FROM clause.
     */
    @Override
    protected Expression rewriteFromClause(Expression e)
        throws Exception {
        return super.rewriteFromClause(rewriteKey(e));
    }

    @Override
    protected Column rewriteExpression(Column expr)
        throws Exception {
        Expression from = expr.getTable();

        // Rewrite the source of column references.
        if ((expr instanceof ColumnRef) && from != null) {
            Expression keyExpr = rewriteFromClause(from);
            // A new column is built only when the source changed; a wildcard keeps its wildcard
            // form.
            if (keyExpr != from) {
                if (expr instanceof WildcardMatcher2)
                    return new WildcardMatcher2(keyExpr);
                else
                    return new ColumnRef(keyExpr, expr.getName(), expr.getAlias(),
                        ((ColumnRef) expr)
                            .getExpression(),
                        ((ColumnRef) expr).getDefaultValue());
            }
        }

        return super.rewriteExpression(expr);
    }

    Expression rewriteKey(Expression expr)
        throws Exception {
        String src = expr.getName();
        if (ColumnLoader.isResultReference(src)) {
            String key = ResultNames.toKey(src);

            // Force creation of results table
            // if it does not yet exist
            if (TextUtils.equalsIgnoreCase("LastResultInfo", key)) {
                BulkRowsManager rows = context.getRowsManager();
                if (!rows.tableExists("LastResultInfo"))
                    rows.createResultsTable();
            }

            Expression.Builder builder = Expression.builderFrom(expr).setName(key);

            // Uses the key as the alias only when no distinct alias was given, so existing aliases
            // are kept.
            if (!expr.hasDistinctAlias())
                builder.setAlias(key);

            return builder.build();
        }

        return expr;
    }
}
