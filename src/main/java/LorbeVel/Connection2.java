package LorbeVel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The connection of a data provider as its parts see it: the connection properties (matched
 * without case), the provider options, named attributes and the services (logger, caches,
 * converters, metadata) registered on it.
 */
class Connection2 extends ConnectionBase implements ConnectionContext2, SchemaAccess, SettingsProvider2 {
	private final Map<String, Object> settings = Collections.synchronizedMap(new Hashtable<String, Object>());
	private final Map<String, String> names = Collections.synchronizedMap(new Hashtable<String, String>());
	private final Map<ConnectionProperty2, Object> options = Collections.synchronizedMap(new EnumMap<ConnectionProperty2, Object>(ConnectionProperty2.class));
	private final Map<String, Object> attributes = Collections.synchronizedMap(new Hashtable<String, Object>());
	private final Set<String> deniedPermissions = Collections.synchronizedSet(new HashSet<String>());
	private final String id = Long.toHexString(System.nanoTime());
	private String connectionString;
	private String driverName;
	private String callback;

	/** Settings read from the properties on first use by the metadata layer. */
	public ConnectionProperties3 properties = new ConnectionProperties3();

	public Connection2() {
	}

	public Connection2(String name) {
		setName(name);
	}

	// ---- connection properties, matched without case

	private static String key(String name) {
		return name == null ? "" : name.toLowerCase();
	}

	/**
	 * The value of a connection property, or null when it is not set.
	 */
	public String getProperty(String name) {
		Object value = settings.get(key(name));
		return value == null ? null : value.toString();
	}

	public String get(String name) {
		return getProperty(name);
	}

	public String getString(String name) {
		return getProperty(name);
	}

	public String getValue(String name) {
		return getProperty(name);
	}

	public String lookup(String name) {
		return getProperty(name);
	}

	/**
	 * Sets a connection property; a null value removes it.
	 */
	public void setProperty(String name, Object value) {
		if (value == null) {
			settings.remove(key(name));
			names.remove(key(name));
		} else {
			settings.put(key(name), value);
			names.put(key(name), name);
		}
	}

	public void setProperty(String name, String value) {
		setProperty(name, (Object) value);
	}

	public void set(String name, String value) {
		setProperty(name, value);
	}

	public void setValue(String name, String value) {
		setProperty(name, value);
	}

	/**
	 * The names of the properties that are set, as they were first given.
	 */
	public List<String> getKeys() {
		synchronized (names) {
			return new ArrayList<String>(names.values());
		}
	}

	public boolean getBoolean(String name, boolean defaultValue) {
		String value = getProperty(name);
		if (value == null || value.trim().length() == 0)
			return defaultValue;
		value = value.trim();
		return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1")
				|| value.equalsIgnoreCase("on");
	}

	public boolean getBooleanProperty(String name, boolean defaultValue) {
		return getBoolean(name, defaultValue);
	}

	public boolean getBooleanSetting(String name, boolean defaultValue) {
		return getBoolean(name, defaultValue);
	}

	public int getInt(String name, int defaultValue) {
		String value = getProperty(name);
		if (value == null)
			return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public int getIntProperty(String name, int defaultValue) {
		return getInt(name, defaultValue);
	}

	public int getIntValue(String name, int defaultValue) {
		return getInt(name, defaultValue);
	}

	public String getConnectionString() {
		return connectionString;
	}

	/**
	 * Sets the connection string and the properties it holds, written as name=value pairs
	 * separated by semicolons; a value may be quoted with ' or ".
	 */
	public void setConnectionString(String connectionString) {
		this.connectionString = connectionString;
		if (connectionString == null)
			return;
		int i = 0;
		int n = connectionString.length();
		while (i < n) {
			int eq = connectionString.indexOf('=', i);
			if (eq < 0)
				break;
			String name = connectionString.substring(i, eq).trim();
			int j = eq + 1;
			while (j < n && Character.isWhitespace(connectionString.charAt(j)))
				j++;
			String value;
			if (j < n && (connectionString.charAt(j) == '\'' || connectionString.charAt(j) == '"')) {
				char quote = connectionString.charAt(j);
				StringBuilder sb = new StringBuilder();
				j++;
				while (j < n) {
					char c = connectionString.charAt(j);
					if (c == quote) {
						if (j + 1 < n && connectionString.charAt(j + 1) == quote) {
							sb.append(quote);
							j += 2;
							continue;
						}
						j++;
						break;
					}
					sb.append(c);
					j++;
				}
				value = sb.toString();
				int semi = connectionString.indexOf(';', j);
				i = semi < 0 ? n : semi + 1;
			} else {
				int semi = connectionString.indexOf(';', j);
				value = connectionString.substring(j, semi < 0 ? n : semi).trim();
				i = semi < 0 ? n : semi + 1;
			}
			if (name.length() > 0)
				setProperty(name, value);
		}
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	// ---- provider options

	/**
	 * Sets a provider option; a null value removes it.
	 */
	public void setOption(ConnectionProperty2 key, Object value) {
		if (value == null)
			options.remove(key);
		else
			options.put(key, value);
	}

	/**
	 * The value of a provider option, or null when the provider does not set it.
	 */
	public Object getValue(ConnectionProperty2 key) {
		Object value = options.get(key);
		return value != null ? value : ApiOperationRegistry.providerOptions.getObject(key);
	}

	public Object getObject(ConnectionProperty2 key) {
		return getValue(key);
	}

	public Object getPropertyValue(ConnectionProperty2 key) {
		return getValue(key);
	}

	public Object getCapability(ConnectionProperty2 key) {
		return getValue(key);
	}

	public Object getProperty(ConnectionProperty2 key) {
		return getValue(key);
	}

	public Object getSetting(ConnectionProperty2 key) {
		return getValue(key);
	}

	public boolean isSet(ConnectionProperty2 key) {
		return options.containsKey(key);
	}

	public boolean getBoolean(ConnectionProperty2 key, boolean defaultValue) {
		Object value = getValue(key);
		if (value == null)
			return defaultValue;
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		return Boolean.parseBoolean(value.toString().trim());
	}

	public boolean getBooleanProperty(ConnectionProperty2 key, boolean defaultValue) {
		return getBoolean(key, defaultValue);
	}

	public boolean getBooleanOption(ConnectionProperty2 key, boolean defaultValue) {
		return getBoolean(key, defaultValue);
	}

	public boolean getFlag(ConnectionProperty2 key, boolean defaultValue) {
		return getBoolean(key, defaultValue);
	}

	public boolean isEnabled(ConnectionProperty2 key) {
		return getBoolean(key, false);
	}

	public boolean supports(ConnectionProperty2 key) {
		return getBoolean(key, false);
	}

	public int getIntProperty(ConnectionProperty2 key, int defaultValue) {
		Object value = getValue(key);
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value == null)
			return defaultValue;
		try {
			return Integer.parseInt(value.toString().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public String getSetting(ConnectionProperty2 key, String defaultValue) {
		Object value = getValue(key);
		return value == null ? defaultValue : value.toString();
	}

	public String getOrDefault(ConnectionProperty2 key, String defaultValue) {
		return getSetting(key, defaultValue);
	}

	public String getStringProperty(ConnectionProperty2 key, String defaultValue) {
		return getSetting(key, defaultValue);
	}

	public String getOptionValue(ConnectionProperty2 key) {
		return getSetting(key, null);
	}

	public String getString(ConnectionProperty2 key) {
		return getOptionValue(key);
	}

	public Object getOptionObject(ConnectionProperty2 key) {
		return getValue(key);
	}

	public boolean isOptionEnabled(ConnectionProperty2 key) {
		return isEnabled(key);
	}

	/**
	 * An option given as a list (see getStringArray), or the default when it is not set.
	 */
	public String[] getArrayProperty(ConnectionProperty2 key, String[] defaultValue) {
		String[] values = getStringArray(key);
		return values == null ? defaultValue : values;
	}

	/**
	 * The name of the connection property an option points to, or the default name.
	 */
	public String getPropertyName(ConnectionProperty2 key, String defaultName) {
		String name = getSetting(key, null);
		return name == null || name.length() == 0 ? defaultName : name;
	}

	/**
	 * An option given as a list: a String[] as is, a text split at commas.
	 */
	public String[] getStringArray(ConnectionProperty2 key) {
		Object value = getValue(key);
		if (value == null)
			return null;
		if (value instanceof String[])
			return (String[]) value;
		String[] parts = value.toString().split(",");
		for (int i = 0; i < parts.length; i++)
			parts[i] = parts[i].trim();
		return parts;
	}

	// ---- attributes and services

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	/**
	 * The tag the provider gives the writes on the statement's table (e.g. "BULK_INSERT",
	 * "BULK_UPDATE"), as set with setAttribute("StatementTag:" + lower-case table name); null when
	 * it has none.
	 */
	public String getStatementTag(AbstractDatabaseCatalog statement) {
		Object tag = statement == null ? null : getAttribute("StatementTag:" + statement.getName().toLowerCase());
		return tag == null ? null : tag.toString();
	}

	/**
	 * The service of the given type registered as an attribute under its class name.
	 */
	public <T> T getService(Class<T> type) {
		Object service = attributes.get(type.getName());
		return type.isInstance(service) ? type.cast(service) : null;
	}

	/** Registers the service under its own class's name (getService finds it by that class). */
	public void register(Object service) {
		setAttribute(service.getClass().getName(), service);
	}

	/**
	 * This connection or one of the services registered on it, if it has the given type.
	 */
	public Object unwrap(Class type) {
		if (type.isInstance(this))
			return this;
		return getService(type);
	}

	public void setCallback(String callback) {
		this.callback = callback;
	}

	/**
	 * Registers the local OAuth callback listener as this connection's callback: the URL (https
	 * when the listener's SSL start mode is 1) that, requested with the cancel query, ends the
	 * wait for the browser. setCallback(null) clears it.
	 */
	public void configureListener(String host, int port, int sslStartMode, String cancelQuery) {
		setCallback((sslStartMode == CallbackServer.SSL_IMPLICIT ? "https" : "http") + "://" + host + ":" + port + "/?" + cancelQuery);
	}

	public String getCallback() {
		return callback;
	}

	public Connection2 getServices() {
		return this;
	}

	public Connection2 getConnection() {
		return this;
	}

	/** The functions this connection's queries can call: the built-in ones. */
	FunctionResolver getFunctionResolver() {
		return FunctionResolver.DEFAULT;
	}

	public ConnectionProperties3 getProperties() {
		return properties;
	}

	/**
	 * The registered logger, else one registered on first use: the file the Logfile property names
	 * (as ConnectionProperties3 resolves it) at the Verbosity level, its categories filtered by
	 * Logmodules (as applyFilterSpec reads it) when that is set, or NullLogger when no file is set.
	 */
	public Logger4 getLogger() {
		Logger4 logger = getService(Logger4.class);
		if (logger == null) {
			// Read apart from the cached properties, so a logger made early does not fix them.
			ConnectionProperties3 settings = new ConnectionProperties3();
			settings.loadSettings(this);
			logger = StringUtils.isNullOrEmpty(settings.logFile) ? NullLogger.getInstance()
					: new DelegatingSession(LogHandle.open(settings.logFile, getLogLevel(), null), "Connection");
			if (logger instanceof DelegatingSession && !StringUtils.isNullOrEmpty(settings.logModules))
				((DelegatingSession) logger).applyFilterSpec(settings.logModules);
			setAttribute(Logger4.class.getName(), logger);
		}
		return logger;
	}

	/** The registered session registry, else a new one registered on first use. */
	public QueryRegistry getRegistry() {
		QueryRegistry registry = getService(QueryRegistry.class);
		if (registry == null)
			setAttribute(QueryRegistry.class.getName(), registry = new ContextRegistry(getLogger()));
		return registry;
	}

	public QueryRegistry getQueryRegistry() {
		return getRegistry();
	}

	/** The cache that holds the sync status of the connection's replications, opened; the caller closes it. */
	public ProtocolContext getReplicationStore() throws Exception {
		return CacheQuery.openCache(new ConnectionPool(this), this, "CDATA_SYNC_STATUS");
	}

	public BulkRowsManager getResultCache() {
		return getBulkRowsManager();
	}

	public ResultState getResultState() {
		ResultState state = getService(ResultState.class);
		if (state == null)
			register(state = new ResultState(this));
		return state;
	}

	public SettingsReader getSettingsReader() {
		return getService(SettingsReader.class);
	}

	/** The registered query rewriter, else one made on first use from the QueryEvaluation option's class (the connection's, else the provider's). */
	public QueryRewriter2 getRewriter() {
		QueryRewriter2 rewriter = getService(QueryRewriter2.class);
		Object evaluation = rewriter == null ? getOptionObject(ConnectionProperty2.QueryEvaluation) : null;
		if (rewriter == null && evaluation == null)
			evaluation = ApiOperationRegistry.providerOptions.getObject(ConnectionProperty2.QueryEvaluation);
		if (evaluation instanceof Class) {
			try {
				rewriter = (QueryRewriter2) ((Class<?>) evaluation).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			rewriter.setHandler(this);
			setAttribute(QueryRewriter2.class.getName(), rewriter);
		}
		return rewriter;
	}

	public MetadataCache getMetadataCache() {
		return getService(MetadataCache.class);
	}

	/** Drops the cached table list and columns of a table, after it was created or changed. */
	public void invalidateTable(String catalog, String schema, String table) {
		MetadataCache cache = getMetadataCache();
		if (cache != null) {
			cache.invalidate(MetadataType.Tables, catalog, schema, table);
			cache.invalidate(MetadataType.Columns, catalog, schema, table);
		}
	}

	/** The connection's #TEMP tables, made on first use. */
	public BulkRowsManager getBulkRowsManager() {
		BulkRowsManager rows = getService(BulkRowsManager.class);
		if (rows == null) {
			rows = new BulkRowsManager();
			setAttribute(BulkRowsManager.class.getName(), rows);
		}
		return rows;
	}

	public BulkRowsManager getRowsManager() {
		return getBulkRowsManager();
	}

	public BulkRowsManager getTempTables() {
		return getBulkRowsManager();
	}

	public BulkRowsManager getBulkRows() {
		return getBulkRowsManager();
	}

	/**
	 * Looks up elements by path in the script context registered on this connection, the one the
	 * statement's data source runs in.
	 */
	public CatalogLookup lookup(AbstractDatabaseCatalog source) {
		return new CatalogLookup(getService(CallContext2.class));
	}

	/**
	 * Sets each of the options as a connection property.
	 */
	public void applyOptions(SchemaOptions options) {
		for (Map.Entry<String, Object> option : options.values().entrySet())
			setProperty(option.getKey(), option.getValue());
	}

	/** Compiles parsed expressions into value-expression trees (their types and values). */
	public ExpressionPlanner getExpressionEngine() {
		return new ExpressionPlanner();
	}

	/** The registered type mapper, else a DefaultTypeMapper registered on first use. */
	public TypeMapper3 getTypeMapper() {
		TypeMapper3 mapper = getService(TypeMapper3.class);
		if (mapper == null)
			setAttribute(TypeMapper3.class.getName(), mapper = new DefaultTypeMapper(this));
		return mapper;
	}

	/**
	 * How metadata rows of tables (first) and columns (second) are turned into extra info: the
	 * options registered on the connection, else none.
	 */
	public IsolationLevels getMetadataOptions() {
		IsolationLevels options = getService(IsolationLevels.class);
		return options != null ? options : IsolationLevels.DEFAULT;
	}

	public NameProvider getNameProvider() {
		return getService(NameProvider.class);
	}

	/** With no NameProvider registered: one table type and one view type, as sys_tabletypes lists them. */
	private static final NameProvider DEFAULT_TABLE_TYPES = new NameProvider() {
		public String[] getColumnNames() {
			return new String[] { "TABLE" };
		}

		public String[] getColumnTypes() {
			return new String[] { "VIEW" };
		}
	};

	/**
	 * The table types the metadata cache files tables under: the registered NameProvider, else
	 * the default ones.
	 */
	public NameProvider getConnectionOption() {
		NameProvider provider = getNameProvider();
		return provider != null ? provider : DEFAULT_TABLE_TYPES;
	}

	public KeyMaterialProvider getKeyMaterialProvider() {
		return getService(KeyMaterialProvider.class);
	}

	/**
	 * The metadata connection of the data source.
	 */
	public Connection3 getSourceMetadata() {
		return getService(Connection3.class);
	}

	/**
	 * The protocol context of the data source; when create is set and none is registered yet,
	 * the metadata connection is used if it is one.
	 */
	public ProtocolContext getProtocolContext(boolean create) {
		ProtocolContext context = getService(ProtocolContext.class);
		if (context == null && create && getSourceMetadata() instanceof ProtocolContext) {
			context = (ProtocolContext) getSourceMetadata();
			setAttribute(ProtocolContext.class.getName(), context);
		}
		return context;
	}

	public SqlDialect getDialect() {
		SqlDialect dialect = getService(SqlDialect.class);
		return dialect == null ? SqlDialect.DEFAULT : dialect;
	}

	/**
	 * The converters registered for a purpose ("read", "write", "bind"...), else the default
	 * ones of the connection.
	 */
	private ConverterRegistry getConverters(String purpose) {
		Object registry = attributes.get(ConverterRegistry.class.getName() + "." + purpose);
		return registry instanceof ConverterRegistry ? (ConverterRegistry) registry : getConverters();
	}

	public ConverterRegistry getConverters() {
		if (getService(ConverterRegistry.class) == null) // none registered: the default converters, from first use on
			register(ConverterRegistry.DEFAULT.newInstance());
		return getService(ConverterRegistry.class);
	}

	public ConverterRegistry getBindConverters() {
		return getConverters("bind");
	}

	public ConverterRegistry getReadConverters() {
		return getConverters("read");
	}

	public ConverterRegistry getWriteConverters() {
		return getConverters("write");
	}

	public ConverterRegistry getParameterConverters() {
		return getConverters("parameter");
	}

	public ConverterRegistry getStringConverter() {
		return getConverters("string");
	}

	public ConverterRegistry getValueParser() {
		return getConverters("value");
	}

	public ConverterRegistry getValueConverter() {
		return getValueParser();
	}

	public ConverterRegistry getBinaryConverter() {
		return getConverters("binary");
	}

	public ConverterRegistry getNumberParser() {
		return getConverters("number");
	}

	// ---- metadata, read from the metadata connection of the data source

	private Connection3 requireSourceMetadata() {
		Connection3 source = getSourceMetadata();
		if (source == null)
			throw new IllegalStateException("The connection has no data source metadata.");
		return source;
	}

	public EntityMetadata[] getTables(String catalog, String schema, String table) throws Exception {
		return requireSourceMetadata().getTables(catalog, schema, table, null);
	}

	public ColumnSpec[] getColumns(String catalog, String schema, String table) throws Exception {
		return requireSourceMetadata().getColumns(catalog, schema, table, null);
	}

	/**
	 * The columns of the table (all tables when null), or the one named, as table columns with
	 * their metadata at their ordinal positions. The source gives full metadata, so the filter
	 * asks for nothing more.
	 */
	public ColumnList2 getColumns(String catalog, String schema, String table, String column, MetadataFilter filter)
			throws Exception {
		ColumnList2 list = new ColumnList2();
		for (ColumnSpec spec : requireSourceMetadata().getColumns(catalog, schema, table, column)) {
			Column item = new Column(spec.getColumn(), spec.getColumn(), false);
			item.setInfo(new ColumnInfo(spec));
			list.add(Column.withOrdinal(item, spec.getId()));
		}
		return list;
	}

	/** Which pseudo columns are shown when not asked for: the PseudoColumns setting. */
	public PseudoColumnPolicy getPseudoColumnPolicy() {
		return new PseudoColumnPolicy(getProperty("PseudoColumns"));
	}

	public Schema[] getSchemas(String catalog) throws Exception {
		return requireSourceMetadata().getSchemas(catalog);
	}

	/** The columns of a table as metadata. */
	public ColumnArrayMetadata getColumnMetadata(String catalog, String schema, String table) throws Exception {
		return new ColumnArrayMetadata(getColumns(catalog, schema, table));
	}

	/**
	 * The tables a statement reads (its FROM table and the tables joined to it), each with its
	 * columns under its lower-case name.
	 */
	public Hashtable<String, ColumnArrayMetadata> getColumnMetadata(AbstractDatabaseCatalog statement) throws Exception {
		Hashtable<String, ColumnArrayMetadata> tables = new Hashtable<>();
		for (Expression from = statement == null ? null : statement.getSchema(); from != null;
				from = from.getPredicate() == null ? null : from.getPredicate().getTable()) {
			if (!from.hasSubQuery() && !StringUtils.isNullOrEmpty(from.getName()))
				tables.put(from.getName().toLowerCase(), getColumnMetadata(from.getPrefix(), from.getSuffix(), from.getName()));
		}
		return tables;
	}

	public EntityMetadata[] getViews(String catalog, String schema, String view) throws Exception {
		return requireSourceMetadata().getViews(catalog, schema, view);
	}

	public EntityMetadata[] findTables(String catalog, String schema, String table) throws Exception {
		return getTables(catalog, schema, table);
	}

	public EntityMetadata[] findViews(String catalog, String schema, String view) throws Exception {
		return getViews(catalog, schema, view);
	}

	public ColumnSpec[] findColumns(String catalog, String schema, String table) throws Exception {
		return getColumns(catalog, schema, table);
	}

	public ColumnSpec[] getColumnSpecs(String catalog, String schema, String table) throws Exception {
		return getColumns(catalog, schema, table);
	}

	public ColumnSpec[] fetchColumns(String catalog, String schema, String table) throws Exception {
		return getColumns(catalog, schema, table);
	}

	public EntityMetadata[] listTables(String catalog, String schema, String table) throws Exception {
		return getTables(catalog, schema, table);
	}

	/**
	 * The names of the tables of the data source.
	 */
	/** The names of the catalogs of the data source. */
	public List<String> getCatalogs() {
		List<String> names = new ArrayList<String>();
		try {
			for (Catalog catalog : requireSourceMetadata().getCatalogs())
				names.add(catalog.getName());
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return names;
	}

	public List<String> listTableNames() {
		List<String> names = new ArrayList<String>();
		try {
			for (EntityMetadata table : getTables(null, null, null))
				names.add(table.getTableName());
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return names;
	}

	public Procedure[] getProcedures(String catalog, String schema, String procedure) throws Exception {
		return requireSourceMetadata().getProcedures(catalog, schema, procedure);
	}

	public Parameter2[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
		return requireSourceMetadata().getProcedureParameters(catalog, schema, procedure);
	}

	/**
	 * Runs the job this connection stands for: the statement of its Query property, through the
	 * data source registered on it, the way the driver's statements run; rows it gives are
	 * closed unread.
	 */
	public void execute() throws Exception {
		String query = getProperty("Query");
		if (query == null || query.trim().length() == 0)
			throw new ConnectorException(getDisplayName(), "The connection has no Query to run.");
		Connection3 source = requireSourceMetadata();
		ResultHandle statement = source.createStatement(new QueryRef(ExprParser.parse(query), AbstractStatement.QUERY));
		try {
			ResultSet2 rows = source.execute(statement, new ParamList(), 0);
			if (rows != null)
				rows.close();
		} finally {
			source.closeStatement(statement);
		}
	}

	// ---- identity and well-known properties

	public String getId() {
		return id;
	}

	public String getConnectionId() {
		return id;
	}

	public String getSessionId() {
		String session = getProperty("SessionId");
		return session == null ? id : session;
	}

	/**
	 * The name shown for this connection: its name, else its driver name.
	 */
	public String getDisplayName() {
		return getName() != null ? getName() : driverName;
	}

	public String getLabel() {
		return getDisplayName();
	}

	public String getCatalog() {
		return getProperty("Catalog");
	}

	public String getSchema() {
		return getProperty("Schema");
	}

	public String getDefaultCatalog() {
		return getCatalog();
	}

	public String getDefaultSchema() {
		return getSchema();
	}

	public String getCatalogName() {
		return getCatalog();
	}

	public String getSchemaName() {
		return getSchema();
	}

	public String catalogName() {
		return getCatalog();
	}

	public String schemaName() {
		return getSchema();
	}

	public String getLocation() {
		return getProperty("Location");
	}

	/**
	 * The location with a leading "~" replaced by the user's home directory.
	 */
	public String getResolvedLocation() {
		String location = getLocation();
		if (location != null && location.startsWith("~"))
			location = System.getProperty("user.home") + location.substring(1);
		return location;
	}

	public String getSchemaLocation() {
		return getResolvedLocation();
	}

	public String getSchemaDirectory() {
		return getResolvedLocation();
	}

	public String getBaseDirectory() {
		String location = getResolvedLocation();
		return location == null ? System.getProperty("user.dir") : location;
	}

	public String getLogFile() {
		return getProperty("Logfile");
	}

	public int getLogLevel() {
		return getInt("Verbosity", 1);
	}

	public int getTimeout() {
		return getInt("Timeout", 60);
	}

	public boolean isAutoCommit() {
		return getBoolean("AutoCommit", true);
	}

	public boolean isQueryPassthrough() {
		return getBoolean(getPropertyName(ConnectionProperty2.QueryPassthroughAlternativeName, "QueryPassthrough"), false);
	}

	/**
	 * Whether tables are listed without their columns (the internal _skipcolumnmetadata setting),
	 * so the column script is not run.
	 */
	public boolean skipsColumnMetadata() {
		return getBoolean("_skipcolumnmetadata", false);
	}

	public boolean isPassthroughMode() {
		return isQueryPassthrough();
	}

	public boolean usesUpperCaseNames() {
		return getBoolean("UpperCaseIdentifiers", false);
	}

	/**
	 * A name as this connection uses it: in upper case when UpperCaseIdentifiers is set.
	 */
	public String lookupName(String source) {
		return source == null || !usesUpperCaseNames() ? source : source.toUpperCase();
	}

	// ---- permissions, state and tracing

	/**
	 * Withdraws a permission ("diskio", "createschema"...) from this connection.
	 */
	public void denyPermission(String permission) {
		deniedPermissions.add(key(permission));
	}

	/**
	 * Fails when the permission needed by the operation has been withdrawn.
	 */
	public void checkPermission(String permission, String operation) {
		if (deniedPermissions.contains(key(permission)))
			throw new SecurityException("The operation '" + operation + "' requires the '" + permission + "' permission, which is not granted.");
	}

	public void checkAccess(String permission, String operation) {
		checkPermission(permission, operation);
	}

	/**
	 * Whether a DDL operation ("create", "drop", "alter") may run; all are refused when the
	 * connection is read-only.
	 */
	public boolean allowsOperation(String operation) {
		return !getBoolean("ReadOnly", false) && !deniedPermissions.contains(key(operation));
	}

	public void checkOpen() {
		if (!isOpen())
			throw new IllegalStateException("The connection is closed.");
	}

	// ---- the connection as the settings provider of its queries (SettingsProvider2)

	/** The metadata connection of the data source. */
	public Connection3 getPrimaryConnection() {
		return getSourceMetadata();
	}

	/** The chain of the data source (a registered ServiceContext2), else the metadata connection. */
	public Connection3 getSecondaryConnection() {
		ServiceContext2 chain = getService(ServiceContext2.class);
		return chain != null ? chain : getSourceMetadata();
	}

	public ProviderInfo getProviderInfo() {
		return getService(ProviderInfo.class);
	}

	public String getString(ConnectionProperty2 key, String defaultValue) {
		return getSetting(key, defaultValue);
	}

	public String[] getStrings(ConnectionProperty2 key, String[] defaultValue) {
		return getArrayProperty(key, defaultValue);
	}

	public int getInt(ConnectionProperty2 key, int defaultValue) {
		return getIntProperty(key, defaultValue);
	}

	public StatementCache getStatementCache() {
		return getService(StatementCache.class);
	}

	/** The date and value converters, built from the connection properties on first use. */
	private HashtableConfiguration converters;

	private HashtableConfiguration converters() {
		if (converters == null)
			converters = new HashtableConfiguration(new Hashtable<String, Object>(settings), this);
		return converters;
	}

	public ConverterRegistry getInputConverters() {
		return converters().getInputConverters();
	}

	public ConverterRegistry getOutputConverters() {
		return converters().getOutputConverters();
	}

	public ConverterRegistry getDefaultConverters() {
		return converters().getDefaultConverters();
	}

	public ColumnType getColumnType() {
		return getService(ColumnType.class);
	}

	/** The normalization rules the provider sets (NormalizationOptions). */
	public ValueNormalizer getValueNormalizer() {
		Object rules = getValue(ConnectionProperty2.NormalizationOptions);
		return rules instanceof ValueNormalizer ? (ValueNormalizer) rules : null;
	}

	public String getDataSourceName() {
		return getName();
	}

	/** The BatchSize connection property; 0 when it is not set. */
	public int getBatchSize() {
		return getInt("BatchSize", 0);
	}

	/** Fails when the connection is closed. */
	public void validate() {
		checkOpen();
	}

	/**
	 * Writes a trace line for an operation to the connection log.
	 */
	public void trace(String category, String message) {
		Logger4 logger = getLogger();
		if (logger != null)
			logger.log(3, LogCategory.CONNECTION, "[" + category + "] " + message);
	}

	/**
	 * Writes a trace line for an operation of the given trace flag (0x800 schema changes...).
	 */
	public void trace(int flag, String message) {
		Logger4 logger = getLogger();
		if (logger != null)
			logger.log(3, LogCategory.GENERAL, "[0x" + Integer.toHexString(flag) + "] " + message);
	}

	/**
	 * Writes a message with its arguments to the connection log.
	 */
	public void log(int level, LogCategory category, String message, Object... args) {
		Logger4 logger = getLogger();
		if (logger != null)
			logger.log(level, category, message, args);
	}

	public void recordEvent(String category, String message) {
		trace(category, message);
	}

	@Override
	public ConnectionBase createInstance() {
		return new Connection2();
	}
}
