package LorbeVel;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Rejects query clauses that refer to analytic dimension columns where the pushdown keywords show
 * that clause type is not supported, unless the column is also selected.
 */
class ClauseValidator {
    private final QueryContext3 context;
    private final HashSet<String> seenAliases;
    private final HashMap<QueryNode, List<Expression3>> clauseItems;
    private final SettingsProvider2 catalog;
    private final QueryPushdown keywords;

    public ClauseValidator(QueryContext3 context) {
        this.context = context;
        this.catalog = this.context.getTableInfo();
        this.keywords = this.context.getPushdown();
        this.seenAliases = new HashSet();
        this.clauseItems = new HashMap();
    }

    public void registerAliases(List<Expression3> selectColumns) {
        Iterator iterator = selectColumns.iterator();

        while(iterator.hasNext()) {
            Expression3 item = (Expression3)iterator.next();
            if (item.getExpression() instanceof Column) {
                // Key is table name plus column name, lowercased, and matches the lookup in
                // needsCheck.
                this.seenAliases.add(aliasKey(item));
            }
        }

    }

    private static String aliasKey(Expression3 item) {
        return (item.getTableRef().getName() + item.getColumnName()).toLowerCase();
    }

    public void addClauseItems(QueryNode clause, List<Expression3> items) {
        this.clauseItems.put(clause, items);
    }

    /**
     * registerAliases and addClauseItems must be called first: alias exemptions and clause items
     * are only read here.
     */
    public void validateClauses(List<QueryNode> havingSpans, List<QueryNode> orderSpans) throws Exception {
        Enumeration e = StringUtils.keys(this.clauseItems);

        while(e.hasMoreElements()) {
            QueryNode clause = (QueryNode)e.nextElement();
            List<Expression3> items = (List)this.clauseItems.get(clause);
            Iterator itemIterator = items.iterator();

            while(itemIterator.hasNext()) {
                Expression3 item = (Expression3)itemIterator.next();
                Expression2 expr = item.getExpression();
                if (expr instanceof Column) {
                    Expression col = errorTarget(item);
                    if (needsCheck(item, col, this.catalog)) {
                        if (item instanceof SubqueryExpr) {
                            if (this.matchesClause(item, this.keywords.getAllClauses())) {
                                throw QueryUtils.unsupportedSubqueryError(col, (Column)expr);
                            }
                        } else if (clause instanceof WindowedSelect && item.isInWindow()) {
                            if (clause.matchesAny(this.keywords.getClauses(ClauseType.SelectListItem))) {
                                String msg = this.windowClauseLabel(expr, (WindowedSelect)clause);
                                throw QueryUtils.unsupportedClauseMessage(col, (Column)expr, msg);
                            }
                        } else if (item.isInCondition() && !item.isHandled()) {
                            if (item.isInJoinCondition()) {
                                throw QueryUtils.unsupportedClauseMessage(col, (Column)expr, "JOIN condition");
                            }

                            if (isTopLevelWhere(item)) {
                                if (this.matchesClauseHint(item, this.keywords.getClauses(ClauseType.Where))) {
                                    throw QueryUtils.unsupportedClauseError(col, (Column)expr, ClauseType.Where);
                                }

                                // Marks the item handled so a later pass over the same item does
                                // not check the WHERE rule again.
                                item.setHandled(true);
                            }
                        } else if (item.isInGrouping() && item.matchesAny(this.keywords.getClauses(ClauseType.Grouping))) {
                            throw QueryUtils.unsupportedClauseError(col, (Column)expr, ClauseType.Grouping);
                        }
                    }
                }
            }
        }

        this.validateClause(havingSpans, ClauseType.Having);
        this.validateClause(orderSpans, ClauseType.OrderBy);
    }

    private void validateClause(List<QueryNode> spans, ClauseType clauseType) throws Exception {
        List<Object> kw = this.keywords.getClauses(clauseType);
        Iterator spanIterator = spans.iterator();

        while(spanIterator.hasNext()) {
            QueryNode t = (QueryNode)spanIterator.next();
            if (t.matchesAny(kw)) {
                Iterator columnIterator = ExprWalker.collectColumns(t).iterator();

                while(columnIterator.hasNext()) {
                    Expression3 it = (Expression3)columnIterator.next();
                    Expression2 expr = it.getExpression();
                    if (expr instanceof Column) {
                        Expression col = errorTarget(it);
                        if (needsCheck(it, col, this.catalog)) {
                            throw QueryUtils.unsupportedClauseError(col, (Column)expr, clauseType);
                        }
                    }
                }
            }
        }

    }

    /**
     * For a column inside a subquery, errors point at the outer table reference rather than the
     * inner one.
     */
    private static Expression errorTarget(Expression3 item) {
        QueryNode parent = item.getParent();
        return parent instanceof SubqueryExpr ? ((SubqueryExpr)parent).getOuterTableRef() : item.getTableRef();
    }

    /**
     * Reports where in the window function the column appears, matched by reference identity;
     * ORDER BY is checked before PARTITION BY.
     */
    private String windowClauseLabel(Expression2 expr, WindowedSelect clause) {
        WindowSpec wnd = clause.getFunction().getWindowSpec();
        if (wnd != null) {
            OrderByItem[] orderItems = wnd.getOrderBy();
            int count = orderItems.length;

            int index;
            OrderByItem e;
            for(index = 0; index < count; ++index) {
                e = orderItems[index];
                if (e.getExpression() == expr) {
                    return "Window function ORDER BY";
                }
            }

            Expression2[] partitionItems = wnd.getPartitionBy();
            count = partitionItems.length;

            for(index = 0; index < count; ++index) {
                Expression2 p = partitionItems[index];
                if (p == expr) {
                    return "Window function PARTITION BY";
                }
            }
        }

        return "Window function";
    }

    private boolean needsCheck(Expression3 item, Expression col, SettingsProvider2 catalog) {
        if (this.seenAliases.contains((col.getName() + item.getColumnName()).toLowerCase())) {
            return false;
        } else {
            return QueryUtils.isAnalyticDimension(item.getColumnName(), col, catalog);
        }
    }

    /**
     * Walks from the item up to the root, testing each node and its direct children against the
     * keywords.
     */
    private boolean matchesClause(Expression3 item, List<Object> keywords) {
        if (keywords == null) {
            return false;
        } else {
            QueryNode cursor = item;

            do {
                if (cursor.matchesAny(keywords)) {
                    return true;
                }

                List<Object> ct = cursor.getChildren();
                if (ct != null) {
                    Iterator childIterator = ct.iterator();

                    while(childIterator.hasNext()) {
                        Clause cc = (Clause)childIterator.next();
                        if (cc.matchesAny(keywords)) {
                            return true;
                        }
                    }
                }

                cursor = cursor.getParent();
            } while(cursor != null);

            return false;
        }
    }

    /**
     * Like matchesClause, but stops before a LogicalExpressionNode, and an IN list does not match
     * while the slice map has a comparison on the same expression.
     */
    private boolean matchesClauseHint(Expression3 item, List<Object> keywords) {
        if (keywords == null) {
            return false;
        } else {
            QueryNode cursor = item;

            do {
                if (cursor.matchesAny(keywords)) {
                    return true;
                }

                List<Object> ct = cursor.getChildren();
                if (ct != null) {
                    Iterator childIterator = ct.iterator();

                    while(childIterator.hasNext()) {
                        Object cc = childIterator.next();
                        if (((Clause)cc).matchesAny(keywords)) {
                            if (cc instanceof InListFilter) {
                                Hashtable filters = this.context.getPushdown().getSliceMap();
                                boolean pruningAllowed = filters != null && filters.size() > 0;
                                Expression2 expr = ((InListFilter)cc).getExpression();
                                if (pruningAllowed) {
                                    boolean sliceFound = false;
                                    Iterator keyIterator = filters.keySet().iterator();

                                    while(keyIterator.hasNext()) {
                                        Object key = keyIterator.next();
                                        if (key instanceof ComparisonPredicate && ((ComparisonPredicate)key).getOperand() == expr) {
                                            sliceFound = true;
                                            break;
                                        }
                                    }

                                    if (!sliceFound) {
                                        return true;
                                    }
                                    // Skips this IN filter and continues with the other children.
                                    continue;
                                }
                            }

                            return true;
                        }
                    }
                }

                cursor = cursor.getParent();
            } while(cursor != null && !(cursor instanceof LogicalExpressionNode));

            return false;
        }
    }

    /**
     * True only when the WHERE clause is the item's direct parent and every ancestor above it is a
     * LogicalExpressionNode.
     */
    private static boolean isTopLevelWhere(Expression3 item) {
        if (!(item.getParent() instanceof WhereClause)) {
            return false;
        } else {
            QueryNode cursor = item.getParent();

            QueryNode parent;
            do {
                parent = cursor.getParent();
                if (parent == null) {
                    return true;
                }

                if (!(parent instanceof LogicalExpressionNode)) {
                    return false;
                }

                cursor = parent;
            } while(parent != null);

            return true;
        }
    }
}
