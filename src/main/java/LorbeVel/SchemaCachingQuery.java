package LorbeVel;

import java.util.Hashtable;

public class SchemaCachingQuery extends Executor {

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

    private Connection3 defaultSource;
    private Connection3 overrideSource;
    private ExprParser schemaStatement;
    private Hashtable<String, ColumnArrayMetadata> schemaCache;
    private boolean inferTypes = true;

    public void setOverrideSource(final Connection3 overrideSource) {
        this.overrideSource = overrideSource;
    }

    public void setConnection(Connection2 connection) {
        this.connection = connection;
        this.traceEnabled = connection.getLogLevel() >= 3;
    }

    public void setQuery(ExprParser query) {
        this.statement = query;
    }

    /** The kind of statement (1 for a query), as the QueryRef it runs through takes it. */
    public void setMode(int mode) {
        this.flags = mode;
    }

    @Override
    public void close() throws Exception {
        // The default source is the connection's own, which stays open.
        defaultSource = null;
        super.close();
    }

    @Override
    public Hashtable<String, ColumnArrayMetadata> getColumnMetadata() throws Exception {
        if (schemaCache == null) {
            final Hashtable<String, ColumnArrayMetadata> map = new Hashtable<String, ColumnArrayMetadata>();
            for (final TableName tableName : ColumnLoader.load(statement.getStatement())) {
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
        // The connection's data source is used only when no override has been supplied.
        if (overrideSource == null && defaultSource == null) {
            defaultSource = connection.getSourceMetadata();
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

    /**
     * executePlain - run the query directly
     *
     * @return the fetched results
     */
    private ResultSet2 executePlain() throws Exception {
        command = activeSource().createStatement(new QueryRef(statement, flags, null, null));
        return activeSource().execute(command, parameters, options);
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
            schemaStatement = SqlRewriter.applyMetadata(statement, schema, null);
            ExprParser select = schemaStatement;

            final ExprParser cloneSelect = stripJsonFunctions(select);

            // Place limits or offsets as needed
            ExprParser overrideQuery = (ExprParser) cloneSelect.clone();
            overrideQuery = wrapWithPaging(overrideQuery, connection.getInt("MaxRows", -1), true);
            overrideQuery = wrapWithAlias(overrideQuery, connection.getDefaultSchema());

            // run it
            command = activeSource().createStatement(new QueryRef(overrideQuery, AbstractStatement.QUERY, null, null));
            final ResultSet2 results = activeSource().execute(command, parameters, options);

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
            // Process the formula columns over the fetched rows and return the resulting ResultSet;
            // the resolved types (else the fetched ones) describe the columns.
            MetadataAccessor colmap = new MetadataAccessor(connection, schemaStatement.getSelect(),
                    columnArray == null ? results.getMetadata() : columnArray);
            final CachedValueResolver runner = new CachedValueResolver(connection, schemaStatement.getSelect(), results);
            runner.setResolver(new ColumnMapping(results.getColumns()));
            runner.setStatement(colmap);
            runner.initialize();
            return runner;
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
        cloneSelect.getRootNode().setColumns(columns);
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
