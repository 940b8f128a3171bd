package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class UpdateCommand extends InsertExecutor {
    public static String IS_VALID_IN_WHERE = "IsValidInWhere";
    private boolean hasFunctionColumn;
    private ColumnList<Column> columnCache;

    public UpdateCommand() {
        this.optimizationSetting = ConnectionProperty2.UpdateOptimizationBehavior;
    }

    @Override
    public ResultSet2 execute() throws Exception {
        // Mode 0 runs the statement directly. Mode 1 takes the bulk temp-table paths. Any other
        // mode updates row by row.
        if (this.mode == 0) {
            return super.executeDirect();
        }
        ResultSet2 result = null;
        try {
            // SET values that refer to columns or functions need values per row, so the rows are
            // first read with those expressions and all writable columns.
            if (this.hasFunctionColumn) {
                result = buildTempTableResult();
                if (this.mode == 1) {
                    return executeUpdateIndexed(result);
                }
                return executeBatchUpdate(result, (List) null);
            }
            ColumnsAndResult columnsAndResult = buildColumnsAndResult();
            result = columnsAndResult.getResult();
            if (this.mode == 1) {
                return executeUpdateKeys(result, columnsAndResult.getColumns());
            }
            return executeRowByRow(result, null, columnsAndResult.getColumns());
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    @Override
    public void validate() throws Exception {
        super.validate();
        // The UPDATE permission is checked when the statement has a target table.
        if (this.checkPermissions && this.statement.getUpdateStatement() != null) {
            checkPermission(4, "UPDATE");
        }
    }

    @Override
    public void prepare() throws Exception {
        if (!this.connection.isQueryPassthrough()) {
            resolveTable();
            if (normalizeValues()) {
                this.table = resolveTable();
            }
            if (!this.connection.getBoolean(ConnectionProperty2.FlexibleSchema, false) && this.checkCapabilities) {
                checkTableCapabilities();
            }
            String[] checks = this.connection.getArrayProperty(ConnectionProperty2.ValidateUpdateColumns, new String[]{"ReadOnly"});
            if (!this.connection.getBoolean(ConnectionProperty2.FlexibleSchema, false) && checks != null && checks.length > 0) {
                ensureTarget();
                checkUpdateColumns(this.connection, this.statement.getUpdateStatement(), this.tableMap, checks);
            }
            // When non-key columns are not allowed in WHERE, only this check runs and mode stays
            // unset, so execute() takes the direct path.
            if (!this.connection.getBoolean("AllowNonKeyColumnInWhereClause", true)) {
                ensureTarget();
                checkNonKeyColumns(this.statement);
                return;
            }
            this.mode = resolveMode();
        }
    }

    /**
     * The key column provider the connection sets under the option (an instance, or its class, of
     * which one is made); null when there is none.
     */
    Object keyColumnProvider(ConnectionProperty2 option) throws Exception {
        Object provider = this.connection.getOptionObject(option);
        return provider instanceof Class ? ((Class<?>) provider).getDeclaredConstructor().newInstance() : provider;
    }

    /** The columns among the items a key column provider gives. */
    static ColumnList<Column> asColumns(RowList<Expression2> items) {
        ColumnList<Column> columns = new ColumnList<Column>();
        if (items != null) {
            for (Expression2 item : items) {
                if (item instanceof Column) {
                    columns.add((Column) item);
                }
            }
        }
        return columns;
    }

    /** The items the statement writes: an UPDATE's SET items (a DELETE has none). */
    private ColumnList<Column> getUpdateItems() {
        ColumnList<Column> items = new ColumnList<Column>();
        items.addAll(this.statement.getNode().createItems());
        return items;
    }

    /** Loads the columns of the table the statement writes into tableMap, under its lower-case name; once. */
    private void ensureTarget() throws Exception {
        if (this.tableMap == null) {
            Expression target = resolveTable();
            if (target != null) {
                this.tableMap = loadColumnMetadata(target.getPrefix(), target.getSuffix(), target.getName(), null);
            }
        }
    }

    /** Fails when the WHERE clause of the statement compares a column that is not a key of the table. */
    private void checkNonKeyColumns(ExprParser statement) throws Exception {
        Node node = statement.getNode();
        ColumnArrayMetadata columns = this.tableMap == null || node == null ? null : this.tableMap.get(node.getName().toLowerCase());
        if (columns != null) {
            checkKeyColumns(node.getParameters(), columns);
        }
    }

    private static void checkKeyColumns(Expression2 condition, ColumnArrayMetadata columns) throws Exception {
        if (condition instanceof LogicalCondition) {
            checkKeyColumns(((LogicalCondition) condition).getLeft(), columns);
            checkKeyColumns(((LogicalCondition) condition).getRight(), columns);
        } else if (condition instanceof ComparisonPredicate) {
            ComparisonPredicate predicate = (ComparisonPredicate) condition;
            for (Expression2 side : new Expression2[]{predicate.getLeft(), predicate.getRight()}) {
                if (side instanceof ColumnRef && columns.contains(side.getName()) && !columns.isKey(side.getName())) {
                    throw ErrorFactory5.create(ErrorCategory.STMT, "Column [{0}] is not a key column and cannot be used in the WHERE clause.", new Object[]{side.getName()});
                }
            }
        }
    }

    @Override
    public boolean normalizeValues() throws Exception {
        return super.normalizeValues();
    }

    @Override
    public void bindStatement(ExprParser exprParser) throws Exception {
        super.bindStatement(exprParser);
    }

    @Override
    protected boolean isBatchEnabled() {
        // Batching is only offered when the target table has a source.
        return (this.statement == null || this.statement.getUpdateStatement() == null || this.statement.getUpdateStatement().getQuery() == null) ? false : true;
    }

    @Override
    protected Expression getSecondaryTable() {
        if (this.statement == null || this.statement.getUpdateStatement() == null || this.statement.getUpdateStatement().getQuery() == null) {
            return null;
        }
        return this.statement.getUpdateStatement().getQuery().getFrom();
    }

    @Override
    protected boolean isBulkMode() {
        return StringUtils.equalsIgnoreCase("General", this.connection.getProperty(ConnectionProperty2.BatchOperationMode)) || StringUtils.equals(this.connection.getStatementTag(this.statement.getNode()), "BULK_UPDATE");
    }

    @Override
    protected String buildInsertSql(ColumnList<Column> columns, ColumnSpec[] cols) throws Exception {
        Database database = Database.createDefault();
        String selectSql = database.buildSelectSql(columns);
        StringBuilder sb = new StringBuilder(selectSql);
        for (ColumnSpec columnSpec : cols) {
            // A column's comment is used as its name when it has one; otherwise the column name is
            // used.
            sb.append(", [").append((!StringUtils.isEmpty(columnSpec.getComment()) ? columnSpec.getComment() : columnSpec.getColumn()) + "]");
        }
        String columnsSql = sb.toString();
        sb.setLength(0);
        String tableSql = database.buildValueSql(this.table);
        sb.append("UPDATE ").append(tableSql).append(" (").append(columnsSql).append(") (SELECT ").append(columnsSql).append(" FROM ").append(database.buildValueSql(ExpressionUtils.resolveName(this.table))).append(")");
        return sb.toString();
    }

    @Override
    protected int chooseBatchStrategy(Context dataSource, Node node) throws Exception {
        // Return value 0 means no batching, 1 means bulk indexed, and 2 means the row-by-row or
        // batch path.
        if (this.table == null || StringUtils.isEmpty(this.table.getName())) {
            return 0;
        }
        // Without-key updates skip batching, unless IN is present and the source does not support
        // it.
        if (this.connection.getBoolean(ConnectionProperty2.AllowUpdatesWithoutKey, false) && (this.connection.getDialect().supports("in") || !hasInCondition(node.getParameters()))) {
            return 0;
        }
        Cursor cursor = this.connection.getRewriter().rewriteQuery(new QueryRef(this.statement, this.flags, null, null));
        // A query the executor completes on its own needs no batching.
        if (CompletionStatus.Complete == cursor.getStatus()) {
            return 0;
        }
        SubqueryTable subqueryTable = this.statement.getUpdateStatement();
        if (subqueryTable != null) {
            ColumnList<ColumnRef> columns = subqueryTable.getItems();
            if (columns != null) {
                for (int i = 0; i < columns.size(); i++) {
                    Expression2 expression = columns.get(i).getExpression();
                    // The scan stops at the first column, function or arithmetic SET value, so a
                    // later subquery in the same list is not checked.
                    if ((expression instanceof ColumnRef) || (expression instanceof FunctionExpression) || (expression instanceof ArithmeticExpression)) {
                        this.hasFunctionColumn = true;
                        break;
                    }
                    // a subquery in the SET list cannot be batched
                    if (expression instanceof WrappedValue) {
                        return 0;
                    }
                }
            }
        }
        ColumnList<Column> loadColumns = loadColumns();
        ColumnList<Column> columnList = new ColumnList<>();
        for (ColumnSpec columnSpec : getColumns(dataSource)) {
            String name = columnSpec.getColumn();
            if (StringUtils.toBoolean(columnSpec.getAttribute(IS_VALID_IN_WHERE), false)) {
                columnList.add(new ColumnRef(name, name));
            }
        }
        Condition parameters = node.getParameters();
        // A WHERE clause built only from equalities on known columns is handled directly; anything
        // else is batched.
        if (this.hasFunctionColumn || !isKeyOnlyCondition(parameters, loadColumns, columnList)) {
            if (StringUtils.equalsIgnoreCase("General", this.connection.getProperty(ConnectionProperty2.BatchOperationMode))) {
                return 2;
            }
            return isBulkMode() ? 1 : 2;
        }
        ensureTarget();
        validateSource(this.statement.getUpdateStatement(), this.tableMap);
        return 0;
    }

    @Override
    protected int getBatchSize() {
        if (this.batchSize == 0) {
            this.batchSize = BatchQueryUtil.getInsertUpdateFlags(this.connection, 2);
        }
        return this.batchSize;
    }

    protected ColumnList<Column> loadColumns() throws Exception {
        // Computed once and cached for the life of this command.
        if (this.columnCache == null) {
            UpdateColumnProvider provider = (UpdateColumnProvider) keyColumnProvider(ConnectionProperty2.UpdateQueryKeyColumnProvider);
            this.columnCache = asColumns(provider == null ? null : provider.evaluate(this.connection, getContext(), this.statement.getNode()));
        }
        return this.columnCache;
    }

    protected String buildNodeSql(ColumnList<Column> columns) throws Exception {
        SubqueryTable subqueryTable = this.statement.getUpdateStatement();
        // The UPDATE with the given SET columns and no WHERE clause.
        SubqueryTable update = (SubqueryTable) subqueryTable.clone();
        ColumnList<ColumnRef> assignments = new ColumnList<ColumnRef>();
        for (Column column : columns) {
            assignments.add((ColumnRef) column);
        }
        update.setAssignments(assignments);
        update.setWhere(null);
        Database database = Database.createDefault();
        database.runCommand(update);
        return database.describeSql();
    }

    protected String buildKeyFilterSql(ColumnList<Column> columns) throws Exception {
        // Without key columns no row can be identified, so the operation is refused.
        if (columns.size() == 0) {
            throw ErrorFactory5.create(ErrorCategory.STMT, "This update, delete or upsert operation requires a primary key.");
        }
        Condition parameters = this.statement.getNode().getParameters();
        SelectNode selectNode = new SelectNode(null);
        selectNode.setSources(columns);
        SubqueryTable subqueryTable = this.statement.getUpdateStatement();
        // With no joined tables the select reads the target table itself.
        if (subqueryTable == null || subqueryTable.getTables() == null || subqueryTable.getTables().size() <= 0) {
            selectNode.setSchema(this.table);
        } else {
            selectNode.setTables(subqueryTable.getTables());
        }
        if (parameters != null) {
            selectNode.setParameters(parameters);
        }
        Database database = Database.createDefault();
        database.runCommand(selectNode);
        return database.describeSql();
    }

    private boolean hasInCondition(Expression2 expression) {
        if (expression instanceof LogicalCondition) {
            LogicalCondition logicalCondition = (LogicalCondition) expression;
            if (hasInCondition(logicalCondition.getLeft())) {
                return true;
            }
            return hasInCondition(logicalCondition.getRight());
        } else if (expression instanceof ComparisonPredicate) {
            ComparisonPredicate comparisonPredicate = (ComparisonPredicate) expression;
            return comparisonPredicate.getOperator() == ComparisonOperator.IN;
        } else {
            return false;
        }
    }

    private ColumnsAndResult buildColumnsAndResult() throws Exception {
        ColumnList<Column> loadColumns = loadColumns();
        SqlCommand command = buildCommand(loadColumns);
        ExprParser sql = command.getSql();
        ParamList params = command.getParams();
        ResultSet2 result = executeWithParams(sql, params);
        ColumnArrayMetadata columnArrayMetadata = null;
        if (command.isDeferred()) {
            ColumnArrayMetadata columnArrayMetadata2 = new ColumnArrayMetadata(getColumns(getContext()));
            // Deferred commands read every key; if any loaded column is not a known key, the
            // writable columns are used to identify rows instead.
            boolean allKeysKnown = true;
            Iterator<Column> it = loadColumns.iterator();
            while (true) {
                if (it.hasNext()) {
                    Column next = it.next();
                    if (!columnArrayMetadata2.contains(next.getName()) || !columnArrayMetadata2.isKey(next.getName())) {
                        allKeysKnown = false;
                        break;
                    }
                } else {
                    break;
                }
            }
            // not every key column is known: fall back to all writable columns
            if (!allKeysKnown) {
                columnArrayMetadata = new ColumnArrayMetadata();
                for (ColumnSpec columnSpec : columnArrayMetadata2.getColumns()) {
                    if (columnSpec.isWritable()) {
                        columnArrayMetadata.add(columnSpec);
                    }
                }
            }
        }
        // With no fallback columns, the result's own columns identify rows.
        if (columnArrayMetadata == null || columnArrayMetadata.isEmpty()) {
            return new ColumnsAndResult(result, result.getColumns());
        }
        return new ColumnsAndResult(result, columnArrayMetadata.toArray());
    }

    private ResultSet2 buildTempTableResult() throws Exception {
        ColumnList columnList = new ColumnList<>();
        ColumnList<Column> items = getUpdateItems();
        for (int i = 0; i < items.size(); i++) {
            Expression2 expression = items.get(i).getExpression();
            if (expression instanceof ColumnRef) {
                columnList.add((ColumnRef) expression);
            } else if (expression instanceof FunctionExpression) {
                columnList.add((FunctionExpression) expression);
            } else if (expression instanceof ArithmeticExpression) {
                columnList.add(new WrappedExpression((ArithmeticExpression) expression));
            }
        }
        // Every key column must map to a table in the FROM list or the target table,
        // otherwise an error is raised.
        for (ColumnSpec columnSpec : getColumns(getContext())) {
            String name = columnSpec.getColumn();
            if (columnSpec.isKey()) {
                Expression keyTable = findTableForColumn(columnSpec);
                if (keyTable == null) {
                    throw ErrorFactory5.create(ErrorCategory.STMT, "The table [{0}] does not exist.", new Object[]{columnSpec.getTable()});
                }
                columnList.add(new ColumnRef(keyTable, name, name));
            }
        }
        return executeWithParams(ExprParser.parse(buildKeyFilterSql(columnList)), this.parameters);
    }

    private Expression findTableForColumn(ColumnSpec columnSpec) {
        ColumnList<Expression> sourceList = (ColumnList) this.statement.getUpdateStatement().getTables();
        if (sourceList != null && sourceList.size() > 0) {
            for (int i = 0; i < sourceList.size(); i++) {
                Expression found = findTableRecursive(sourceList.get(i), columnSpec);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        return findTableRecursive(this.table, columnSpec);
    }

    private Expression findTableRecursive(Expression expression, ColumnSpec columnSpec) {
        if (expression == null) {
            return null;
        }
        // Table names are matched case-insensitively; the search follows the left side of joins,
        // then the parent chain.
        if (StringUtils.equalsIgnoreCase(expression.getName(), columnSpec.getTable())) {
            return expression;
        }
        Join join = expression.getJoin();
        if (join != null && join.getTable() != null) {
            Expression found = findTableRecursive(join.getTable(), columnSpec);
            if (found != null) {
                return found;
            }
        }
        if (expression.getParent() != null) {
            Expression found = findTableRecursive(expression.getParent(), columnSpec);
            if (found != null) {
                return found;
            }
            return null;
        }
        return null;
    }

    public class SqlCommand {
        private ExprParser sql;
        private ParamList params;
        private boolean deferred;

        public SqlCommand(ExprParser exprParser, ParamList paramList) {
            this.sql = exprParser;
            this.params = paramList;
        }

        public ExprParser getSql() {
            return this.sql;
        }

        public ParamList getParams() {
            return this.params;
        }

        public boolean isDeferred() {
            return this.deferred;
        }

        public void setDeferred(boolean deferred) {
            this.deferred = deferred;
        }
    }

    protected SqlCommand buildCommand(ColumnList<Column> columns) throws Exception {
        Condition parameters = this.statement.getNode().getParameters();
        if (parameters != null) {
            // IN on the only key column becomes a values list or a subquery select, so the keys
            // are not read from the table.
            if (parameters instanceof ComparisonPredicate && ((ComparisonPredicate) parameters).getLeft() instanceof ColumnRef && ((ComparisonPredicate) parameters).getOperator() == ComparisonOperator.IN) {
                ComparisonPredicate comparisonPredicate = (ComparisonPredicate) parameters;
                ColumnRef columnRef = (ColumnRef) comparisonPredicate.getLeft();
                if (columns.size() == 1 && StringUtils.equalsIgnoreCase(columnRef.getName(), columns.get(0).getName())) {
                    String name = columns.get(0).getName();
                    Expression2 right = comparisonPredicate.getRight();
                    if (right instanceof CompositeTask) {
                        ColumnList<Expression2> values = new ColumnList<>();
                        Expression2[] items = ((CompositeTask) right).getSteps();
                        for (Expression2 item : items) {
                            values.add(item);
                        }
                        return buildValuesCommand(columns, values);
                    }
                    if (right instanceof WrappedValue) {
                        return buildSubQueryCommand((WrappedValue) right, name);
                    }
                }
            } else if (parameters instanceof ComparisonPredicate && ((ComparisonPredicate) parameters).getOperator() == ComparisonOperator.EQUAL || parameters instanceof LogicalCondition) {
                ColumnList<Expression2> columnList = extractValueLists(parameters, columns);
                if (columnList != null) {
                    return buildValuesCommand(columns, columnList);
                }
            }
        }
        String buildKeyFilterSql = buildKeyFilterSql(columns);
        SqlCommand sqlCommand = new SqlCommand(ExprParser.parse(buildKeyFilterSql), whereParameters());
        // The generic key select is marked deferred so buildColumnsAndResult checks that the keys
        // are complete.
        sqlCommand.setDeferred(true);
        return sqlCommand;
    }

    private SqlCommand buildValuesCommand(ColumnList<Column> columns, ColumnList<Expression2> columnList) throws Exception {
        SelectNode selectNode = new SelectNode(null);
        ColumnList<Expression2> columnList2 = new ColumnList<>();
        for (Column column : columns) {
            columnList2.add(new Assignment(column.getName()));
        }
        // The derived table's namespace holds its columns first and its rows of values second.
        SpecPair valuesSource = new SpecPair("VALUES_DERIVED_TABLE", this.table.getAlias(), columnList2, columnList);
        selectNode.setSchema(Expression.builder(this.table.getPrefix(), this.table.getSuffix(), "VALUES_DERIVED_TABLE").setAlias(this.table.getAlias()).setPredicate((Join) null).setParent((Expression) null).setSubQuery((AbstractLoadStatement) null).setNamespace(valuesSource).build());
        selectNode.setSources(columns);
        Database database = Database.createDefault();
        database.runCommand(selectNode);
        return new SqlCommand(ExprParser.parse(database.describeSql()), whereParameters());
    }

    /**
     * The parameters the reads of the keys take: the statement's, less those of the ? markers in
     * its SET, which come before the WHERE's.
     */
    private ParamList whereParameters() throws Exception {
        SelectNode set = new SelectNode(null);
        set.setColumns(getUpdateItems());
        int skip = 0;
        for (ColumnExpression marker : set.collectParameters()) {
            skip += marker.getParameterName() == null ? 1 : 0;
        }
        ParamList where = new ParamList();
        where.addAll(this.parameters.subList(Math.min(skip, this.parameters.size()), this.parameters.size()));
        return where;
    }

    private SqlCommand buildSubQueryCommand(WrappedValue wrappedValue, String columnName) throws Exception {
        AbstractLoadStatement wrapped = wrappedValue.getWrapped();
        ColumnList<Column> items = wrappedValue.getWrapped().createItems();
        // An IN subquery must return at least one column; its first column's alias supplies the
        // key values.
        if (items == null || items.size() == 0) {
            throw ErrorFactory5.create(ErrorCategory.STMT, "There should be at least one column for the IN criteria.");
        }
        String alias = items.get(0).getAlias();
        SelectNode selectNode = new SelectNode(null);
        ColumnList<Column> columnList = new ColumnList<>();
        columnList.add(new ColumnRef(alias, columnName));
        selectNode.setSources(columnList);
        selectNode.setSchema(Expression.builder(this.table.getName()).setSubQuery(wrapped).build());
        ParamList paramList = new ParamList();
        ColumnList<ColumnExpression> paramLiterals = wrapped.collectParameters();
        ParamList where = whereParameters();
        if (paramLiterals != null) {
            Iterator<ColumnExpression> it = paramLiterals.iterator();
            while (it.hasNext()) {
                ColumnExpression next = it.next();
                if (next.isParameter()) {
                    // A ? takes the WHERE's parameter of its place, a name the parameter of that name.
                    Param findParam = next.getParameterName() == null ? (where.isEmpty() ? null : where.remove(0)) : MetadataService.findParam(this.parameters, next.getName());
                    if (findParam == null) {
                        // An unbound subquery parameter fails unless user variables are allowed;
                        // in that case it is skipped.
                        if (!this.connection.getBoolean("AllowUserVariables", false)) {
                            throw ErrorFactory5.create(ErrorCategory.STMT, "Unable to bind the parameter: {0}.", new Object[]{next.getName()});
                        }
                    } else {
                        paramList.add(findParam);
                    }
                }
            }
        }
        return new SqlCommand(ExprParser.parse(Database.createDefault().buildStatementSql(selectNode)), paramList);
    }

    private static void validateSource(Node node, Hashtable<String, ColumnArrayMetadata> tableMap) throws Exception {
        if (node == null || tableMap == null) {
            return;
        }
        boolean isSubquery = false;
        boolean isNestedQuery = false;
        if ((node instanceof SubqueryTable) && ((SubqueryTable) node).getQuery() != null) {
            isSubquery = true;
        }
        if ((node instanceof NestedQuery) && ((NestedQuery) node).getQuery() != null) {
            isNestedQuery = true;
        }
        if (isSubquery || isNestedQuery) {
            return;
        }
        if ((node instanceof SubqueryTable) || (node instanceof NestedQuery)) {
            // The metadata lookup assumes the table name is registered in lowercase. A table
            // without parameters, or without a key, fails with error 405.
            ColumnArrayMetadata columnArrayMetadata = tableMap.get(node.getName().toLowerCase());
            if (node.getParameters() != null) {
                int keyCount = 0;
                boolean allKeysPresent = true;
                for (int i2 = 0; i2 < columnArrayMetadata.size(); i2++) {
                    if (columnArrayMetadata.isKeyAt(i2)) {
                        keyCount++;
                        if (!columnArrayMetadata.contains(columnArrayMetadata.getNameAt(i2))) {
                            allKeysPresent = false;
                            break;
                        }
                    }
                }
                if (keyCount == 0 || !allKeysPresent) {
                    throw ErrorFactory4.createException(405);
                }
                return;
            }
            throw ErrorFactory4.createException(405);
        }
    }

    private static void checkUpdateColumns(Connection2 connection, SubqueryTable subqueryTable, Hashtable<String, ColumnArrayMetadata> tableMap, String[] checks) throws Exception {
        if (subqueryTable == null || tableMap == null) {
            return;
        }
        if (subqueryTable.getQuery() != null) {
            return;
        }
        ColumnArrayMetadata columnArrayMetadata = tableMap.get(subqueryTable.getName().toLowerCase());
        if (columnArrayMetadata != null) {
            // Each option in the list turns on one check for every SET column: ReadOnly, Nullable,
            // NotExists and IsUpdateable.
            boolean checkReadOnly = StringUtils.indexOf(checks, "ReadOnly") > -1;
            boolean checkNullable = StringUtils.indexOf(checks, "Nullable") > -1;
            boolean checkExists = StringUtils.indexOf(checks, "NotExists") > -1;
            boolean checkUpdateable = StringUtils.indexOf(checks, "IsUpdateable") > -1;
            for (Column column : subqueryTable.getItems()) {
                boolean contains = columnArrayMetadata.contains(column.getName());
                if (checkReadOnly && contains && columnArrayMetadata.isReadOnly(column.getName()) && !connection.getBoolean("allowreadonlycolumnsinupdate", false)) {
                    throw ErrorFactory5.create(ErrorCategory.STMT, "Column [{0}] could not be updated. This column is read-only.", new Object[]{column.getName()});
                }
                if (checkNullable && contains && !columnArrayMetadata.isNullable(column.getName())) {
                    Expression2 expression = column.getExpression();
                    if ((expression instanceof ReferenceExpression) && column.getExpression().evaluate() == Value.nullValue()) {
                        throw ErrorFactory5.create(ErrorCategory.STMT, "Column [{0}] could not be updated. This column can`t be null.", new Object[]{column.getName()});
                    }
                    if ((expression instanceof FunctionExpression) && column.getExpression().isSatisfied() && column.getExpression().evaluate() == Value.nullValue()) {
                        throw ErrorFactory5.create(ErrorCategory.STMT, "Column [{0}] could not be updated. This column can`t be null.", new Object[]{column.getName()});
                    }
                    if ((expression instanceof Literal) && column.getExpression().isSatisfied() && column.getExpression().evaluate() == Value.nullValue()) {
                        throw ErrorFactory5.create(ErrorCategory.STMT, "Column [{0}] could not be updated. This column can`t be null.", new Object[]{column.getName()});
                    }
                }
                if (checkExists && !contains) {
                    throw ErrorFactory5.create(ErrorCategory.STMT, "Column [{0}] could not be updated. This column doesn't exist.", new Object[]{column.getName()});
                }
                if (checkUpdateable && contains) {
                    String attribute = columnArrayMetadata.getColumn(column.getName()).getAttribute("IsUpdateable");
                    // An empty IsUpdateable attribute counts as updatable; only an explicit false
                    // blocks the update.
                    if (!StringUtils.isEmpty(attribute) && !StringUtils.toBoolean(attribute, false)) {
                        throw ErrorFactory5.create(ErrorCategory.STMT, "Column [{0}] could not be {1}. This column is not {2}.", new Object[]{column.getName(), "updated", "Updatable"});
                    }
                }
            }
        }
    }

    private static boolean matchesOperator(Expression2 expression, BoolOp logicalOperator) {
        // Non-logical leaves pass, so only the logical operators in the tree are checked.
        if (!(expression instanceof LogicalCondition)) {
            return true;
        }
        LogicalCondition logicalCondition = (LogicalCondition) expression;
        if (logicalCondition.getOperator() != logicalOperator) {
            return false;
        }
        return matchesOperator(logicalCondition.getLeft(), logicalOperator) && matchesOperator(logicalCondition.getRight(), logicalOperator);
    }

    private static boolean matchesComparison(Expression2 expression, ComparisonOperator comparisonOperator) {
        if (!(expression instanceof LogicalCondition)) {
            // Leaves other than comparisons pass; every comparison must use the given operator.
            return !(expression instanceof ComparisonPredicate) || ((ComparisonPredicate) expression).getOperator() == comparisonOperator;
        }
        LogicalCondition logicalCondition = (LogicalCondition) expression;
        return matchesComparison(logicalCondition.getLeft(), comparisonOperator) && matchesComparison(logicalCondition.getRight(), comparisonOperator);
    }

    private static ColumnList<Expression2> extractValueLists(Condition condition, ColumnList<Column> columns) {
        ColumnList<Expression2> columnList = new ColumnList<>();
        if (!collectEqualities(condition, columns, columnList)) {
            return null;
        }
        boolean allComplete = true;
        Iterator<Expression2> it = columnList.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Expression2[] items = ((CompositeTask) it.next()).getSteps();
            // Each OR branch must fill every key column with a non-null value, or no VALUES table
            // is built.
            if (items.length != columns.size()) {
                allComplete = false;
                break;
            }
            Expression2[] expression2Arr = items;
            int length = expression2Arr.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                if (expression2Arr[i] == null) {
                    allComplete = false;
                    break;
                }
                i++;
            }
            if (!allComplete) {
                break;
            }
        }
        if (allComplete) {
            return columnList;
        }
        return null;
    }

    private static boolean collectEqualities(Condition condition, ColumnList<Column> columns, ColumnList<Expression2> columnList) {
        if (condition == null || columnList == null) {
            return false;
        }
        if (condition instanceof ComparisonPredicate) {
            ComparisonPredicate comparisonPredicate = (ComparisonPredicate) condition;
            if (comparisonPredicate.getOperator() != ComparisonOperator.EQUAL) {
                return false;
            }
            Column column = null;
            Expression2 expression2 = null;
            if ((comparisonPredicate.getLeft() instanceof ColumnRef) && (comparisonPredicate.getRight() instanceof Literal)) {
                column = (Column) comparisonPredicate.getLeft();
                expression2 = comparisonPredicate.getRight();
            } else if ((comparisonPredicate.getRight() instanceof ColumnRef) && (comparisonPredicate.getLeft() instanceof Literal)) {
                column = (Column) comparisonPredicate.getRight();
                expression2 = comparisonPredicate.getLeft();
            } else {
                return false;
            }
            for (int i = 0; i < columns.size(); i++) {
                if (StringUtils.equalsIgnoreCase(columns.get(i).getName(), column.getName())) {
                    // The first equality outside any OR creates the only row.
                    if (columnList.size() == 0) {
                        columnList.add(new CompositeTask(new Expression2[columns.size()]));
                    }
                    Expression2[] items = ((CompositeTask) columnList.get(columnList.size() - 1)).getSteps();
                    // Naming the same key twice in one row makes the whole condition unusable.
                    if (items[i] != null) {
                        return false;
                    }
                    items[i] = expression2;
                    return true;
                }
            }
            return false;
        } else if (!(condition instanceof LogicalCondition)) {
            return false;
        } else {
            if (((LogicalCondition) condition).getOperator() == BoolOp.And) {
                boolean leftUsable = false;
                Expression2 left = ((LogicalCondition) condition).getLeft();
                if ((left instanceof LogicalCondition) && ((LogicalCondition) left).getOperator() == BoolOp.And) {
                    leftUsable = true;
                } else if (left instanceof ComparisonPredicate) {
                    leftUsable = true;
                }
                boolean rightUsable = false;
                Expression2 right = ((LogicalCondition) condition).getRight();
                if ((right instanceof LogicalCondition) && ((LogicalCondition) right).getOperator() == BoolOp.And) {
                    rightUsable = true;
                } else if (right instanceof ComparisonPredicate) {
                    rightUsable = true;
                }
                if (leftUsable && rightUsable) {
                    return collectEqualities((Condition) left, columns, columnList) && collectEqualities((Condition) right, columns, columnList);
                }
                return false;
            } else if (((LogicalCondition) condition).getOperator() != BoolOp.Or) {
                return false;
            } else {
                // every OR branch starts a new row of values
                Expression2 left2 = ((LogicalCondition) condition).getLeft();
                boolean leftCollected = false;
                if ((left2 instanceof LogicalCondition) && ((LogicalCondition) left2).getOperator() == BoolOp.And) {
                    columnList.add(new CompositeTask(new Expression2[columns.size()]));
                    leftCollected = collectEqualities((Condition) left2, columns, columnList);
                } else if (left2 instanceof ComparisonPredicate) {
                    columnList.add(new CompositeTask(new Expression2[columns.size()]));
                    leftCollected = collectEqualities((Condition) left2, columns, columnList);
                }
                boolean rightCollected = false;
                Expression2 right2 = ((LogicalCondition) condition).getRight();
                if ((right2 instanceof LogicalCondition) && ((LogicalCondition) right2).getOperator() == BoolOp.And) {
                    columnList.add(new CompositeTask(new Expression2[columns.size()]));
                    rightCollected = collectEqualities((Condition) right2, columns, columnList);
                } else if (right2 instanceof ComparisonPredicate) {
                    columnList.add(new CompositeTask(new Expression2[columns.size()]));
                    rightCollected = collectEqualities((Condition) right2, columns, columnList);
                }
                return leftCollected && rightCollected;
            }
        }
    }

    /** Adds the columns the condition compares (through AND and OR) to the list, and returns it. */
    private static List<Column> extractColumns(Expression2 condition, List<Column> columns) {
        if (condition instanceof LogicalCondition) {
            extractColumns(((LogicalCondition) condition).getLeft(), columns);
            extractColumns(((LogicalCondition) condition).getRight(), columns);
        } else if (condition instanceof ComparisonPredicate) {
            for (Expression2 side : new Expression2[]{((ComparisonPredicate) condition).getLeft(), ((ComparisonPredicate) condition).getRight()}) {
                if (side instanceof Column) {
                    columns.add((Column) side);
                }
            }
        }
        return columns;
    }

    private boolean isKeyOnlyCondition(Condition condition, ColumnList<Column> columns, ColumnList<Column> keyColumns) {
        if (!matchesOperator(condition, BoolOp.And)) {
            return false;
        }
        if (!matchesComparison(condition, ComparisonOperator.EQUAL)) {
            return false;
        }
        // No key columns: any pure AND-of-equalities counts as key-only.
        if (columns.size() == 0) {
            return true;
        }
        Hashtable hashtable = new Hashtable();
        for (Column column : columns) {
            hashtable.put(column.getName().toLowerCase(), column);
        }
        for (Column column : keyColumns) {
            hashtable.put(column.getName().toLowerCase(), column);
        }
        List extractColumns = extractColumns(condition, new ArrayList<Column>());
        if (extractColumns == null || extractColumns.size() == 0) {
            return false;
        }
        Hashtable hashtable2 = new Hashtable();
        Iterator it = extractColumns.iterator();
        while (it.hasNext()) {
            Column column2 = (Column) it.next();
            hashtable2.put(column2.getName().toLowerCase(), column2);
        }
        // Every key must appear in the condition, and every column in the condition must be a key
        // or a valid-in-where column.
        for (Column column3 : columns) {
            if (!hashtable2.containsKey(column3.getName().toLowerCase())) {
                return false;
            }
        }
        Enumeration keys = hashtable2.keys();
        while (keys.hasMoreElements()) {
            if (!hashtable.containsKey((String) keys.nextElement())) {
                return false;
            }
        }
        return true;
    }

    private ColumnSpec[] filterColumns(ColumnList<Column> columns, ColumnSpec[] columnSpecArr) throws Exception {
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        HashSet hashSet = new HashSet();
        ColumnList<Column> columnList = new ColumnList<>();
        if (this.statement.getType() == QueryType.UPDATE) {
            UpdateColumnProvider valueSource2 = (UpdateColumnProvider) keyColumnProvider(ConnectionProperty2.UpdateQueryKeyColumnProvider);
            if (valueSource2 != null) {
                ColumnList<Column> evaluate = asColumns(valueSource2.evaluate(this.connection, getContext(), this.statement.getNode()));
                if (evaluate != null) {
                    columnList = evaluate;
                }
            }
        } else if (this.statement.getType() == QueryType.DELETE) {
            ColumnProvider queryPlanner = (ColumnProvider) keyColumnProvider(ConnectionProperty2.DeleteQueryKeyColumnProvider);
            if (queryPlanner != null) {
                ColumnList<Column> plan = asColumns(queryPlanner.plan(this.connection, getContext(), this.statement.getNode()));
                if (plan != null) {
                    columnList = plan;
                }
            }
        }
        if (columnList.size() > 0) {
            Iterator<Column> it = columnList.iterator();
            while (it.hasNext()) {
                hashSet.add(StringUtils.normalize(it.next().getName()));
            }
        }
        for (ColumnSpec columnSpec : columnSpecArr) {
            // With no planner column list, writable columns come first only through arrayList2.
            // Planned or writable specs go after the SET-matched specs in the result.
            if (hashSet.size() == 0 ? columnSpec.isWritable() : hashSet.contains(StringUtils.normalize(columnSpec.getColumn()))) {
                arrayList2.add(columnSpec);
            } else if (columns != null) {
                for (Column column : columns) {
                    if (column.getName().equalsIgnoreCase(columnSpec.getColumn())) {
                        arrayList.add(columnSpec);
                        break;
                    }
                }
            }
        }
        arrayList.addAll(arrayList2);
        return (ColumnSpec[]) arrayList.toArray(new ColumnSpec[arrayList.size()]);
    }

    private void fillValueMap(ColumnList<Column> columns, ColumnSpec[] columnSpecArr, HashMap hashMap, Vector vector) throws Exception {
        int i = 0;
        if (columns != null) {
            ConverterRegistry converters = this.connection.getConverters();
            for (Column column : columns) {
                if (column.getExpression() instanceof WrappedValue) {
                    throw ErrorFactory5.create(ErrorCategory.BULK, "SubQuery is not supported in a Update statement.");
                }
                Value value = column.getValue();
                if (value != null) {
                    if (ValueType.NULL == value.getValueType()) {
                        vector.add(BatchQueryUtil.applyNullEmptyFlags((Object) null, getBatchSize()));
                    } else {
                        vector.add(converters.convert(value.getValue()));
                    }
                } else {
                    // A missing value is sent as the literal text "NULL", which is not the same as
                    // a typed null.
                    vector.add("NULL");
                }
                int i2 = i;
                i++;
                // Index map keys are lowercase item names, followed by key column positions named
                // by comment or column name.
                hashMap.put(column.getName().toLowerCase(), i2);
            }
        }
        if (columnSpecArr != null) {
            for (ColumnSpec columnSpec : columnSpecArr) {
                String comment = StringUtils.isEmpty(columnSpec.getComment()) ? columnSpec.getColumn() : columnSpec.getComment();
                int i3 = i;
                i++;
                hashMap.put(comment, i3);
            }
        }
    }

    private void fillValueMapIndexed(ColumnList<Column> columns, ColumnSpec[] columnSpecArr, HashMap hashMap, Vector vector) throws Exception {
        int i = 0;
        if (columns != null) {
            ConverterRegistry converters = this.connection.getConverters();
            for (int i2 = 0; i2 < columns.size(); i2++) {
                Column column = columns.get(i2);
                int i3 = i;
                i++;
                hashMap.put(column.getName().toLowerCase(), i3);
                // column, function and arithmetic values are filled per row later
                if (!(column.getExpression() instanceof ColumnRef) && !(column.getExpression() instanceof FunctionExpression) && !(column.getExpression() instanceof ArithmeticExpression)) {
                    Value value = column.getValue();
                    if (value != null) {
                        if (ValueType.NULL == value.getValueType()) {
                            vector.set(i2, BatchQueryUtil.applyNullEmptyFlags((Object) null, getBatchSize()));
                        } else {
                            vector.set(i2, converters.convert(value.getValue()));
                        }
                    } else {
                        vector.set(i2, "NULL");
                    }
                }
            }
        }
        if (columnSpecArr != null) {
            for (ColumnSpec columnSpec : columnSpecArr) {
                int i4 = i;
                i++;
                hashMap.put(columnSpec.getColumn(), i4);
            }
        }
    }

    private ColumnList<Column> removeKeyColumns(ColumnList<Column> columns, ColumnSpec[] columnSpecArr) {
        if (columns == null) {
            return null;
        }
        ColumnList<Column> columnList = new ColumnList<>();
        for (Column column : columns) {
            String name = column.getName();
            boolean isKey = false;
            ColumnSpec[] columnSpecArr2 = columnSpecArr;
            int length = columnSpecArr2.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                ColumnSpec columnSpec = columnSpecArr2[i];
                // An item counts as a key column when a writable spec's comment (or, without one,
                // its column name) equals its name, ignoring case.
                isKey = columnSpec.isWritable() && name.equalsIgnoreCase(StringUtils.isEmpty(columnSpec.getComment()) ? columnSpec.getColumn() : columnSpec.getComment());
                if (isKey) {
                    break;
                }
                i++;
            }
            if (!isKey) {
                columnList.add(column);
            }
        }
        // An empty remainder returns null; callers treat null as an attempt to update only keys.
        if (columnList.size() == 0) {
            return null;
        }
        return columnList;
    }

    private ResultSet2 executeUpdateKeys(ResultSet2 resultSet2, ColumnSpec[] columnSpecArr) throws Exception {
        BulkRowsManager bulkRows = this.connection.getBulkRows();
        try {
            ColumnSpec[] columns = resultSet2.getColumns();
            ColumnList<Column> items = getUpdateItems();
            // Unless key updates are allowed, SET items that name writable key columns are
            // removed. If any were removed, or none are left, an UPDATE is refused.
            if (!this.connection.getBoolean(ConnectionProperty2.AllowUpdateKeys, false)) {
                int size = items.size();
                ColumnList<Column> removeKeyColumns = removeKeyColumns(items, columns);
                items = removeKeyColumns;
                if (this.statement.getType() == QueryType.UPDATE && (removeKeyColumns == null || size != items.size())) {
                    throw ErrorFactory5.create(ErrorCategory.BULK, "Unable to update the key column, the data source does not allow it to be updated.");
                }
            }
            ColumnSpec[] filterColumns = filterColumns(items, this.connection.getColumnSpecs(this.table.getPrefix(), this.table.getSuffix(), this.table.getName()));
            bulkRows.createTable(this.table, filterColumns);
            ConverterRegistry converters = this.connection.getConverters();
            HashMap hashMap = new HashMap();
            Vector vector = new Vector();
            fillValueMap(items, columns, hashMap, vector);
            List readRow = new ArrayList();
            int rowCount = 0;
            while (resultSet2.next()) {
                readRow.clear();
                Parameters record = RecordFactory.createEmpty();
                record.setReadOnly(true);
                // Each row starts from a copy of the constant SET values; the result values for
                // the row are appended after them.
                Vector rowVector = (Vector) vector.clone();
                for (int i2 = 0; i2 < resultSet2.getColumnCount(); i2++) {
                    Object value = resultSet2.getValue(i2);
                    readRow.add(value);
                    rowVector.add(converters.convert(value));
                }
                record.setMap(hashMap);
                record.setVector(rowVector);
                bulkRows.insertRows(this.table, record);
                rowCount++;
            }
            // No matching rows: report a count of zero without running any update.
            if (rowCount == 0) {
                return new ResultSetCursor(0, this.connection.getConverters());
            }
            boolean bulkMode = StringUtils.equalsIgnoreCase(this.connection.getProperty(this.optimizationSetting), "BULK");
            // With only one row and no BULK optimization the temporary table is dropped and the
            // row is updated directly. The finally block drops the table again, so dropTable must
            // tolerate a missing table.
            if (rowCount == 1 && !bulkMode) {
                bulkRows.dropTable(this.table);
                return executeRowByRow(resultSet2, readRow, columnSpecArr);
            }
            return executeBatchInsert(ExprParser.parse(buildInsertSql(items, columns)), null);
        } finally {
            bulkRows.dropTable(this.table);
            bulkRows.onClose();
        }
    }

    private ResultSet2 executeUpdateIndexed(ResultSet2 resultSet2) throws Exception {
        BulkRowsManager bulkRows = this.connection.getBulkRows();
        try {
            ColumnSpec[] columnSpecs = this.connection.getColumnSpecs(this.table.getPrefix(), this.table.getSuffix(), this.table.getName());
            ColumnSpec[] collectValueColumns = collectValueColumns(columnSpecs);
            ColumnList<Column> items = getUpdateItems();
            if (!this.connection.getBoolean(ConnectionProperty2.AllowUpdateKeys, false)) {
                int size = items.size();
                ColumnList<Column> removeKeyColumns = removeKeyColumns(items, collectValueColumns);
                items = removeKeyColumns;
                if (this.statement.getType() == QueryType.UPDATE && (removeKeyColumns == null || size != items.size())) {
                    throw ErrorFactory5.create(ErrorCategory.BULK, "Unable to update the key column, the data source does not allow it to be updated.");
                }
            }
            ColumnSpec[] filterColumns = filterColumns(items, columnSpecs);
            bulkRows.createTable(this.table, filterColumns);
            ConverterRegistry converters = this.connection.getConverters();
            HashMap hashMap = new HashMap();
            Vector vector = new Vector();
            // The vector is pre-sized so fillValueMapIndexed can set slots by index; unset slots
            // stay null and mark places for per-row values.
            vector.setSize(items.size() + collectValueColumns.length);
            fillValueMapIndexed(items, collectValueColumns, hashMap, vector);
            List readRow = new ArrayList();
            int rowCount = 0;
            while (resultSet2.next()) {
                readRow.clear();
                Parameters record = RecordFactory.createEmpty();
                record.setReadOnly(true);
                Vector rowVector = (Vector) vector.clone();
                int slot = 0;
                int i3 = 0;
                while (i3 < resultSet2.getColumnCount()) {
                    Object value = resultSet2.getValue(i3);
                    readRow.add(value);
                    String convertedValue = converters.convert(value);
                    // skip slots already filled with constant SET values
                    for (Object obj = rowVector.get(slot); obj != null; obj = rowVector.get(slot)) {
                        slot++;
                    }
                    rowVector.set(slot, BatchQueryUtil.applyNullEmptyFlags(convertedValue, getBatchSize()));
                    i3++;
                    slot++;
                }
                record.setMap(hashMap);
                record.setVector(rowVector);
                bulkRows.insertRows(this.table, record);
                rowCount++;
            }
            if (rowCount == 0) {
                return new ResultSetCursor(0, this.connection.getConverters());
            }
            // A single row is updated directly instead of through the temporary table; the values
            // already read are passed on because the result set is exhausted.
            if (rowCount == 1) {
                bulkRows.dropTable(this.table);
                return executeBatchUpdate(resultSet2, readRow);
            }
            return executeBatchInsert(ExprParser.parse(buildInsertSql(items, collectValueColumns)), null);
        } finally {
            bulkRows.dropTable(this.table);
            bulkRows.onClose();
        }
    }

    private ColumnSpec[] collectValueColumns(ColumnSpec[] columnSpecArr) {
        ColumnArrayMetadata columnArrayMetadata = new ColumnArrayMetadata();
        for (int i = 0; i < columnSpecArr.length; i++) {
            ColumnSpec columnSpec = columnSpecArr[i];
            if (columnSpec.isKey()) {
                columnArrayMetadata.add(columnSpec);
            }
        }
        return columnArrayMetadata.toArray();
    }

    private ResultSet2 executeRowByRow(ResultSet2 resultSet2, List<Object> readRow, ColumnSpec[] columnSpecArr) throws Exception {
        ColumnSpec[] columns = resultSet2.getColumns();
        ColumnList<Column> items = getUpdateItems();
        if (!this.connection.getBoolean(ConnectionProperty2.AllowUpdateKeys, false)) {
            int size = items.size();
            ColumnList<Column> removeKeyColumns = removeKeyColumns(items, columns);
            items = removeKeyColumns;
            if (this.statement.getType() == QueryType.UPDATE && (removeKeyColumns == null || size != items.size())) {
                throw ErrorFactory5.create(ErrorCategory.STMT, "Unable to update the key column, the data source does not allow it to be updated.");
            }
        }
        String updateSql = buildNodeSql(items);
        int totalUpdated = 0;
        ParamList paramList = this.parameters;
        List rowValues = new ArrayList();
        // A row already read by a bulk path is put first so it is not lost, since that result set
        // has already moved past it.
        if (readRow != null && readRow.size() > 0) {
            rowValues.add(readRow.toArray());
        }
        while (resultSet2.next()) {
            Object[] row = new Object[columns.length];
            for (int i2 = 0; i2 < columns.length; i2++) {
                row[i2] = resultSet2.getValue(i2);
            }
            rowValues.add(row);
        }
        setResults(columnSpecArr);
        Exception firstError = null;
        for (int i3 = 0; i3 < rowValues.size(); i3++) {
            StringBuilder sb = new StringBuilder(updateSql).append(" WHERE ");
            ParamList paramList2 = new ParamList();
            // Generated parameter names start after the statement's own parameters so they never
            // clash with them. With 2 existing params the first WHERE value binds as "@3".
            int paramNumber = paramList.size() + 1;
            Iterator<Param> it = paramList.iterator();
            while (it.hasNext()) {
                paramList2.add(it.next());
            }
            String str = "";
            if (!StringUtils.isEmpty(this.table.getAlias())) {
                str = "[" + IdentifierQuoter.quote(this.table.getAlias(), "[", "]") + "].";
            } else if (!StringUtils.isEmpty(this.table.getName())) {
                str = "[" + IdentifierQuoter.quote(this.table.getName(), "[", "]") + "].";
            }
            Object[] row = (Object[]) rowValues.get(i3);
            for (int i4 = 0; i4 < resultSet2.getColumnCount(); i4++) {
                Object value = row[i4];
                if (i4 > 0) {
                    sb.append(" AND ");
                }
                sb.append(str);
                sb.append("[");
                sb.append(IdentifierQuoter.quote(StringUtils.isEmpty(columns[i4].getComment()) ? columns[i4].getColumn() : columns[i4].getComment(), "[", "]"));
                sb.append("]");
                // A null key value cannot match with "=", so it is matched with IS NULL and takes
                // no parameter number.
                if (value == null) {
                    sb.append(" IS NULL");
                } else {
                    String paramName = Integer.valueOf(paramNumber).toString();
                    paramNumber++;
                    paramList2.add(new Param(paramName, columns[i4].getType(), value));
                    sb.append("=").append("@" + paramName);
                }
            }
            String sql = sb.toString();
            ResultSet2 rowResult = null;
            Exception rowError = null;
            int rowUpdated = 0;
            try {
                rowResult = executeWithParams(ExprParser.parse(sql), paramList2);
                rowUpdated = rowResult.getUpdateCount();
                totalUpdated += rowUpdated < 0 ? 0 : rowUpdated;
            } catch (Exception e) {
                rowError = e;
                if (firstError == null) {
                    firstError = rowError;
                }
            } finally {
                if (rowResult != null) {
                    rowResult.close();
                }
            }
            // Each row writes a log record: success flag, error code, wrapped error, an unused
            // slot, the update count, and then, on success, the values of the requested columns
            // from the first result row.
            BulkRowsManager bulkRows = this.connection.getBulkRows();
            Vector vector = new Vector();
            if (rowError == null) {
                vector.add("true");
                vector.add(null);
                vector.add(null);
                vector.add(null);
                vector.add(StringUtils.valueOf(rowUpdated));
            } else {
                vector.add("false");
                vector.add(rowError instanceof ODataException ? ExceptionWrapper.getErrorCode((ODataException) rowError) : null);
                vector.add(ExceptionWrapper.wrapException((DataSourceException) null, rowError));
                vector.add(null);
                vector.add(StringUtils.valueOf(rowUpdated));
            }
            if (rowError == null && rowUpdated > 0 && columnSpecArr != null && columnSpecArr.length > 0) {
                List rows = this.connection.getResultState().getRows();
                if (rows != null && rows.size() > 0) {
                    for (int i6 = 0; i6 < columnSpecArr.length; i6++) {
                        vector.add(((Parameters) rows.get(0)).getValue(columnSpecArr[i6].getColumn()));
                    }
                }
            }
            bulkRows.updateRows(BulkRowsManager.LOG_TABLE, vector);
        }
        // The flag is set even when a row failed, before the stored exception is rethrown.
        this.connection.getResultState().setActive(true);
        if (firstError != null) {
            throw firstError;
        }
        return new ResultSetCursor(totalUpdated, this.connection.getConverters());
    }

    private ResultSet2 executeBatchUpdate(ResultSet2 resultSet2, List<Object> readRow) throws Exception {
        ColumnSpec[] columnSpecs = this.connection.getColumnSpecs(this.table.getPrefix(), this.table.getSuffix(), this.table.getName());
        ColumnSpec[] collectValueColumns = collectValueColumns(columnSpecs);
        ColumnList<Column> items = getUpdateItems();
        if (!this.connection.getBoolean(ConnectionProperty2.AllowUpdateKeys, false)) {
            int size = items.size();
            ColumnList<Column> removeKeyColumns = removeKeyColumns(items, collectValueColumns);
            items = removeKeyColumns;
            if (this.statement.getType() == QueryType.UPDATE && (removeKeyColumns == null || size != items.size())) {
                throw ErrorFactory5.create(ErrorCategory.STMT, "Unable to update the key column, the data source does not allow it to be updated.");
            }
        }
        ColumnArrayMetadata columnArrayMetadata = new ColumnArrayMetadata(columnSpecs);
        ColumnArrayMetadata columnArrayMetadata2 = new ColumnArrayMetadata();
        ParamList paramList = this.parameters;
        int nextParamNumber = paramList.size() + 1;
        ColumnList<Column> columnList = new ColumnList<>();
        for (int i2 = 0; i2 < items.size(); i2++) {
            Column column = items.get(i2);
            // column, function and arithmetic values become parameters bound per row
            if ((column.getExpression() instanceof ColumnRef) || (column.getExpression() instanceof FunctionExpression) || (column.getExpression() instanceof ArithmeticExpression)) {
                Literal literal = new Literal("@" + nextParamNumber);
                nextParamNumber++;
                columnList.add(new ColumnRef(column.getTable(), column.getName(), column.getAlias(), literal, column instanceof ColumnRef ? ((ColumnRef) column).getDefaultValue() : null));
                // A per-row value must belong to a known table column so its parameter type can be
                // taken from that column.
                int indexOf = columnArrayMetadata.indexOf(column.getName(), column.getName());
                if (indexOf == -1) {
                    throw ErrorFactory5.create(ErrorCategory.STMT, "The column [{0}] does not exist.", new Object[]{column.getName()});
                }
                columnArrayMetadata2.add(columnArrayMetadata.getAt(indexOf));
            } else {
                columnList.add(column);
            }
        }
        Database database = Database.createDefault();
        SubqueryTable subqueryTable = new SubqueryTable(null);
        subqueryTable.setSchema(this.table);
        subqueryTable.setSources(columnList);
        String updateSql = database.buildStatementSql(subqueryTable);
        // The key columns follow the per-row SET columns, keeping the metadata indexes in line
        // with the result columns.
        for (int i3 = 0; i3 < collectValueColumns.length; i3++) {
            columnArrayMetadata2.add(collectValueColumns[i3]);
        }
        int totalUpdated = 0;
        List rowValues = new ArrayList();
        if (readRow != null && readRow.size() > 0) {
            rowValues.add(readRow.toArray());
        }
        while (resultSet2.next()) {
            Object[] row = new Object[resultSet2.getColumns().length];
            for (int i5 = 0; i5 < resultSet2.getColumns().length; i5++) {
                row[i5] = resultSet2.getValue(i5);
            }
            rowValues.add(row);
        }
        for (int i6 = 0; i6 < rowValues.size(); i6++) {
            StringBuilder sb = new StringBuilder(updateSql).append(" WHERE ");
            ParamList paramList2 = new ParamList();
            int paramNumber = paramList.size() + 1;
            // Number of leading result values that bind the per-row SET parameters: nextParamNumber was
            // advanced once per column, function or arithmetic item, so nextParamNumber - params - 1 counts
            // them. With 2 bound params and 3 such items, nextParamNumber is 6 and this gives 3. The rest of
            // the row feeds the WHERE clause.
            int setValueCount = (nextParamNumber - paramList.size()) - 1;
            Iterator<Param> it = paramList.iterator();
            while (it.hasNext()) {
                paramList2.add(it.next());
            }
            Object[] row = (Object[]) rowValues.get(i6);
            int i7 = 0;
            while (i7 < setValueCount) {
                Object value = row[i7];
                String paramName = Integer.valueOf(paramNumber).toString();
                paramNumber++;
                // Per-row SET values are numbered straight after the statement's own parameters,
                // matching the "@n" literals made above; the WHERE values then continue from the
                // same counter.
                paramList2.add(new Param(paramName, columnArrayMetadata2.getAt(i7).getType(), value));
                i7++;
            }
            while (i7 < resultSet2.getColumnCount()) {
                Object value = row[i7];
                // The first WHERE term sits at index setValueCount, so " AND " only goes before later
                // terms.
                if (i7 > setValueCount) {
                    sb.append(" AND ");
                }
                if (!StringUtils.isEmpty(columnArrayMetadata2.getAt(i7).getTable())) {
                    sb.append("[");
                    sb.append(IdentifierQuoter.quote(columnArrayMetadata2.getAt(i7).getTable(), "[", "]"));
                    sb.append("]").append(".");
                }
                sb.append("[");
                sb.append(IdentifierQuoter.quote(columnArrayMetadata2.getAt(i7).getColumn(), "[", "]"));
                sb.append("]");
                if (value == null) {
                    sb.append(" IS NULL");
                } else {
                    String paramName = Integer.valueOf(paramNumber).toString();
                    paramNumber++;
                    paramList2.add(new Param(paramName, columnArrayMetadata2.getAt(i7).getType(), value));
                    sb.append("=").append("@" + paramName);
                }
                i7++;
            }
            String sql = sb.toString();
            ResultSet2 rowResult = null;
            try {
                rowResult = executeWithParams(ExprParser.parse(sql), paramList2);
                totalUpdated += rowResult.getUpdateCount();
            } finally {
                if (rowResult != null) {
                    rowResult.close();
                }
            }
        }
        return new ResultSetCursor(totalUpdated, this.connection.getConverters());
    }

    class ColumnsAndResult {
        private ColumnSpec[] columns;
        private ResultSet2 result;

        public ColumnsAndResult(ResultSet2 result, ColumnSpec[] columns) {
            this.result = result;
            this.columns = columns;
        }

        public ColumnSpec[] getColumns() {
            return this.columns;
        }

        public ResultSet2 getResult() {
            return this.result;
        }
    }
}
