package LorbeVel;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * Adapts a CsvDataSource to the real-database access calls: most methods pass straight to the
 * delegate, and key lookups come back empty.
 */
public class CsvDataSource2 extends AbstractRealDbDataAccess {

    public static boolean isCsvSource(String connectionString) {
        // Null or empty strings never match; the marker name may appear anywhere in the string.
        return !StringUtils.isEmpty(connectionString) && StringUtils.contains(connectionString, "CSVRealDbDataAccess");
    }
    
    private ContextFactory planner;
    
	private CsvDataSource delegate = null;
	
	/**
	 * The options come from the whole source table, and the file name is set only when the
	 * "csv_filePath" key is present.
	 */
	public CsvDataSource2(SchemaAccess schemaAccess, Hashtable source) {
		super(schemaAccess);
		CsvDataSource ds = new CsvDataSource(null);
		ds.setOptions(new HashtableConfiguration(source, null));
		if (source.containsKey("csv_filePath"))
			ds.setFileName((String) source.get("csv_filePath"));
		this.delegate = ds;
	}

	@Override
	public Hashtable getParameters() {
		// Returns null, not an empty table.
		return null;
	}

	@Override
	public QueryOptions getSettings() {
		QueryOptions options = new QueryOptions();

		// The DDL and insert statement kinds go in the hosts field of the options.
		options.hosts = new String[] { "CREATE", "DROP", "ALTER", "INSERT", "BULKINSERT" };
		return options;
	}

	@Override
	public Connection3 getMetaDataAccess() throws Exception {
		return this.delegate.getDelegate();
	}

	@Override
	public boolean isAutoCommit() throws Exception {
		// A CSV file is written at once; nothing is held for a commit.
		return true;
	}

	@Override
	public Catalog[] getCatalogs2() throws Exception {
		return this.delegate.getCatalogs();
	}

	@Override
	public Schema[] getSchemas2(String catalog) throws Exception {
		return this.delegate.getSchemas2(catalog);
	}

	@Override
	public EntityMetadata[] getTables2(String catalog, String schemaPattern, String tablePattern, String[] types)
			throws Exception {
		return this.delegate.getTables2(catalog, schemaPattern, tablePattern, types);
	}

	@Override
	public ColumnSpec[] getColumns3(String catalog, String schemaPattern, String tablePattern, String columnPattern)
			throws Exception {
		// Always passes null in place of the column pattern.
		return this.delegate.getColumns3(catalog, schemaPattern, tablePattern, (String)null);
	}

	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schemaPattern, String tablePattern, int direction)
			throws Exception {
		// A CSV file has no keys.
		return new ForeignKeyInfo[0];
	}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys2(String catalog, String schema, String tablePattern) throws Exception {
		// A CSV file has no primary keys either, so the list is always empty.
		return new PrimaryKeyInfo[0];
	}

	@Override
	public Index[] getIndexes2(String catalog, String schemaPattern, String tablePattern) throws Exception {
		return this.delegate.getIndexes2(catalog, schemaPattern, tablePattern);
	}

	@Override
	public Procedure[] getProcedures2(String catalog, String schemaPattern, String procNamePattern) throws Exception {
		return this.delegate.getProcedures2(catalog, schemaPattern, procNamePattern);
	}

	@Override
	public Parameter2[] getProcedureParameters2(String catalog, String schemaPattern, String procNamePattern)
			throws Exception {
		return this.delegate.getProcedureParameters2(catalog, schemaPattern, procNamePattern);
	}

	@Override
	public Procedure[] getFunctions2(String catalog, String schemaPattern, String functionNamePattern)
			throws Exception {
		return this.delegate.getFunctions2(catalog, schemaPattern, functionNamePattern);
	}

	@Override
	public Parameter2[] getFunctionParameters2(String catalog, String schemaPattern, String procNamePattern)
			throws Exception {
		return this.delegate.getFunctionParameters2(catalog, schemaPattern, procNamePattern);
	}

	@Override
	public ResultHandle createCommand(QueryRef sqlCommand) throws Exception {
		return this.delegate.createCommand(sqlCommand);

	}

	@Override
	public StatementResult prepareResult(ResultHandle commandHandle) throws Exception {
		return this.delegate.prepareResult(commandHandle);
	}

	@Override
	public ResultSet2 executeQuery(ResultHandle commandHandle, ParamList parameters, int maxRows) throws Exception {
		return this.delegate.executeQuery(commandHandle, parameters, maxRows);
	}

	@Override
	public void testConnection() throws Exception {
		// The value isValid returns is ignored; only an exception from it fails the test.
		this.delegate.isValid();
	}

	@Override
	public String getProviderName() {
		return "CSV";
	}

	/**
	 * These builders return null, because the delegate makes the connection without a driver or
	 * connection string.
	 */
	@Override
	protected String buildConnectionString(HashMap<String, String> parts) throws Exception {
		return null;
	}

	@Override
	protected JdbcDriverFactory createDriver(String driverClass, String url, HashMap<String, String> parts)
			throws Exception {
		return null;
	}

	@Override
	protected IdentifierQualifyingRewriter createDataTypeHandler() {
		return null;
	}

	@Override
    public Object convertValue(Object value, int nativeType, int sourceType) throws Exception {
        return null;
    }
	
	@Override
	public void connect() throws Exception {
		this.delegate.connect();
		// The base connect, which this one replaces, sets the identifier rules; a CSV file takes the standard ones.
		this.identifierCaseRules = SqlDialect.STANDARD.copy();
	}

	@Override
	public void disconnect() throws Exception {
		this.delegate.disconnect();
	}

	@Override
	public void releaseResources() throws Exception {
		this.delegate.releaseResources();
	}

	@Override
	public void setAutoCommit(boolean enable) throws Exception {
		this.delegate.setAutoCommit(enable);
	}

	@Override
	public void beginTransaction() throws Exception {
		this.delegate.beginTransaction();
	}

	@Override
	public void commitTransaction() throws Exception {
		this.delegate.commitTransaction();
	}

	@Override
	public void rollbackTransaction() throws Exception {
		this.delegate.rollbackTransaction();
	}

	@Override
	public void setTransactionIsolation(int isolationLevel) throws Exception {
		this.delegate.setTransactionIsolation(isolationLevel);
	}

	@Override
	public void releaseCommand(ResultHandle commandHandle) throws Exception {
		this.delegate.releaseCommand(commandHandle);
	}
	
	@Override
    public IntArrayBuilder create(ResultSet2 rs, TableName tableName, Context2 context) throws Exception {
        // The context factory is made on first use and then reused; it keeps a reference to this
        // adapter.
        if (planner == null)
            planner = new CsvContextFactory(this);

        return planner.create(rs, tableName, context);
    }
	
}
