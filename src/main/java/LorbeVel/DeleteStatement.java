package LorbeVel;

import java.sql.Types;

public class DeleteStatement extends UpdateCommand {

    private ColumnList<Column> columnCache;

    public DeleteStatement() {
        optimizationSetting = ConnectionProperty2.DeleteOptimizationBehavior;
    }

    @Override
    public void validate() throws Exception {
        super.validate();
        if (checkPermissions && statement.getDeleteStatement() != null)
            checkPermission(16, "DELETE");
    }

    @Override
    protected int resolveMode() throws Exception {
        // The delete is rewritten as a key-based batch only when a source query exists, the
        // property allows it, and the subquery does not already select a key column.
        if (isBatchEnabled()
                && (connection.getBoolean(ConnectionProperty2.AllowOptimizeDeletesWithoutKey, false))
                && !selectsKeyColumn()
        ) {
            return isBulkMode() ?
                    1
                    :
                    2;
        }
        return super.resolveMode();
    }

    @Override
    protected int chooseBatchStrategy(Context context, Node request) throws Exception {
        // With no WHERE clause and SupportDeleteAll on, strategy 0 deletes every row at once.
        if (statement.getNode().getParameters() == null
                && connection.getBoolean(ConnectionProperty2.SupportDeleteAll, false)) {
            return 0;
        }
        return super.chooseBatchStrategy(context, request);
    }

    @Override
    protected boolean isBatchEnabled() {
        return !(statement == null || statement.getDeleteStatement() == null || statement.getDeleteStatement().getQuery() == null);
    }

    @Override
    protected Expression getSecondaryTable() {
        if (statement == null || statement.getDeleteStatement() == null || statement.getDeleteStatement().getQuery() == null) {
            return null;
        }
        return statement.getDeleteStatement().getQuery().getTable();
    }

    @Override
    protected SqlCommand buildCommand(ColumnList<Column> columns) throws Exception {
        AbstractLoadStatement source = statement.getDeleteStatement().getQuery();
        if (source == null) {
            return super.buildCommand(columns);
        }
        AbstractLoadStatement subquery = (AbstractLoadStatement) source.clone();
        ColumnList expressions = subquery.getSelectList();
        // The subquery feeds an IN list, so it has to return exactly one column.
        if (expressions == null || expressions.size() != 1) {
            throw ErrorFactory5.create(ErrorCategory.STMT, "Delete statement with subquery must have exactly one column in the select statement.");
        }
        Column expression = (Column) expressions.get(0);
        String mappedColumn = expression.hasAlias() ? expression.getAlias() : expression.getName();
        Expression2 filter = new WrappedValue(subquery);
        ParamList parameters = this.parameters;
        // A virtual table is read now and its values are inlined, so the outer statement takes no
        // parameters.
        if (ColumnLoader.isVirtualTable(subquery.getTable().getName())) {
            ColumnList<Expression2> expandedValues = new ColumnList<>();
            ResultSet2 cursor = executeWithParams(new ExprParser(subquery), parameters);
            try {
                // The subquery has exactly one column (checked above).
                while (cursor.next()) {
                    expandedValues.add(new ColumnExpression(new DataValue(Types.VARCHAR, java.util.Objects.toString(cursor.getValue(0), null),
                            null)));
                }
            } finally {
                cursor.close();
            }
            // With no rows, the predicate 1 = 0 matches nothing, which avoids an empty IN list.
            if (expandedValues.isEmpty()) {
                filter = new ComparisonPredicate(new ColumnExpression(ValueType.NUMBER, "1"),
                        ComparisonOperator.EQUAL, new ColumnExpression(ValueType.NUMBER, "0"));
            } else {
                filter = new CompositeTask(expandedValues.toArray(
                        new Expression2[expandedValues.size()]));
            }
            parameters = new ParamList();
        }
        ComparisonPredicate predicate;
        if (filter instanceof ComparisonPredicate) {
            predicate = (ComparisonPredicate) filter;
        } else {
            predicate = new ComparisonPredicate(new ColumnRef(table, mappedColumn), ComparisonOperator.IN,
                    filter);
        }
        SelectNode select = new SelectNode(null);
        select.setColumns(columns);
        select.setTable(table);
        select.setWhere(predicate);
        return new SqlCommand(ExprParser.parse(
                Database.createDefault().buildStatementSql(select)), parameters);
    }

    @Override
    protected String buildInsertSql(ColumnList<Column> values, ColumnSpec[] keyColumns) throws Exception {
        ColumnList columns = new ColumnList();
        for (ColumnSpec key : keyColumns) {
            columns.add(new ColumnRef(
                    !StringUtils.isEmpty(key.getLabel()) ? key.getLabel() : key.getName()));
        }

        SelectNode select = new SelectNode(null);
        // Keys are selected from a companion table named after the target with the suffix #Temp.
        String tempTableAlias = table.getName() + "#Temp";
        select.setTable(Expression.builder(table.getPrefix(), table.getSuffix(), tempTableAlias).build());
        select.setColumns(columns);

        NestedQuery query = new NestedQuery(null);
        query.setTable(table);
        query.setQuery(select);

        Database database = Database.createDefault();
        database.runCommand(query);
        return database.describeSql();
    }

    @Override
    protected String buildNodeSql(ColumnList<Column> values) throws Exception {
        String tableName = Database.createDefault().buildValueSql(table);

        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ").append(tableName);

        return sql.toString();
    }

    @Override
    protected boolean isBulkMode() {
        return StringUtils.areEqual("General", connection.getString(ConnectionProperty2.BatchOperationMode)) ||
                StringUtils.matches(connection.getStatementTag(statement.getNode()), "BULK_DELETE");
    }

    @Override
    protected int getBatchSize() {
        return batchSize;
    }

    @Override
    protected ColumnList<Column> loadColumns() throws Exception {
        // The planned columns are computed once per statement and then kept.
        if (columnCache == null) {
            ColumnProvider provider = (ColumnProvider) keyColumnProvider(ConnectionProperty2.DeleteQueryKeyColumnProvider);
            columnCache = asColumns(provider == null ? null : provider.plan(connection, getContext(), statement.getNode()));
        }
        return columnCache;
    }

    private boolean selectsKeyColumn() throws Exception {
        AbstractLoadStatement loadInfo = statement.getDeleteStatement().getQuery();
        if (loadInfo == null || loadInfo.getSelectList() == null || loadInfo.getSelectList().size() == 0) {
            return false;
        }

        ColumnList keys = loadColumns();
        if (keys == null || keys.size() == 0) {
            return false;
        }
        // Returns true as soon as any selected name, or its alias, equals a planned column name or
        // alias.
        for (int i = 0; i < loadInfo.getSelectList().size(); ++i) {
            Column expr = loadInfo.getSelectList().get(i);
            String name = expr.hasAlias() ? expr.getAlias() : expr.getName();
            if (!StringUtils.isEmpty(name)) {
                for (int j = 0; j < keys.size(); ++j) {
                    Column key = (Column) keys.get(j);
                    String keyName = key.hasAlias() ? key.getAlias() : key.getName();
                    if (StringUtils.areEqual(name, keyName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
