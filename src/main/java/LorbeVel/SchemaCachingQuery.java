package LorbeVel;

import java.util.Hashtable;

public class SchemaCachingQuery extends Executor {

    protected static final StatementFactory factory = new SchemaCachingQueryFactory();

    /**
     * Calls to these functions get replaced by their column arguments before the query is sent to
     * the source.
     */
    public static final String[] FUNCTION_NAMES = new String[]{
            "JSON_EXTRACT",
            "JSON_AVG",
            "JSON_COUNT",
            "JSON_MAX",
            "JSON_MIN",
            "JSON_SUM",
            "XML_EXTRACT",
            "EXPR",
    };

    private TableRef tableInfo;
    private Connection3 defaultSource;
    private Connection3 overrideSource;
    private ExprParser schemaStatement;
    private Hashtable<String, ColumnArrayMetadata> schemaCache;
    private boolean inferTypes = true;

    public void setOverrideSource(final Connection3 overrideSource) {
        this.overrideSource = overrideSource;
    }

    @Override
    public void close() throws Exception {
        if (defaultSource != null) {
            defaultSource.release();
        }
        defaultSource = null;
        super.close();
    }

    @Override
    public Hashtable<String, ColumnArrayMetadata> getColumnMetadata() throws Exception {
        if (schemaCache == null) {
            final Hashtable<String, ColumnArrayMetadata> map = new Hashtable<String, ColumnArrayMetadata>();
            for (final TableName tableName : ColumnLoader.getTables(statement.getStatement())) {
                String catalog = tableName.getPrefix();
                String schema = tableName.getSuffix();
                String table = tableName.getName();
                if (catalog == null) {
                    catalog = connection.getDefaultCatalog();
                }
                if (schema == null) {
                    schema = connection.getDefaultSchema();
                }
                ColumnSpec[] columns = this.activeSource().getColumns(catalog, schema, table, (String) null);
                if (columns != null && columns.length > 0) {
                    map.put(tableName.getName().toLowerCase(), new ColumnArrayMetadata(columns));
                }
            }
            schemaCache = map;
        }
        return schemaCache;
    }

    @Override
    public void validate() throws Exception {
        super.validate();
        if (traceEnabled) {
            trace(128, "CACHE QUERY");
        }
        if (statement == null) {
            throw ErrorFactory5.create(ErrorCategory.STMT, "Invalid query [{0}].", "<NULL>");
        }
        if (statement.getAction() == Action.SELECT
                && statement.getStatement() == null) {
            throw ErrorFactory5.create(ErrorCategory.STMT, "Invalid query [{0}].", statement.getText());
        }
    }

    @Override
    public void prepare() throws Exception {
        tableInfo = connection.getTableRef();
        // A default connection is opened only when no override has been supplied.
        if (overrideSource == null && defaultSource == null) {
            defaultSource = connection.createConnection(true);
            defaultSource.open();
        }
    }

    @Override
    public ResultSet2 execute() throws Exception {
        if (statement.getRoot() instanceof SelectNode) {
            return executeFormulaQuery();
        } else {
            return executePlain();
        }
    }

    @Override
    protected ResultSet2 postProcess(ResultSet2 resultSet) throws Exception {
        resultSet = super.postProcess(resultSet);
        // Every completed result set is stored under this executor's cache key.
        connection.getResultCache().store(getCacheKey(), statement, resultSet);
        return resultSet;
    }

    /**
     * executePlain - run the query directly
     *
     * @return the fetched results
     */
    private ResultSet2 executePlain() throws Exception {
        cursor = activeSource().createCursor(new QueryRef(statement, flags, null, null));
        return activeSource().fetch(cursor, pageStart, pageSize);
    }

    /**
     * Builds a source query without the formula functions, runs it, and then evaluates the
     * formulas over the fetched rows.
     */
    private ResultSet2 executeFormulaQuery() throws Exception {
        getColumnMetadata();
        // getColumnMetadata fills schemaCache; an empty map ends in the "Unable to get schema" error.
        final Hashtable<String, ColumnArrayMetadata> schema = schemaCache;
        if (schema != null && schema.size() != 0) {
            // build the select that carries the formula columns
            schemaStatement = SqlRewriter.rewrite(statement, schema, null);
            ExprParser select = schemaStatement;
            String[] alias = new String[]{"FormulaAlias"};
            ExprParser.bindAliases(select, connection, ValueNormalizer.toList(alias));

            final ExprParser cloneSelect = stripJsonFunctions(select);

            // Place limits or offsets as needed
            ExprParser overrideQuery = (ExprParser) cloneSelect.clone();
            overrideQuery = wrapWithPaging(overrideQuery, tableInfo.rowLimit, tableInfo.pagingDisabled);
            overrideQuery = wrapWithAlias(overrideQuery, connection.getDefaultSchema());

            // run it
            cursor = activeSource().createCursor(new QueryRef(overrideQuery, 1, null, null));
            final ResultSet2 results = activeSource().fetch(cursor, pageStart, pageSize);

            ColumnSpec columnArray[] = null;
            if (inferTypes) {
                try {
                    // If type inference fails, columnArray stays null, and the mapper gets no
                    // resolved types.
                    columnArray = new SchemaResolver(connection, schemaStatement.getSelect()).resolve().toArray(new ColumnSpec[0]);
                } catch (Exception x) {
                    // column types stay unknown
                }
            }
            // Process the formula columns and return the
            // resulting ResultSet
            final ResultConfig config = new ResultConfig();
            // Maps the rewritten select's columns onto the stripped select's columns and the
            // fetched metadata.
            ColumnMapper colmap = new ColumnMapper(
                    schemaStatement.getSelect().getColumns(),
                    cloneSelect.getSelect().getColumns(),
                    columnArray,
                    results.getMetadata());

            final QueryBuilder runner = new QueryBuilder(connection, results);
            return runner.process(config, colmap, schemaStatement.getSelect(), true).getResult();
        }
        throw ErrorFactory5.create(ErrorCategory.STMT, "Unable to get schema.");
    }

    private Connection3 activeSource() {
        return overrideSource == null ? defaultSource : overrideSource;
    }

    private static ExprParser stripJsonFunctions(ExprParser parent) throws Exception {
        ColumnList columns = new ColumnList();
        for (Column column : parent.getSelect().getColumns()) {
            if (column instanceof FunctionExpression) {
                final FunctionExpression function = (FunctionExpression) column;
                final String name = function.getName();
                final ColumnList params = function.getArguments();
                boolean include = true;
                // Each argument that is itself a Column is kept, so the source still returns the
                // data the formula needs.
                for (int i = 0; i < FUNCTION_NAMES.length; i++) {
                    if (StringUtils.isEqual(FUNCTION_NAMES[i], name)) {
                        for (final Expression2 expression2 : (ColumnList<Expression2>) params) {
                            if (expression2 instanceof Column) {
                                columns.add((Column) expression2);
                            }
                        }
                        include = false;
                    }
                }
                if (include) {
                    columns.add(column);
                }
            } else {
                columns.add(column);
            }
        }
        ExprParser cloneSelect = (ExprParser) parent.clone();
        cloneSelect.getSelect().setColumns(columns);
        return cloneSelect;
    }

    private static ExprParser wrapWithPaging(ExprParser parent, int tableId, boolean pageId)
            throws Exception {
        // Paging is skipped only when there is no row limit and paging is disabled.
        final boolean skip = tableId <= 0 && pageId;
        ExprParser clone = parent;
        if (!skip) {
            clone = (ExprParser) parent.clone();
            // wrap
            PagingWrapper wrapper = new PagingWrapper();
            wrapper.setLimit(tableId);
            wrapper.setEnabled(!pageId);
            wrapper.wrap(clone);
        }
        return clone;
    }

    private static ExprParser wrapWithAlias(ExprParser parent, final String alias)
            throws Exception {
        ExprParser clone = parent;
        // A null or empty default schema leaves the query unwrapped.
        if (!StringUtils.isNullOrEmpty(alias)) {
            clone = (ExprParser) parent.clone();
            // wrap
            AliasWrapper wrapper = new AliasWrapper();
            wrapper.setKind(7);
            wrapper.setName((String) null);
            wrapper.setAlias(alias);
            wrapper.wrap(clone);
        }
        return clone;
    }

}
