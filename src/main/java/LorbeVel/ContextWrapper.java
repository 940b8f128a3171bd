package LorbeVel;

/**
 * Exposes a connection (or the schema of one) as a data source: metadata and statements go to
 * the metadata connection behind it, and queries can be evaluated with the schema's rewriter.
 */
public class ContextWrapper implements Connection3 {
	private final Object target;

	public ContextWrapper(SchemaAccess access) {
		this.target = access;
	}

	public ContextWrapper(Connection2 connection) {
		this.target = connection;
	}

	/**
	 * The connection or schema this wraps.
	 */
	public Object getConnection() {
		return target;
	}

	public Object unwrap() {
		return target;
	}

	public SchemaAccess getSchemaAccess() {
		return target instanceof SchemaAccess ? (SchemaAccess) target : null;
	}

	/**
	 * Evaluates a query with the rewriter of the wrapped schema.
	 */
	public Cursor evaluate(ResultHandle query) throws Exception {
		SchemaAccess schema = getSchemaAccess();
		if (schema == null)
			throw new IllegalStateException("Queries can only be evaluated against a schema.");
		return schema.getRewriter().rewriteQuery(query.getQuery());
	}

	public Cursor execute(ResultHandle query) throws Exception {
		return evaluate(query);
	}

	/**
	 * The metadata connection of the wrapped connection.
	 */
	@Override
	public Connection3 getDelegate() throws Exception {
		if (target instanceof Connection2)
			return ((Connection2) target).getSourceMetadata();
		if (target instanceof SettingsProvider2)
			return ((SettingsProvider2) target).getPrimaryConnection();
		return null;
	}

	private Connection3 source() throws Exception {
		Connection3 source = getDelegate();
		if (source == null)
			throw new IllegalStateException("The connection has no data source metadata.");
		return source;
	}

	@Override
	public boolean isValid() throws Exception {
		Connection3 source = getDelegate();
		return source != null && source.isValid();
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception {
		source().setAutoCommit(autoCommit);
	}

	@Override
	public void begin() throws Exception {
		source().begin();
	}

	@Override
	public void commit() throws Exception {
		source().commit();
	}

	@Override
	public void rollback() throws Exception {
		source().rollback();
	}

	@Override
	public void setIsolationLevel(int level) throws Exception {
		source().setIsolationLevel(level);
	}

	@Override
	public void prepare() throws Exception {
		source().prepare();
	}

	@Override
	public Catalog[] getCatalogs() throws Exception {
		return source().getCatalogs();
	}

	@Override
	public Schema[] getSchemas(String catalog) throws Exception {
		return source().getSchemas(catalog);
	}

	@Override
	public EntityMetadata[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
		return source().getTables(catalog, schema, table, types);
	}

	@Override
	public ColumnSpec[] getColumns(String catalog, String schema, String table, String column) throws Exception {
		return source().getColumns(catalog, schema, table, column);
	}

	@Override
	public EntityMetadata[] getViews(String catalog, String schema, String view) throws Exception {
		return source().getViews(catalog, schema, view);
	}

	@Override
	public PseudoColumn[] getPseudoColumns(String catalog, String schema, String table, int type) throws Exception {
		return source().getPseudoColumns(catalog, schema, table, type);
	}

	@Override
	public Index[] getIndexes(String catalog, String schema, String table) throws Exception {
		return source().getIndexes(catalog, schema, table);
	}

	@Override
	public Procedure[] getProcedures(String catalog, String schema, String procedure) throws Exception {
		return source().getProcedures(catalog, schema, procedure);
	}

	@Override
	public Parameter2[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
		return source().getProcedureParameters(catalog, schema, procedure);
	}

	@Override
	public Procedure[] getFunctions(String catalog, String schema, String function) throws Exception {
		return source().getFunctions(catalog, schema, function);
	}

	@Override
	public Parameter2[] getFunctionParameters(String catalog, String schema, String function) throws Exception {
		return source().getFunctionParameters(catalog, schema, function);
	}

	@Override
	public ResultHandle createStatement(QueryRef query) throws Exception {
		return source().createStatement(query);
	}

	@Override
	public StatementResult preprocess(ResultHandle statement) throws Exception {
		return source().preprocess(statement);
	}

	@Override
	public ResultSet2 execute(ResultHandle statement, ParamList params, int flags) throws Exception {
		// A query over a sys_ table the driver holds reads the table's rows, which the table takes from the connection.
		ExprParser query = statement.getQueryRef().getStatement();
		TableBase sys = target instanceof Connection2 && query.getSelect() != null ? TableBase.forName(query.getTableName()) : null;
		if (sys != null)
			return new ListResult(sys.getColumns(this), sys.getRows(this, ConfigLoader.readErrorReporting((Connection2) target),
					query.getSelect(), params), ((Connection2) target).getConverters());
		return source().execute(statement, params, flags);
	}

	@Override
	public void closeStatement(ResultHandle statement) throws Exception {
		source().closeStatement(statement);
	}

	@Override
	public void reset() throws Exception {
		source().reset();
	}

	@Override
	public void open() throws Exception {
		source().open();
	}

	@Override
	public void close() throws Exception {
		Connection3 source = getDelegate();
		if (source != null)
			source.close();
	}
}
