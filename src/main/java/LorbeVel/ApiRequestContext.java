package LorbeVel;

public abstract class ApiRequestContext {

    private ConnectionContext settings;

    private SqlOperations operations = new SqlOperations(this);

    public static ApiRequestContext createDefault() throws Exception {
        return createByName("Sqlite");
    }

    public static ApiRequestContext createByName(String name) throws Exception {
        String key = "";
        if (name != null) {
            key = name.toUpperCase();
        }

        if (SqlOperations.FACTORIES.containsKey(key)) {
            return SqlOperations.FACTORIES.get(key).create();
        } else {
            return createByName("Sqlite");
        }
    }

    public static ApiRequestContext createWithSettings(ConnectionContext settings) throws Exception {
        if (null == settings) {
            settings = Sql.defaultSettings();
        }
        return new DefaultRequestContext(settings);
    }

    protected ApiRequestContext(ConnectionContext settings) {
        this.settings = settings;
    }

    public String getDriverName() {
        return "Sqlite";
    }

    public abstract ApiRequestContext createCopy();

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.createCopy();
    }

    public void addResultListener(RowList<VisitableEntry> list) {
        this.operations.addResultListener(list);
    }

    public void runCommand(Node node) throws Exception {
        this.operations.runCommand(node);
    }

    public void runQuery(Select select) throws Exception {
        this.operations.runQuery(select);
    }

    public void runUpdate(SubqueryTable table) throws Exception {
        this.operations.runUpdate(table);
    }

    public void runBatch(QueryNode node) throws Exception {
        this.operations.runBatch(node);
    }

    public void addCondition(Expression expr1, Expression expr2) throws Exception {
        this.operations.addCondition(expr1, expr2);
    }

    public void deleteRecord(Condition condition) throws Exception {
        this.operations.deleteRecord(condition);
    }

    public void fetchRows(RowList<Expression2> list) throws Exception {
        this.operations.fetchRows(list);
    }

    public void fetchFirstRow(RowList<Expression2> list) throws Exception {
        this.operations.fetchFirstRow(list);
    }

    public void applyColumnFilter(RowList<ColumnDefinition> list) throws Exception {
        this.operations.applyColumnFilter(list);
    }

    public void addValue(TableName name) throws Exception {
        this.operations.addValue(name);
    }

    public void setTransaction(SqlDialect transaction) {
        this.operations.setTransaction(transaction);
    }

    public SqlDialect getTransaction() {

        return this.operations.getTransaction();
    }

    public String buildSelectSql(ColumnList<Column> list) throws Exception {
        return this.operations.buildSelectSql(list);
    }

    public String buildDeleteSql(Condition condition) throws Exception {
        return this.operations.buildDeleteSql(condition);
    }

    public String buildConditionSql(Expression2 expr) throws Exception {
        return this.operations.buildConditionSql(expr);
    }

    public String buildValueSql(TableName name) throws Exception {
        return this.operations.buildValueSql(name);
    }

    public String buildValueLiteral(TableName name) throws Exception {
        return this.operations.buildValueLiteral(name);
    }

    public String buildOrderSql(SpecPair pair) throws Exception {
        return this.operations.buildOrderSql(pair);
    }

    public String buildJoinSql(JoinItem join) throws Exception {
        return this.operations.buildJoinSql(join);
    }

    public String buildTableSql(ColumnList<OrderByItem> list) throws Exception {
        return this.operations.buildTableSql(list);
    }

    public String buildWhereSql(ColumnList<Expression2> list) throws Exception {
        return this.operations.buildWhereSql(list);
    }

    public String describeSql()
            throws Exception {
        return this.operations.describeSql();
    }

    public String buildStatementSql(Node node)
            throws Exception {
        return this.operations.buildStatementSql(node);
    }

    public String[] getColumnNames() {
        return this.operations.getColumnNames();
    }

    public ConnectionContext getSettings() {
        return this.settings;
    }
}
