package LorbeVel;

public final class DefaultPlanner extends ColumnAccessor {


    public DefaultPlanner(ConstantExpression primary) {
        super(primary);
    }

    @Override
    public ResolvedType resolveType(ColumnType resolver) throws Exception {
        // The resolved type is computed once and cached; a query with other than one expression
        // leaves the cache null, so resolving is retried on every call.
        if (this.cachedType == null) {
            WrappedValue table = (WrappedValue) this.column.getValueExpression();
            AbstractLoadStatement queryNode = table.getWrapped();
            ColumnList<Column> v = queryNode.getColumns();
            if (v.size() != 1) {
                return this.cachedType;
            }

            Expression2 expression = (Expression2) v.get(0);
            // If the current resolver cannot see the expression, column metadata is fetched by
            // running the query and a resolver is built from those columns.
            if (resolver.find(expression) == null) {
                Connection2 r = (Connection2) resolver.getConnection();
                ColumnSpec[] columns = fetchBlocks(queryNode, r);
                resolver = new MetadataAccessor(r, queryNode, columns);
            }

            this.cachedType = new ExpressionPlanner().compile(expression).resolveType(resolver);
        }

        return this.cachedType;
    }

    /**
     * Runs a copy of the query with its condition cleared so only result columns are obtained; the
     * original query is left unchanged.
     */
    private static ColumnSpec[] fetchBlocks(AbstractLoadStatement expr, Connection2 connection) throws Exception {
        AbstractLoadStatement clone = (AbstractLoadStatement) expr.clone();
        if (clone instanceof SelectNode) {
            ((SelectNode) clone).setCondition(Condition2.EMPTY);
        }
        ResultSet2 rs = null;

        try {
            rs = connection.getSourceMetadata().execute(new DefaultStatement(connection, new QueryRef(new Sql(clone), AbstractStatement.QUERY)), null, 2);
            return rs.getColumns();
        } finally {
            // The result set is released even when execution or reading the columns fails.
            if (rs != null) {
                rs.release();
            }

        }
    }
}
