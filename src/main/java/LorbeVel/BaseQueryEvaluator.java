package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Base of the query evaluators a provider names in its QueryEvaluation option. It walks a
 * statement and asks the canPush hooks which parts the source can run itself. The parts it cannot
 * are collected, flat and by clause, in the returned cursor, whose status tells whether the source
 * runs the query completely, in part or not at all. Like any rewriter, it is bound to its
 * connection with setHandler before use.
 */
public abstract class BaseQueryEvaluator implements QueryRewriter2 {
    protected SchemaAccess connection;
    /** The query being evaluated. */
    protected QueryRef executionContext;
    /** The best status the current evaluation can report; reset to Complete for each one. */
    protected CompletionStatus baseStatus = CompletionStatus.Complete;
    protected boolean orderBySupported = true;
    protected boolean offsetSupported = true;
    protected boolean limitSupported = true;
    private ResultHandle handle;
    private List<Object> unsupported;
    private Hashtable<ClauseType, List<Object>> unsupportedClauses;
    private Hashtable<Object, Object> handledItems;

    @Override
    public void setHandler(SchemaAccess source) {
        this.connection = source;
    }

    @Override
    public Cursor rewriteQuery(QueryRef request) throws Exception {
        return evaluate(new DefaultStatement(this.connection, request));
    }

    @Override
    public Cursor rewriteUpdate(QueryStatement statement) throws Exception {
        return evaluate(statement);
    }

    @Override
    public Cursor rewriteSelect(QueryRef request) throws Exception {
        return evaluate(new DefaultStatement(this.connection, request));
    }

    /**
     * Evaluates the statement of the handle. Anything marked unsupported goes into the cursor, and
     * lowers a Complete status to Partial.
     */
    public Cursor evaluate(ResultHandle querySpace) throws Exception {
        this.handle = querySpace;
        this.executionContext = querySpace.getQuery();
        this.baseStatus = CompletionStatus.Complete;
        this.unsupported = new ArrayList<Object>();
        this.unsupportedClauses = new Hashtable<ClauseType, List<Object>>();
        this.handledItems = null;
        if (this.connection == null) {
            this.connection = querySpace.getSchemaAccess();
        }

        Node node = this.executionContext == null || this.executionContext.getStatement() == null ? null : this.executionContext.getStatement().parse();
        Cursor result;
        if (node instanceof AbstractLoadStatement) {
            result = evaluateSelect((AbstractLoadStatement) node);
        } else if (node instanceof SubqueryTable) {
            result = evaluateSubqueryTable((SubqueryTable) node);
        } else if (node instanceof NestedQuery) {
            result = evaluateNestedQuery((NestedQuery) node);
        } else {
            result = new EmptyCursor(CompletionStatus.None);
        }

        EmptyCursor cursor = new EmptyCursor(result.getStatus());
        cursor.setItems(this.unsupported);
        cursor.setClauses(this.unsupportedClauses);
        cursor.setExtra(this.handledItems);
        if (!this.unsupported.isEmpty()) {
            cursor.applyStatus(CompletionStatus.Partial);
        }
        return cursor;
    }

    /**
     * Checks each part of a SELECT against the hooks. Joins, GROUP BY and HAVING are left to the
     * client.
     */
    protected Cursor evaluateSelect(AbstractLoadStatement sql) {
        EmptyCursor result = new EmptyCursor(this.baseStatus);
        QueryContext env = createContext(sql);

        for (Join join : sql.getJoins()) {
            markUnsupported(join, ClauseType.Join);
        }

        for (Column column : sql.getColumns()) {
            if (!canPushColumn(column, env)) {
                markUnsupported(column, ClauseType.SelectListItem);
            }
        }

        // The WHERE clause goes as a whole when the filter hook takes it, else condition by
        // condition of its AND chain.
        Condition where = sql.getParameters();
        if (where != null && !canPushFilter(where, env)) {
            List<Expression2> conditions = new ArrayList<Expression2>();
            splitAnd(where, conditions);
            for (Expression2 condition : conditions) {
                if (!canPushCondition(condition, env)) {
                    markUnsupported(condition, ClauseType.Where);
                }
            }
        }

        for (Expression2 group : sql.getGroupBy()) {
            markUnsupported(group, ClauseType.Grouping);
        }

        if (sql instanceof SelectNode && ((SelectNode) sql).getHaving() != null) {
            markUnsupported(((SelectNode) sql).getHaving(), ClauseType.Having);
        }

        if (sql.getOrderBy() != null) {
            for (OrderByItem item : sql.getOrderBy()) {
                if (!canPushOrderBy(item, env)) {
                    markUnsupported(item, ClauseType.OrderBy);
                }
            }
        }

        if (sql.getLimit() != null && !canPushLimit(sql.getLimit())) {
            markUnsupported(sql.getLimit(), ClauseType.Limit);
        }

        if (sql.getUpperBound() != null && !canPushOffset(sql.getUpperBound())) {
            markUnsupported(sql.getUpperBound(), ClauseType.Offset);
        }

        return result;
    }

    /** An UPDATE is run by the source when its WHERE clause is a key it takes. */
    protected Cursor evaluateSubqueryTable(SubqueryTable sql) {
        return new EmptyCursor(canPushKey(sql.getParameters(), null) ? this.baseStatus : CompletionStatus.None);
    }

    /** A DELETE is run by the source when its WHERE clause is a key it takes. */
    protected Cursor evaluateNestedQuery(NestedQuery sql) {
        return new EmptyCursor(canPushKey(sql.getParameters(), null) ? this.baseStatus : CompletionStatus.None);
    }

    /** Plain column references are pushed; functions, expressions and sub-selects are not. */
    protected boolean canPushColumn(Column col, QueryContext env) {
        return col instanceof ColumnRef && !col.hasExpression() && !col.isSubSelect() && !col.containsSubSelect();
    }

    protected boolean canPushFilter(Expression2 exp, QueryContext variables) {
        return true;
    }

    protected boolean canPushCondition(Expression2 exp, QueryContext env) {
        return true;
    }

    protected boolean canPushOrderBy(OrderByItem item, QueryContext env) {
        return this.orderBySupported;
    }

    protected boolean canPushKey(Condition key, QueryContext env) {
        return true;
    }

    protected boolean canPushLimit(Expression2 expr) {
        return this.limitSupported;
    }

    protected boolean canPushOffset(Expression2 expr) {
        return this.offsetSupported;
    }

    /** Records a query object the source cannot handle, under the clause it belongs to. */
    protected void markUnsupported(Object item, ClauseType clause) {
        this.unsupported.add(item);
        List<Object> items = this.unsupportedClauses.get(clause);
        if (items == null) {
            items = new ArrayList<Object>();
            this.unsupportedClauses.put(clause, items);
        }
        items.add(item);
    }

    /** Predicates whose values the client supplies to the source (the cursor's extra values); null when none. */
    protected Hashtable<Object, Object> getHandledItems() {
        return this.handledItems;
    }

    protected void setCompletion(CompletionStatus status) {
        this.baseStatus = status;
    }

    /** The execution context of the handle being evaluated; null when it is not a statement handle of a connection. */
    protected QueryContext createContext(AbstractLoadStatement sql) {
        if (this.handle instanceof StatementHandle && this.handle.getSchemaAccess() instanceof SettingsProvider2) {
            return new QueryContext((StatementHandle) this.handle, -1, null);
        }
        return null;
    }

    /** Adds the AND-ed parts of the condition to conditions (the condition itself when it is no AND). */
    static void splitAnd(Expression2 condition, List<Expression2> conditions) {
        if (condition instanceof LogicalCondition && ((LogicalCondition) condition).getOperator() == BoolOp.And) {
            splitAnd(((LogicalCondition) condition).getLeft(), conditions);
            splitAnd(((LogicalCondition) condition).getRight(), conditions);
        } else {
            conditions.add(condition);
        }
    }
}
