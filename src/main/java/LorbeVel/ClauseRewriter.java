package LorbeVel;

import java.util.List;

class ClauseRewriter extends SqlTreeTransformer {
    private List<RewriteRule> rules;
    private boolean changed = false;
    private boolean probe = false;
    private boolean probeChanged = false;
    private boolean recursive = false;

    /**
     * In probe mode the tree is left unchanged and only isProbeChanged reports whether a rewrite
     * would have happened.
     */
    public ClauseRewriter(boolean probe, boolean recursive) {
        this.probe = probe;
        this.recursive = recursive;
    }

    public boolean rewrite(List<RewriteRule> rules, ExprParser p) throws Exception {
        this.rules = rules;
        // Reset on each call so that the result covers only this statement.
        changed = false;
        processStatement(p);
        return changed;
    }

    /**
     * The rewriter a query falls back to when its source takes some of its criteria: the tables
     * read with such criteria become requests of their own, for a query on one table too (see
     * PushdownContext).
     */
    static ClauseRewriter create(QueryPushdown pushdown) {
        return new PushdownContext(pushdown, true);
    }

    /** Rewrites the statement with the rules of this rewriter. */
    public boolean rewrite(ExprParser p) throws Exception {
        return rewrite(getRules(), p);
    }

    /** The rules this rewriter applies on its own; none here. */
    protected List<RewriteRule> getRules() {
        return java.util.Collections.emptyList();
    }

    public boolean isProbeChanged() {
        return probeChanged;
    }

    @Override
    protected TableName rewriteFromClause(TableName node) throws Exception {
        // Tables with a parent or a subquery are left to the default traversal.
        if (node.hasParent() || node.hasSubQuery()) {
            return super.rewriteFromClause(node);
        }

        TableName result = node;
        for (RewriteRule rule : rules) {
            // Rules are chained, so each one sees the previous rule's output, and their order
            // matters.
            result = rule.apply(result, recursive);
        }
        // Identity comparison: a rule signals that nothing changed by returning the same object.
        if (result != node) {
            changed = true;
        }

        // Rewrite join predicates if exists
        if (node.hasPredicate()) {
            Join join = node.getPredicate();
            Join newJoin = rewriteJoin(join);
            if (join != newJoin) {
                changed = true;
                // Rebuild TableName with new predicate
                result = TableName.builder(result.getPrefix(), result.getSuffix(), result.getName())
                        .setAlias(result.getAlias())
                        .setPredicate(newJoin)
                        .setParent((Expression) result.getParent())
                        .setSubQuery(result.getSubQuery())
                        .setNamespace(result.getNamespace())
                        .setLocation(result.getLocation())
                        .setStep(result.getStep())
                        .build();
            }
        }

        if (probe) {
            // probeChanged also includes changes recorded earlier in the same statement.
            probeChanged = changed;
            return node; // just a check
        }

        return result;
    }

    @Override
    protected Column rewriteExpression(Column c) throws Exception {
        if (c instanceof ColumnRef) {
            // A column with no table qualifier belongs to the main table of the current node.
            TableName tn = c.getTable() == null ? currentNode.getSchema() : c.getTable();
            if (tn != null) {
                TableName prevTn = tn;
                for (RewriteRule rule : rules) {
                    tn = rule.apply(tn, recursive);
                }

                // Columns are requalified only when a rule replaced the table with a subquery.
                // They then refer to the subquery by its alias alone.
                if (prevTn != tn && tn.hasSubQuery()) {
                    tn = TableName.builderWithAlias(tn.getAlias()).build();
                    if (c instanceof WildcardMatcher2) {
                        CopyableObject expr = peekScope();

                        if (expr instanceof FunctionExpression &&
                                StringUtils.textEquals("COUNT", ((FunctionExpression)expr).getFunctionName())) {
                            // COUNT(*) keeps its original wildcard.
                            return c;
                        }

                        return new WildcardMatcher2((Expression) tn);
                    }

                    return new ColumnRef(tn, c.getName(), c.getAlias(), ((ColumnRef) c).getExpression(), ((ColumnRef) c).getDefaultValue());
                }
            }
        }
        return super.rewriteExpression(c);
    }
}
