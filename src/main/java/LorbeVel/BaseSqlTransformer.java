package LorbeVel;

/**
 * Base for SQL transformers. Every hook returns null by default, so subclasses override only what
 * their dialect needs, and callers must handle null.
 */
public abstract class BaseSqlTransformer {

    public AbstractDatabaseCatalog transformRoot(final ConnectionWrapper3 context) throws Exception {
        return null;
    }

    public Expression2 transformInput(final ConnectionWrapper3 context) throws Exception {
        return null;
    }

    /**
     * Passes the expression through unchanged rather than returning null.
     */
    public Expression2 transformExpression(final Expression2 rootNode, final ConnectionWrapper3 context) throws Exception {
        return rootNode;
    }

    public Expression2 rewriteExpression(final ConnectionWrapper3 context, final Expression2 expr) throws Exception {
        return null;
    }

    public Expression2 rewriteParameters(final ConnectionWrapper3 context, final ColumnList<String> args, final AbstractDatabaseCatalog range) throws Exception {
        return null;
    }

    public String printStatement(final AbstractDatabaseCatalog tables) throws Exception {
        return null;
    }

    public String printExpression(final Expression2 result) throws Exception {
        return null;
    }

    public String printQueryPrefix(final ConnectionWrapper3 context) throws Exception {
        return null;
    }

    public String printTable(final Expression orderDefinitions) throws Exception {
        return null;
    }

    public String printJoin(final BatchEntry join) throws Exception {
        return null;
    }

    public String printFunction(final Column function) throws Exception {
        return null;
    }

    public String printAlias(final Expression alias) throws Exception {
        return null;
    }

    public String printColumn(final ColumnSet column) throws Exception {
        return null;
    }

    /**
     * Ignores the context by default and defers to printColumn, so overriding printColumn alone
     * covers both.
     */
    public String printColumnWithContext(final ConnectionWrapper3 context, final ColumnSet column) throws Exception {
        return this.printColumn(column);
    }

    public String printColumnName(final ColumnSet column) throws Exception {
        return null;
    }

    public String printBinary(final Expression2 left, final Expression2 right) throws Exception {
        return null;
    }

    public String printSelect(final QueryNode select) throws Exception {
        return null;
    }

    public UpdateTarget transformFrom(final ConnectionWrapper3 f) throws Exception {
        return null;
    }

    public String printFrom(final UpdateTarget left) throws Exception {
        return null;
    }

    public ColumnDefinition transformLimit(final ConnectionWrapper3 limitExpr) throws Exception {
        return null;
    }

    public String printLimit(final ColumnDefinition range) throws Exception {
        return null;
    }

    public String printLimitWithOffset(final ColumnDefinition range, final String offset, final String limit) throws Exception {
        return null;
    }

    public String concatParts(final String select, final String from, final String tables) throws Exception {
        return null;
    }

    public String printParameters(final ColumnList<ColumnDefinition> parameters) throws Exception {
        return null;
    }

    public Expression2 transformWhere(final ConnectionWrapper3 whereNode) throws Exception {
        return null;
    }

    public String printWhere(final Expression2 whereExpr) throws Exception {
        return null;
    }

    public SqlDialect createContext() { return null; }

    /**
     * The only hook with a non-null default: IdentifierEscaper.DEFAULT.
     */
    public IdentifierEscaper getDefaultMode() { return IdentifierEscaper.DEFAULT; }

    public String quoteIdentifier(final String name) throws Exception { return null; }

    public String printOrderBy(final ComparisonPredicate orderBy) throws Exception { return null; }

    public String[] getKeywords() { return null; }

    public Expression transformGroup(final ConnectionWrapper3 groupExpr) throws Exception {
        return null;
    }

    /**
     * Returns the given schema unchanged by default.
     */
    public Expression transformTableRef(final SelectNode id, final ConnectionWrapper3 context, final Expression schema) throws Exception {
        return schema;
    }

    public Condition buildRowSet(final ConnectionWrapper3 fromExpr, final Expression2 t, final ComparisonOperator joinOp, final AbstractDatabaseCatalog expression2) throws Exception {
        return null;
    }

    public String printNested(final AbstractDatabaseCatalog nest) { return null; }

    public String printTokens(final ColumnExpression tokens) { return null; }

    /**
     * Hook for subclasses; does nothing by default.
     *
     * @param context the context associated with the query
     * @param query   the query node
     */
    public void applyTo(
            final ConnectionWrapper3 context,
            QueryNode query
    ) throws Exception {

    }

    public Expression resolveTable(
            Expression current,
            SelectNode query,
            ConnectionWrapper3 context) throws Exception {

        return null;

    }

    public String printJoinTable(BatchEntry j, Expression expr) throws Exception {
        return null;
    }

    /**
     * Shared helper that does not depend on any subclass.
     */
    public static Expression2 toSqlExpression(ConnectionWrapper3 context, AbstractDatabaseCatalog rawExpr) throws Exception {
        return TokenParser.toExpression(context, rawExpr);
    }
}
