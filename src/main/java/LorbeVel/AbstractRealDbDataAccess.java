package LorbeVel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

// JDBC based data access; when a parent access is set, calls are delegated to it.
public abstract class AbstractRealDbDataAccess implements BatchOperations, Connection3, ContextFactory, ProtocolContext {
    public static final String[] columnMetaKeys = {"catalogname", "schemaname", "tablename", "columnname", "datatype", "length",
            "datatype", "IsPseudoColumn".toLowerCase(), "ordinal", "numericprecision", "numericscale",
            "isgeneratedcolumn", "ishidden", "isnullable", "isreadonly", "iskey", "isautoincrement", "description"};
    protected final TimeZone utcZone = TimeZone.getTimeZone("UTC");
    protected final Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    public static int opCodeOne = 1;
    public static int opCodeTwo = 2;
    public static int opCodeThree = 3;
    protected QueryOptions capabilities = null;
    protected SchemaAccess dataConnection = null;
    protected boolean storeGmtDateTime;
    protected boolean autoCommit = false;
    protected boolean autoCommitLoaded = false;
    protected IdentifierQualifyingRewriter dataTypeHandler = null;
    protected boolean storeValueAsCaseSensitive;
    protected boolean useUnicodeString = true;
    protected int verbosity = 0;
    protected int maxIdentifierLength = -1;
    protected Vector dataTypes;
    protected int commandTimeout = 30;
    protected boolean supportNativeDataType = false;
    private int isolationLevel = -1;
    private ContextFactory bulkLoader;
    private BatchOperations batchManager;
    private ConnectionProvider connectionFactory;
    private Hashtable connectionProperties = null;
    private StringBuilder connectionInfo;
    protected DbVersion serverVersion;
    protected boolean connectionOwned;
    protected boolean connectionSupportsTx;
    protected String databaseName = null;
    private Expression lastResultTable;
    private AbstractRealDbDataAccess parentAccess;
    private Object customLog;
    private Object tokenStoreFactory;
    private String[] catalogAndSchemaNames = null;
    private DateTimeFormats dateFormatter;
    protected SqlDialect identifierCaseRules = null;
    protected JdbcDriverFactory driverAdapter = null;
    protected String providerOverride = null;
    public Connection connection = null;

    public abstract String getProviderName();

    protected abstract String buildConnectionString(HashMap<String, String> properties) throws Exception;

    protected abstract JdbcDriverFactory createDriver(String providerName, String connectionString, HashMap<String, String> properties) throws Exception;

    protected abstract IdentifierQualifyingRewriter createDataTypeHandler();

    /**
     * A TIME target always gets a UTC-based time of day. DATE and TIME targets are never shifted
     * to GMT. Other timestamps follow storeGmtDateTime.
     */
    public Object convertValue(Object value, int type, int flags) throws Exception {
        if (value instanceof NumberFormatter) {
            NumberFormatter time = (NumberFormatter) value;
            return new Time(time.getHours(), time.getMinutes(), time.getSeconds());
        }
        if (type == Types.TIME && value instanceof DateTimeValue) {
            DateTimeValue dateTime = ((DateTimeValue) value).toUtc();
            return new Time(dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond());
        }
        if (value instanceof DateTimeValue) {
            if (type != Types.TIME && type != Types.DATE) {
                return toTimestamp((DateTimeValue) value, this.storeGmtDateTime);
            }
            return toTimestamp((DateTimeValue) value, false);
        }
        if (value instanceof Timestamp) {
            if (type != Types.TIME && type != Types.DATE) {
                return adjustTimestampZone((Timestamp) value, this.storeGmtDateTime);
            }
            return adjustTimestampZone((Timestamp) value, false);
        }
        return value;
    }

    protected AbstractRealDbDataAccess(SchemaAccess dataConnection) {
        this.dataConnection = dataConnection;
    }

    public SchemaAccess getDataConnection() {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getDataConnection();
        }
        return dataConnection;
    }

    protected String readTableCatalogName(ResultSetReader reader) throws Exception {
        return reader.getString("TABLE_CATALOG");
    }

    public String getConnectionInfo() {
        if (connectionInfo == null) {
            return null;
        }
        return connectionInfo.toString();
    }

    protected int adjustPrecision(int type) {
        return type;
    }

    protected String readCatalogName(ResultSetReader reader) throws Exception {
        return reader.getString("TABLE_CAT");
    }

    protected String readSchemaName(ResultSetReader reader) throws Exception {
        return reader.getString("TABLE_SCHEM");
    }

    protected String readProcedureCatalog(ResultSetReader reader) throws Exception {
        return reader.getString("PROCEDURE_CAT");
    }

    /**
     * Collapses JDBC codes onto the set this layer supports: NUMERIC becomes DECIMAL, REAL becomes
     * FLOAT, and anything unknown becomes VARCHAR.
     */
    protected int mapDataType(int type) {
        switch (type) {
            case -6:
            case -5:
            case -4:
            case -3:
            case -2:
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 12:
            case 16:
            case 91:
            case 92:
            case 93:
            case 2000:
            case 2004:
            case 2005:
            case 66647:
                return type;
            case 2:
                return 3;
            case 7:
                return 6;
            case 2012:
                return 2012;
            default:
                return 12;
        }
    }

    protected String getBooleanLiteral(int type, String value) {
        return "true";
    }

    protected DateTimeFormats getDateFormatter() {
        if (dateFormatter == null) {
            dateFormatter = new DateTimeFormats(getTimestampPattern(), getTimestampPattern(), getDatePattern(), getTimePattern());
        }
        return dateFormatter;
    }

    protected String getTimestampPattern() {
        return "yyyy-MM-dd HH:mm:ss.SSS";
    }

    protected String getDatePattern() {
        return "yyyy-MM-dd";
    }

    protected String getTimePattern() {
        return "HH:mm:ss";
    }

    public void applyQueryTimeout(Statement statement, int timeout) throws Exception {
        statement.setQueryTimeout(timeout);
    }

    /**
     * Example: procedure "sp" with parameters (return, in, in) gives "{? = CALL sp(?,?)}". Text
     * already starting with "?" or "call" is only wrapped in braces.
     */
    protected String buildCallText(String procedure, ParamList params) {
        String lowered = StringUtils.toLowerCase(procedure.trim());
        String callText;
        if (!lowered.startsWith("?") && !lowered.startsWith("call")) {
            String returnPart = "";
            String argumentPart = "";
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    // Direction 3 is the return value. It adds the "? = " prefix instead of an
                    // argument slot.
                    if (params.get(i).getDirection() == 3) {
                        returnPart = "? = ";
                    } else {
                        argumentPart = argumentPart + "?,";
                    }
                }
                if (!StringUtils.isNullOrEmpty(argumentPart)) {
                    argumentPart = "(" + argumentPart.substring(0, argumentPart.length() - 1) + ")";
                }
            }
            callText = returnPart + "CALL " + procedure + argumentPart;
        } else {
            callText = procedure;
        }
        return "{" + callText + "}";
    }

    protected Schema readSchemaInfo(ResultSetReader reader, String catalog) throws Exception {
        String catalogName = readTableCatalogName(reader);
        String schemaName = readSchemaName(reader);
        if (catalog != null && !StringUtils.equalsIgnoreCase(catalog, catalogName)) {
            return null;
        }
        return new Schema(catalogName, schemaName, null);
    }

    protected EntityMetadata readTableInfo(ResultSetReader reader, String catalog, String schema, boolean isTable) throws Exception {
        String catalogName = readCatalogName(reader);
        String schemaName = readSchemaName(reader);
        return new EntityMetadata(catalogName, schemaName, reader.getString("TABLE_NAME"), reader.getString("TABLE_TYPE"), null,
                reader.getString("REMARKS"), false, null);
    }

    protected String readPrimaryKeyColumn(ResultSetReader reader, String catalog, String schema, String table) throws Exception {
        return reader.getString("COLUMN_NAME");
    }

    protected ColumnSpec readColumnInfo(ResultSetReader reader, List<String> primaryKeys, String catalog, String schema, String table) throws Exception {
        String catalogName = reader.getString("TABLE_CAT", catalog);
        String schemaName = reader.getString("TABLE_SCHEM", schema);
        String tableName = reader.getString("TABLE_NAME", table);
        String columnName = reader.getString("COLUMN_NAME");
        String typeName = reader.getString("TYPE_NAME");
        // -99 marks a missing DATA_TYPE, and it maps to VARCHAR.
        int sourceType = reader.getInt("DATA_TYPE", -99);
        int dataType = mapDataType(sourceType);
        // A missing COLUMN_SIZE defaults to 2000.
        int size = reader.getInt("COLUMN_SIZE", 2000);
        String searchable = getBooleanLiteral(sourceType, "");
        List extendedProperties = new ArrayList<>();
        extendedProperties.add("SystemDataType");
        extendedProperties.add(typeName);
        extendedProperties.add("RealDbExtendDataType");
        extendedProperties.add(adjustValue(typeName, dataType) + "");
        extendedProperties.add("isSearchable");
        extendedProperties.add(searchable);
        boolean generated = StringUtils.parseBoolean(reader.getString("IS_GENERATEDCOLUMN"), false);
        return new ColumnSpec(reader.getInt("ORDINAL_POSITION"), catalogName, schemaName, tableName, columnName, dataType, 0,
                size, DataTypeSizes.getPrecision(dataType, size), reader.getInt("DECIMAL_DIGITS"), generated, true, false,
                StringUtils.parseBoolean(reader.getString("IS_NULLABLE"), reader.getInt("NULLABLE") == 1),
                reader.getBoolean("ISREADONLY"), primaryKeys.contains(columnName),
                StringUtils.parseBoolean(reader.getString("IS_AUTOINCREMENT"), false), reader.getString("REMARKS"), null,
                extendedProperties);
    }

    protected Procedure readProcedureInfo(ResultSetReader reader, String catalog, String schema) throws Exception {
        String name = reader.getString("PROCEDURE_NAME");
        String specificName = reader.getString("SPECIFIC_NAME");
        if (StringUtils.isNullOrEmpty(name)) {
            name = specificName;
        }
        if (StringUtils.isNullOrEmpty(specificName)) {
            specificName = name;
        }
        return new Procedure(catalog, StringUtils.ifEmpty(reader.getString("PROCEDURE_SCHEM"), schema), name, specificName,
                reader.getString("PROCEDURE_TYPE"), false, reader.getString("REMARKS"), null);
    }

    protected Parameter2 readProcedureParamInfo(ResultSetReader reader, String catalog, String schema, String procedure) throws Exception {
        String name = reader.getString("PROCEDURE_NAME");
        String specificName = reader.getString("SPECIFIC_NAME");
        if (StringUtils.isNullOrEmpty(name)) {
            name = specificName;
        }
        if (StringUtils.isNullOrEmpty(specificName)) {
            specificName = name;
        }
        String schemaName = reader.getString("PROCEDURE_SCHEM", schema);
        String columnName = reader.getString("COLUMN_NAME");
        int dataType = mapDataType(reader.getInt("DATA_TYPE", -99));
        int size = reader.getInt("COLUMN_SIZE", 2000);
        int columnType = reader.getInt("COLUMN_TYPE", 0);
        return new Parameter2(reader.getInt("ORDINAL_POSITION"),
                StringUtils.formatArgs("[{0}].[{1}].[{2}].[@{3}]", new String[]{catalog, schemaName, name, columnName}), catalog,
                schemaName, name, specificName, columnName, columnType, dataType, size, DataTypeSizes.getPrecision(dataType, size),
                reader.getInt("SCALE"),
                StringUtils.parseBoolean(reader.getString("IS_NULLABLE"), reader.getInt("NULLABLE") == 1), false,
                getTypeNameOf(dataType), reader.getString("REMARKS"), null);
    }

    protected String getIdentityValueSql(String column, String catalog, String schema, String table) throws Exception {
        return null;
    }

    protected void addQueryParam(PreparedStatement statement, Param param, int index) throws Exception {
        if (isLogEnabled(5)) {
            logMessage(5, "Invoking addQueryParam. Name:{0}, Value:{1}", new Object[]{param.getName(), param.getStringValue()});
        }
        // A plain statement's parameters are inputs (direction 0 here; a Param's own input direction is 1).
        bindParam(statement, index, null, adjustPrecision(param.getDataType()), convertParamValue(param, param.getDataType()), 0);
    }

    protected void addSpParam(PreparedStatement statement, Param param, Parameter2 parameterInfo, int index) throws Exception {
        if (isLogEnabled(5)) {
            logMessage(5, "Invoking addSPParam. Name:{0}, Value:{1}", new Object[]{param.getName(), param.getStringValue()});
        }
        String name = param.getName();
        if (StringUtils.isNullOrEmpty(name) && parameterInfo != null) {
            name = parameterInfo.getName();
        }
        if (StringUtils.isNullOrEmpty(name)) {
            name = "p" + index;
        }
        if (StringUtils.isNullOrEmpty(param.getName())) {
            param.setName(name);
        }
        int type = adjustPrecision(param.getDataType());
        bindParam(statement, index, null, type, convertParamValue(param, type), param.getDirection());
    }

    protected void setParentAccess(AbstractRealDbDataAccess parent) {
        parentAccess = parent;
    }

    protected AbstractRealDbDataAccess getParentAccess() {
        return parentAccess;
    }

    @Override
    public void connect() throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.connect();
            return;
        }
        try {
            openConnection(true);
        } catch (Exception e) {
            logLazy(1, () -> "Opening connection is failed. Error:" + StringUtils.getMessage(e));
            // Only a connection this object owns is closed on failure. It is nulled either way so
            // a later connect can retry.
            if (connectionOwned && connection != null) {
                try {
                    connection.close();
                } catch (Exception ignored) {
                }
            }
            connection = null;
            throw e;
        }
    }

    protected void openConnection(boolean logDriverInfo) throws Exception {
        // A second open on the same instance fails rather than leaking the first connection.
        if (connection != null) {
            throw new Exception("The connection is opened.");
        }
        if (connectionFactory != null) {
            // The provider may fill in an existing connection and say whether this object owns it
            // and whether it supports transactions. Without a provider, this object owns a
            // connection it creates itself.
            ConnectionHolder holder = new ConnectionHolder(connection);
            connectionFactory.provide(holder);
            connection = holder.connection;
            connectionOwned = holder.owned;
            connectionSupportsTx = holder.supportsTx;
        } else {
            connectionOwned = true;
            connectionSupportsTx = true;
        }
        if (dataConnection == null) {
            throw createException("IDataConnection must be set.");
        }
        // A cache connection is converted to plain settings first, so the property lookups below
        // read the converted keys.
        if (dataConnection instanceof Connection2) {
            dataConnection = toSchemaAccess((Connection2) dataConnection);
        }
        // Command timeout defaults to 30 seconds when the setting is missing or unparsable.
        commandTimeout = StringUtils.parseInt(dataConnection.get("commandtimeout"), 30);
        String providerName = dataConnection.get("providername");
        // The provider name and connection string fall back to their cache-specific keys when
        // empty.
        if (StringUtils.isNullOrEmpty(providerName)) {
            providerName = dataConnection.get("cacheprovider");
        }
        String connectionString = dataConnection.get("connectionstring");
        if (StringUtils.isNullOrEmpty(connectionString)) {
            connectionString = dataConnection.get("cacheconnection");
        }
        driverAdapter = createDriver(providerName, connectionString, (HashMap) null);
        if (!StringUtils.isNullOrEmpty(this.providerOverride)) {
            driverAdapter.setOverrideClassName(this.providerOverride);
        }
        // The alternate query processor list is ';' separated. An empty setting leaves the
        // driver's default processors.
        String altQueryProcessor = ApiOperationRegistry.providerOptions.getOption(ConnectionProperty2.AltQueryProcessor, "");
        if (altQueryProcessor.length() > 0) {
            String[] processors = StringUtils.splitByChar(altQueryProcessor, true, ';');
            driverAdapter.setJdbcArgs(processors);
        }
        if (connection == null) {
            CachedUrlClassLoader classLoader = null;
            String providerPath = dataConnection.get("providerpath");
            if (!StringUtils.isNullOrEmpty(providerPath)) {
                classLoader = CachedUrlClassLoader.forPath(providerPath);
            }
            Properties properties = new Properties();
            // Custom log and token store objects are handed to the driver only in debug mode.
            if (getSettings().debug) {
                if (null != customLog) {
                    properties.put("CustomizedLog", customLog);
                }
                if (null != tokenStoreFactory) {
                    properties.put("TokenStoreFactory", tokenStoreFactory);
                }
            }
            connection = driverAdapter.connect(connectionString, classLoader, properties);
            // A driver that returns null instead of throwing is turned into an explicit error.
            if (connection == null) {
                if (dataConnection != null && dataConnection.getLogger() != null) {
                    logMessage(1, "Create Connection failed. The connection is null. Driver: {0}.",
                            new Object[]{driverAdapter.getDriverClassName()});
                }
                throw createException(StringUtils.formatArgs("Create Connection failed. The connection is null. Driver: {0}.",
                        new String[]{driverAdapter.getDriverClassName()}));
            }
            logMessage(1, "The connection is open.", new Object[0]);
            onConnected(connection);
            // Driver details are logged only on the first open and only for connections that
            // support transactions.
            if (logDriverInfo && connectionSupportsTx) {
                logConnected();
            }
        } else {
            // A reused connection with no configured string takes its URL from metadata, so
            // connection properties can still be parsed.
            if (StringUtils.isNullOrEmpty(connectionString)) {
                connectionString = connection.getMetaData().getURL();
            }
            logMessage(1, "The connection is reused.", new Object[0]);
        }
        // Connection properties are parsed only once per instance and kept across reconnects.
        if (connectionProperties == null) {
            if (StringUtils.isNullOrEmpty(connectionString)) {
                connectionProperties = new Hashtable<>();
            } else {
                connectionProperties = readConnectionProps(connectionString);
            }
        }
        this.supportNativeDataType = StringUtils.parseBoolean((String) connectionProperties.get("supportnativedatatype"), false);
        // The "other" property can enable native data types when the top-level flag does not.
        if (!this.supportNativeDataType) {
            this.supportNativeDataType = supportsNativeDataType(StringUtils.ifEmpty((String) connectionProperties.get("other"), null));
        }
        // Order matters here. Case rules depend on driverAdapter, and default precision is filled
        // in after the type list exists.
        dataTypeHandler = createDataTypeHandler();
        identifierCaseRules = getIdentifierCaseRules();
        dataTypes = createDataTypeList();
        dataTypes = fillDefaultPrecision(dataTypes);
        storeGmtDateTime = StringUtils.parseBoolean(getConnectionProperty("storegmtdatetime"), false);
        // The key is read exactly as spelled here. A differently spelled setting is ignored and
        // the default of true applies.
        storeValueAsCaseSensitive = StringUtils.parseBoolean(getConnectionProperty("storevalueascaesensitive"), true);
        useUnicodeString = StringUtils.parseBoolean(getConnectionProperty("useunicodestring"), true);
    }

    public boolean supportsNativeDataType(String connectionString) throws Exception {
        if (!StringUtils.isNullOrEmpty(connectionString)) {
            return StringUtils.parseBoolean((String) readConnectionProps(connectionString).get("supportnativedatatype"), false);
        }
        return false;
    }

    @Override
    public void disconnect() throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.disconnect();
            return;
        }
        Exception error = null;
        // The batch is cleared before the connection closes because its prepared statement belongs
        // to that connection.
        if (batchManager != null) {
            try {
                batchManager.clearBatch();
            } catch (Exception e) {
                logLazy(2, () -> "Failed to clear batch. Error: " + StringUtils.getMessage(e));
                error = e;
            }
        }
        try {
            // A borrowed connection is only detached, never closed.
            if (connectionOwned && connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (Exception e) {
            // A close error replaces any earlier batch error. The connection reference is cleared
            // either way, so disconnect can be called again.
            error = e;
        } finally {
            connection = null;
        }
        logMessage(1, "The connection is disconnected.", new Object[0]);
        if (error != null) {
            throw error;
        }
    }

    @Override
    public void testConnection() throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.testConnection();
            return;
        }
        Throwable error = null;
        try {
            ensureOpen();
            logDebug("Invoking testConnection", 5);
            Method method = null;
            // Drivers without a public no-argument testConnection method are treated as passing
            // once ensureOpen succeeds.
            try {
                method = connection.getClass().getMethod("testConnection");
            } catch (Throwable ignored) {
            }
            if (method != null) {
                method.invoke(connection);
            }
            logDebug("Success testConnection. ", 5);
        } catch (Throwable e) {
            // Reflection wraps the driver's own failure. Its cause is reported so the message
            // names the real error.
            if (e instanceof InvocationTargetException) {
                error = e.getCause();
                // The return does not end the call quietly. The finally block below sees the error
                // and throws ProtocolException.
                return;
            }
            error = e;
            return;
        } finally {
            if (error != null) {
                String message = StringUtils.getMessage(error);
                logMessage(5, "Error testConnection. ERROR:{0}", new Object[]{message});
                throw new ProtocolException("Test Connection: " + message);
            }
        }
    }

    public String getDefaultSchemaName() throws Exception {
        // The catalog/schema pair is read once and cached. Outside debug mode both entries are
        // null.
        if (catalogAndSchemaNames == null) {
            catalogAndSchemaNames = readCatalogAndSchema();
        }
        return catalogAndSchemaNames[1];
    }

    protected String[] readCatalogAndSchema() throws Exception {
        if (getSettings().debug) {
            return readCatalogAndSchemaFromDb();
        }
        return new String[]{null, null};
    }

    protected String[] readCatalogAndSchemaFromDb() throws Exception {
        Connection current = getConnection();
        String catalogProperty = "catalog";
        String schemaProperty = "schema";
        // The first query only learns which property names hold the catalog and schema. The second
        // query reads their values.
        String optionsQuery = "select * from sys_options";
        Statement statement = null;
        ResultSet set = null;
        try {
            statement = current.createStatement();
            set = statement.executeQuery(optionsQuery);
            while (set.next()) {
                if (StringUtils.equalsIgnoreCase(set.getString("Name"), "CatalogProperty")) {
                    catalogProperty = StringUtils.ifEmpty(set.getString("Value"), catalogProperty);
                }
                if (StringUtils.equalsIgnoreCase(set.getString("Name"), "SchemaProperty")) {
                    schemaProperty = StringUtils.ifEmpty(set.getString("Value"), schemaProperty);
                }
            }
        } catch (Exception e) {
            logLazy(3, () -> "Failed to get the sys_options info, error message: " + StringUtils.getMessage(e));
            throw e;
        } finally {
            try {
                if (set != null) {
                    set.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                logLazy(3, () -> "Failed to close the result set after getting the sys_options info, error message: "
                        + StringUtils.getMessage(e));
            }
        }
        String propertiesQuery = "select * from sys_connection_properties";
        try {
            statement = current.createStatement();
            set = statement.executeQuery(propertiesQuery);
            String catalog = null;
            String schema = null;
            while (set.next()) {
                if (StringUtils.equalsIgnoreCase(set.getString("Name"), catalogProperty)) {
                    catalog = StringUtils.ifEmpty(set.getString("Value"), null);
                } else if (StringUtils.equalsIgnoreCase(set.getString("Name"), schemaProperty)) {
                    schema = StringUtils.ifEmpty(set.getString("Value"), null);
                }
            }
            return new String[]{catalog, schema};
        } catch (Exception e) {
            logLazy(3, () -> "Failed to get the sys_connection_properties info, error message: " + StringUtils.getMessage(e));
            throw e;
        } finally {
            try {
                if (set != null) {
                    set.close();
                }
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
                logLazy(3, () -> "Failed to close the result set after getting the sys_connection_properties info, error message: "
                        + StringUtils.getMessage(e));
            }
        }
    }

    @Override
    public Catalog[] getCatalogs2() throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getCatalogs2();
        }
        return null;
    }

    @Override
    public Schema[] getSchemas2(String catalog) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getSchemas2(catalog);
        }
        return null;
    }

    @Override
    public EntityMetadata[] getTables2(String catalog, String schema, String table, String[] tableTypes) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getTables2(catalog, schema, table, tableTypes);
        }
        ensureOpen();
        logMessage(5, "Invoking getTables({0}, {1})", new Object[]{catalog, schema});
        EntityMetadata[] tables = new EntityMetadata[0];
        EntityMetadata[] views = new EntityMetadata[0];
        // A null type list means tables and views. Unrecognised types contribute nothing.
        if (tableTypes == null) {
            tableTypes = new String[]{"TABLE", "VIEW"};
        }
        for (int i = 0; i < tableTypes.length; i++) {
            if (StringUtils.equalsIgnoreCase("TABLE", tableTypes[i])) {
                tables = readTables(catalog, schema, table, true);
            }
            if (StringUtils.equalsIgnoreCase("VIEW", tableTypes[i])) {
                views = readTables(catalog, schema, table, false);
            }
        }
        EntityMetadata[] all = concatTables(tables, views);
        // The metadata filter may be a pattern, so an exact case-insensitive name match is applied
        // afterwards. Only the first match is returned.
        if (!StringUtils.isNullOrEmpty(table)) {
            for (EntityMetadata entity : all) {
                if (StringUtils.equalsIgnoreCase(entity.getName(), table)) {
                    return new EntityMetadata[]{entity};
                }
            }
            return new EntityMetadata[0];
        }
        return all;
    }

    @Override
    public ColumnSpec[] getColumns3(String catalog, String schema, String table, String column) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getColumns3(catalog, schema, table, column);
        }
        ensureOpen();
        logMessage(2, "Invoking getColumns({0}, {1}, {2})", new Object[]{catalog, schema, table});
        List primaryKeys = getPrimaryKeyNames(catalog, schema, table);
        return readColumns(new ResultSetReader(connection.getMetaData().getColumns(catalog, schema, table, null)), primaryKeys,
                catalog, schema, table);
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys2(String catalog, String schema, String table) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getPrimaryKeys2(catalog, schema, table);
        }
        ensureOpen();
        return readPrimaryKeys(new ResultSetReader(connection.getMetaData().getPrimaryKeys(catalog, schema, table)), catalog, schema);
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getForeignKeys(catalog, schema, table, direction);
        }
        ensureOpen();
        ResultSetReader reader;
        if (direction == 1) {
            reader = new ResultSetReader(connection.getMetaData().getImportedKeys(catalog, schema, table));
        } else {
            reader = new ResultSetReader(connection.getMetaData().getExportedKeys(catalog, schema, table));
        }
        return readForeignKeys(reader, catalog, schema);
    }

    @Override
    public Index[] getIndexes2(String catalog, String schema, String table) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getIndexes2(catalog, schema, table);
        }
        ensureOpen();
        logMessage(5, "Invoking getIndexes({0}, {1}, {2})", new Object[]{catalog, schema, table});
        ResultSetReader reader = new ResultSetReader(connection.getMetaData().getIndexInfo(catalog, schema, table, false, true));
        if (reader == null) {
            logDebug("Success getIndexes. Count: <Empty>.", 5);
            return null;
        }
        return readIndexes(reader, catalog, schema);
    }

    @Override
    public Procedure[] getProcedures2(String catalog, String schema, String procedure) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getProcedures2(catalog, schema, procedure);
        }
        ensureOpen();
        logMessage(5, "Invoking getProcedures({0}, {1}, {2})", new Object[]{catalog, schema, procedure});
        return readProcedures(new ResultSetReader(connection.getMetaData().getProcedures(catalog, schema, null)), catalog, schema,
                procedure);
    }

    @Override
    public Parameter2[] getProcedureParameters2(String catalog, String schema, String procedure) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getProcedureParameters2(catalog, schema, procedure);
        }
        ensureOpen();
        logMessage(5, "Invoking getProcedureParameters({0}, {1}, {2})", new Object[]{catalog, schema, procedure});
        return readProcedureParams(new ResultSetReader(connection.getMetaData().getProcedureColumns(catalog, schema, procedure, null)),
                catalog, schema, procedure);
    }

    @Override
    public Procedure[] getFunctions2(String catalog, String schema, String function) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getFunctions2(catalog, schema, function);
        }
        ensureOpen();
        logMessage(5, "Invoking getFunctions({0}, {1}, {2})", new Object[]{catalog, schema, function});
        return readFunctions(new ResultSetReader(connection.getMetaData().getFunctions(catalog, schema, function)), catalog, schema,
                function);
    }

    @Override
    public Parameter2[] getFunctionParameters2(String catalog, String schema, String function) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getFunctionParameters2(catalog, schema, function);
        }
        ensureOpen();
        logMessage(5, "Invoking getFunctionParameters({0}, {1}, {2})", new Object[]{catalog, schema, function});
        return readFunctionParams(new ResultSetReader(connection.getMetaData().getFunctionColumns(catalog, schema, function, null)),
                catalog, schema, function);
    }

    @Override
    public ResultSet2 executeQuery(ResultHandle handle, ParamList params, int flags) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.executeQuery(handle, params, flags);
        }
        QueryRef query = handle.getQuery();
        Expression table = null;
        if (query.getStatement() != null && query.getStatement().getStatement() != null) {
            table = query.getStatement().getStatement().getSchema();
        }
        openConnectionCheck(table);
        String sql;
        // Passthrough, per call or per connection, sends the statement text unchanged and skips
        // SQL rebuilding and call wrapping.
        if (!handle.getOptions().getQueryPassThrough() && !StringUtils.parseBoolean(dataConnection.get("QueryPassthrough"), false)) {
            sql = buildQueryText(query);
            // For a CALL (stored procedure) parameters may be rebuilt from metadata before the
            // call text is generated, so the '?' count matches the procedure.
            if (query.getType() == AbstractStatement.CALL) {
                if (StringUtils.parseBoolean(getConnectionProperty("validatestoredprocedureparameters"), true)) {
                    params = buildParams(sql, params);
                }
                sql = buildCallText(sql, params);
            }
        } else {
            if (StringUtils.isNullOrEmpty(query.getStatement().getText())) {
                throw ErrorFactory.create(getProviderName(), "The query string is empty.", new Object[0]);
            }
            sql = query.getStatement().getText();
            logMessage(5, "Invoking PassThrough query. SQL: {0}", new Object[]{sql});
        }
        // sys_datatypes and identity queries are answered locally before any statement is created.
        if (query.getStatement() != null && query.getStatement().getSelect() != null) {
            AbstractLoadStatement select = query.getStatement().getSelect();
            if (isSysDataTypesTable(select.getTableName())) {
                return executeMetadataQuery(query.getStatement(), params, flags);
            }
            if (StatementHandler.isLastInsertIdQuery(select.getColumns())) {
                return getIdentityRow(lastResultTable);
            }
        }
        String sqlText = sql;
        Statement statement;
        // Stored procedures and call-syntax statements use a CallableStatement unless verbose is
        // set. Plain statements use a PreparedStatement only when there are parameters.
        if (query.getType() != AbstractStatement.CALL && (!query.getStatement().isCallSyntax() || getSettings().verbose)) {
            if (params != null && params.size() > 0) {
                statement = connection.prepareStatement(sql);
            } else {
                statement = connection.createStatement();
            }
        } else {
            statement = connection.prepareCall(sql);
        }
        if (handle instanceof CancellableStatement) {
            ((CancellableStatement) handle).setStatement(statement);
        }
        if (handle.getTimeout() > 0) {
            applyQueryTimeout(statement, handle.getTimeout());
        } else {
            applyQueryTimeout(statement, commandTimeout);
        }
        // JDBC parameter indexes are 1-based, hence i + 1.
        if (params != null && params.size() > 0) {
            if (query.getType() != AbstractStatement.CALL && (!query.getStatement().isCallSyntax() || getSettings().verbose)) {
                for (int i = 0; i < params.size(); i++) {
                    addQueryParam((PreparedStatement) statement, params.get(i), i + 1);
                }
            } else {
                // Procedure metadata is looked up so unnamed parameters can take their declared
                // names. The array may hold nulls when validation is off.
                Parameter2[] parameterInfos = getProcParams(query, params);
                for (int i = 0; i < params.size(); i++) {
                    Param param = params.get(i);
                    addSpParam((PreparedStatement) statement, param, parameterInfos[i], i + 1);
                }
            }
        }
        if (query.getType() != AbstractStatement.CALL && (!query.getStatement().isCallSyntax() || getSettings().verbose)) {
            QueryType queryType = query.getStatement().getQueryType();
            // Modifying and DDL statements return only an update count, and the statement is
            // closed here in all cases.
            if (queryType == QueryType.INSERT || queryType == QueryType.UPDATE || queryType == QueryType.UPSERT
                    || queryType == QueryType.DELETE || queryType == QueryType.CREATE || queryType == QueryType.ALTERTABLE
                    || queryType == QueryType.DROP || queryType == QueryType.REPLICATE || queryType == QueryType.CACHE
                    || queryType == QueryType.CHECKCACHE) {
                int updateCount;
                try {
                    if (statement instanceof PreparedStatement) {
                        ((PreparedStatement) statement).execute();
                    } else {
                        statement.execute(sql);
                    }
                    updateCount = statement.getUpdateCount();
                } catch (Exception e) {
                    logLazy(1, () -> StringUtils.format("Failed to execute {0}, {1}.", true,
                            new Object[]{sqlText, StringUtils.getMessage(e)}));
                    throw e;
                } finally {
                    if (statement != null) {
                        try {
                            statement.close();
                        } catch (Exception e) {
                            String message = "Failed to close statement {0}, {1}.";
                            logLazy(1, () -> StringUtils.format(message, true, new Object[]{sqlText, StringUtils.getMessage(e)}));
                        }
                    }
                }
                // The target table is remembered only under auto-commit, for a later identity
                // query.
                if (query.getStatement().getStatement() != null && isAutoCommit()) {
                    lastResultTable = handle.getQuery().getStatement().getStatement().getSchema();
                }
                logMessage(5, "Succeed to execute {0}, RowsAffected: {1}.", new Object[]{sql, updateCount + ""});
                return new ResultSetCursor(updateCount, null);
            }
            try {
                if (statement instanceof PreparedStatement) {
                    ((PreparedStatement) statement).execute();
                } else {
                    statement.execute(sql);
                }
                ResultSet resultSet = statement.getResultSet();
                // Without a result set the statement is closed at once and -1 is reported as the
                // count.
                if (resultSet == null) {
                    try {
                        return new ResultSetCursor(-1, null);
                    } finally {
                        if (statement != null) {
                            try {
                                statement.close();
                            } catch (Exception e) {
                                String message = "Failed to close statement {0}, {1}.";
                                logLazy(1, () -> StringUtils.format(message, true, new Object[]{sqlText, StringUtils.getMessage(e)}));
                            }
                            statement = null;
                        }
                    }
                }
                logMessage(5, "Succeed to execute {0}.", new Object[]{sql});
                // On success the statement stays open. QueryResultSet takes ownership and must
                // close it.
                return new QueryResultSet(statement, resultSet, query.getStatement().getStatement(), -1, this);
            } catch (Exception e) {
                logLazy(1, () -> StringUtils.format("Failed to execute {0}, {1}.", true,
                        new Object[]{sqlText, StringUtils.getMessage(e)}));
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (Exception closeError) {
                        String message = "Failed to close statement {0}, {1}.";
                        logLazy(1, () -> StringUtils.format(message, true, new Object[]{sqlText, StringUtils.getMessage(closeError)}));
                    }
                }
                throw e;
            }
        }
        // Procedure calls hand the open CallableStatement and parameters to the result so outputs
        // can be read afterwards.
        return new CallableStatementResult((CallableStatement) statement, params, this);
    }

    @Override
    public ResultHandle createCommand(QueryRef query) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.createCommand(query);
        }
        return new CancellableStatement(dataConnection, query);
    }

    @Override
    public StatementResult prepareResult(ResultHandle handle) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.prepareResult(handle);
        }
        return null;
    }

    public void ensureTable(Expression table, Context2 context) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.ensureTable(table, context);
            return;
        }
    }

    public void dropTableStructure(Expression table, Context2 context) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.dropTableStructure(table, context);
            return;
        }
    }

    public Connection3 getMetaDataAccess() throws Exception {
        return null;
    }

    @Override
    public IntArrayBuilder create(ResultSet2 source, TableName table, Context2 context) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.create(source, table, context);
        }
        if (bulkLoader == null) {
            bulkLoader = createBulkLoader();
        }
        // The context is copied so the bulkEnabled and incrementalMode changes made here never
        // reach the caller's context.
        Context2 transferContext = context.copy();
        QueryOptions settings = getSettings();
        // Bulk is enabled when the host list is null or contains the keyword for the current
        // operation: bulkdelete for deletes, bulkinsert otherwise.
        if (transferContext.hasOperation(4)) {
            transferContext.bulkEnabled = settings.hosts == null || StringUtils.indexOfIgnoreCase(settings.hosts, "bulkdelete") > -1;
        } else {
            transferContext.bulkEnabled = settings.hosts == null || StringUtils.indexOfIgnoreCase(settings.hosts, "bulkinsert") > -1;
        }
        boolean tempTableInsert = false;
        ((NumberFormatter2) bulkLoader).setTransferMode(context.transferMode);
        int transferMode = ((NumberFormatter2) bulkLoader).getTransferMode();
        // Outside incremental mode, temp-table insert (mode 4) is tried first. If it is not
        // permitted, incremental mode is forced and a warning is logged instead of failing.
        if (!transferContext.incrementalMode) {
            Exception error = validateTransferMode(4, transferContext);
            if (error == null) {
                ((NumberFormatter2) bulkLoader).setTransferMode(4);
                tempTableInsert = true;
            } else {
                transferContext.incrementalMode = true;
                logLazyWithKind(2, LogCategory.TRANSFER.forConnection(getUserConnectionId()),
                        () -> StringUtils.format("Forced to apply the 'INCREMENTAL MODE' option. {0}", true,
                                new Object[]{StringUtils.getMessage(error)}));
            }
        } else {
            ((NumberFormatter2) bulkLoader).setTransferMode(0);
        }
        // The caller's original transfer mode is validated only when temp-table insert was not
        // chosen. That mode was captured before the loader's mode was overwritten.
        if (!tempTableInsert) {
            Exception error = validateTransferMode(transferMode, transferContext);
            if (error != null) {
                throw error;
            }
        }
        return bulkLoader.create(source, table, transferContext);
    }

    @Override
    public boolean isAutoCommit() throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.isAutoCommit();
        }
        // The driver's auto-commit flag is read once and then cached. setAutoCommit keeps the
        // cache in step.
        if (!autoCommitLoaded) {
            autoCommit = connection.getAutoCommit();
            autoCommitLoaded = true;
        }
        return autoCommit;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.setAutoCommit(autoCommit);
            return;
        }
        ensureOpen();
        try {
            connection.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            // Only this SQL state is tolerated. The cached flag is still updated as if the change
            // succeeded.
            if (!"S1011".equals(e.getSQLState())) {
                throw e;
            }
        }
        this.autoCommit = autoCommit;
    }

    @Override
    public void beginTransaction() throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.beginTransaction();
            return;
        }
        ensureOpen();
        logDebug("Invoking beginTransaction. SQL: ", 5);
    }

    @Override
    public void commitTransaction() throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.commitTransaction();
            return;
        }
        ensureOpen();
        logDebug("Invoking commitTransaction. ", 5);
        connection.commit();
    }

    @Override
    public void rollbackTransaction() throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.rollbackTransaction();
            return;
        }
        ensureOpen();
        logDebug("Invoking rollbackTransaction. ", 5);
        connection.rollback();
    }

    @Override
    public void setTransactionIsolation(int level) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.setTransactionIsolation(level);
            return;
        }
        ensureOpen();
        // The requested level is recorded before validation, even when it maps to 0.
        isolationLevel = level;
        // Bit-flag levels map to JDBC READ_UNCOMMITTED (1), READ_COMMITTED (2), REPEATABLE_READ
        // (4) and SERIALIZABLE (8). Unknown values pass 0 (TRANSACTION_NONE) to the driver.
        int jdbcLevel = 0;
        switch (level) {
            case 256:
                jdbcLevel = 1;
                break;
            case 4096:
                jdbcLevel = 2;
                break;
            case 65536:
                jdbcLevel = 4;
                break;
            case 1048576:
                jdbcLevel = 8;
                break;
            default:
                break;
        }
        connection.setTransactionIsolation(jdbcLevel);
    }

    @Override
    public void releaseResources() throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.releaseResources();
            return;
        }
    }

    @Override
    public void releaseCommand(ResultHandle handle) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.releaseCommand(handle);
            return;
        }
        if (handle instanceof CancellableStatement) {
            ((CancellableStatement) handle).cancel();
        }
    }

    @Override
    public QueryOptions getSettings() {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getSettings();
        }
        if (capabilities == null) {
            capabilities = new QueryOptions();
            // Default host list. supportsDdl, supportsDml and bulk checks search it by keyword, so
            // removing an entry disables that operation.
            capabilities.hosts = new String[]{"CREATE", "ALTER", "DROP", "INSERT", "UPDATE", "DELETE", "MERGE", "BULKINSERT",
                    "BULKUPDATE", "BULKDELETE", "ORDERBY", "LIMIT"};
        }
        return capabilities;
    }

    @Override
    public Connection3 getChildConnection() throws Exception {
        return null;
    }

    @Override
    public Hashtable getParameters() {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getParameters();
        }
        if (connectionProperties == null) {
            return new Hashtable<>();
        }
        return connectionProperties;
    }

    public DbVersion getServerVersion() throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getServerVersion();
        }
        if (connection == null) {
            throw new ConnectorException("RealDBException", "The connection is not open.");
        }
        if (serverVersion == null) {
            serverVersion = new DbVersion(connection.getMetaData().getDatabaseMajorVersion(),
                    connection.getMetaData().getDatabaseMinorVersion());
        }
        return serverVersion;
    }

    public String getUserConnectionId() {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getUserConnectionId();
        }
        String id = getConnectionProperty("userconnectionid");
        return id == null ? "" : id;
    }

    public int getVerbosity() {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getVerbosity();
        }
        return verbosity;
    }

    @Override
    public void setVerbosity(int verbosity) {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.setVerbosity(verbosity);
            return;
        }
        this.verbosity = verbosity;
    }

    public void setProviderOverride(String providerOverride) {
        this.providerOverride = providerOverride;
    }

    public BulkStatus getBulkStatus(int first, int second) {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getBulkStatus(first, second);
        }
        return null;
    }

    public void ensureOpen() throws Exception {
        openConnectionCheck((Expression) null);
    }

    /**
     * With a parent set, every check and the connection itself belong to the parent.
     */
    public void openConnectionCheck(Expression table) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.openConnectionCheck(table);
            return;
        }
        if (dataConnection == null) {
            throw ErrorFactory.create(getProviderName(), "The '{0}' connection is not opened", new Object[]{getProviderName()});
        }
        if (connection == null) {
            // A missing connection is opened lazily here, without logging driver information.
            openConnection(false);
        } else {
            // system tables can be served without an open connection
            if (table != null && (StringUtils.equalsIgnoreCase(table.getName(), "sys_connection_props")
                    || StringUtils.equalsIgnoreCase(table.getName(), "sys_connection_hierarchy")
                    || StringUtils.equalsIgnoreCase(table.getName(), "sys_connection_properties")
                    || StringUtils.equalsIgnoreCase(table.getName(), "sys_sqlinfo")
                    || StringUtils.equalsIgnoreCase(table.getName(), "sys_information")
                    || StringUtils.equalsIgnoreCase(table.getName(), "sys_options"))) {
                return;
            }
            // A connection that exists but was closed elsewhere is not reopened. The call fails
            // instead.
            if (connection.isClosed()) {
                throw ErrorFactory.create(getProviderName(), "The '{0}' connection is not opened",
                        new Object[]{getProviderName() + "(internal)"});
            }
        }
    }

    @Override
    public void addBatch(ResultHandle handle, ExprParser statement) throws Exception {
        getBatchManager().addBatch(handle, statement);
    }

    @Override
    public void addBatchWithParams(ResultHandle handle, ExprParser statement, ParamList params) throws Exception {
        getBatchManager().addBatchWithParams(handle, statement, params);
    }

    @Override
    public void clearBatch() throws Exception {
        getBatchManager().clearBatch();
    }

    @Override
    public int[] executeBatch() throws Exception {
        return getBatchManager().executeBatch();
    }

    @Override
    public int getBatchUpdateCount(int index) {
        return getBatchManager().getBatchUpdateCount(index);
    }

    @Override
    public Exception getBatchError(int index) {
        return getBatchManager().getBatchError(index);
    }

    @Override
    public int getBatchSize() {
        return getBatchManager().getBatchSize();
    }

    public Connection getConnection() {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getConnection();
        }
        return connection;
    }

    public JdbcDriverFactory getDriver() {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getDriver();
        }
        return driverAdapter;
    }

    public boolean supportsDdl(int operations) {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.supportsDdl(operations);
        }
        QueryOptions settings = getSettings();
        if (settings.hosts == null) {
            return true;
        }
        boolean supported = true;
        // Each pass clears one recognised bit and looks up the matching keyword in the host list.
        // Bits 1, 2 and 4 mean CREATE, ALTER and DROP. Any other set bit makes the answer false,
        // and the loop stops at the first unsupported operation.
        while (supported && operations > 0) {
            if ((operations & 1) > 0) {
                supported = StringUtils.indexOfIgnoreCase(settings.hosts, "CREATE") > -1;
                operations &= ~1;
                continue;
            }
            if ((operations & 2) > 0) {
                supported = StringUtils.indexOfIgnoreCase(settings.hosts, "ALTER") > -1;
                operations &= ~2;
                continue;
            }
            if ((operations & 4) > 0) {
                supported = StringUtils.indexOfIgnoreCase(settings.hosts, "DROP") > -1;
                operations &= ~4;
                continue;
            }
            supported = false;
        }
        return supported;
    }

    public boolean supportsDml(int operations) {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.supportsDml(operations);
        }
        QueryOptions settings = getSettings();
        if (settings.hosts == null) {
            return true;
        }
        boolean supported = true;
        // Bits 1, 2, 4, 8 and 0x10 mean INSERT, UPDATE, DELETE, BULKUPSERT and MERGE. An unknown
        // bit makes the result false.
        while (supported && operations > 0) {
            if ((operations & 1) > 0) {
                supported = StringUtils.indexOfIgnoreCase(settings.hosts, "INSERT") > -1;
                operations &= ~1;
                continue;
            }
            if ((operations & 2) > 0) {
                supported = StringUtils.indexOfIgnoreCase(settings.hosts, "UPDATE") > -1;
                operations &= ~2;
                continue;
            }
            if ((operations & 4) > 0) {
                supported = StringUtils.indexOfIgnoreCase(settings.hosts, "DELETE") > -1;
                operations &= ~4;
                continue;
            }
            if ((operations & 8) > 0) {
                supported = StringUtils.indexOfIgnoreCase(settings.hosts, "BULKUPSERT") > -1;
                operations &= ~8;
                continue;
            }
            if ((operations & 0x10) > 0) {
                supported = StringUtils.indexOfIgnoreCase(settings.hosts, "MERGE") > -1;
                operations &= ~0x10;
                continue;
            }
            supported = false;
        }
        return supported;
    }

    public Expression shortenTableName(Expression table, boolean keepAlias) {
        String name = table.getName();
        // A limit of zero or less disables shortening. The alias, join and hints are carried over
        // to the renamed table.
        if (maxIdentifierLength > 0 && name.length() > maxIdentifierLength) {
            String shortName = truncateName(name, maxIdentifierLength);
            return Expression.builderFrom(table).setName(shortName).build();
        }
        return table;
    }

    public void mergeTable(Expression target, Expression source, Context2 context) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.mergeTable(target, source, context);
            return;
        }
        throw new UnsupportedFeatureException(
                ErrorMessage.format("The merge operation is not supported in {0} data base.", new Object[]{getProviderName()}));
    }

    public void mergeTableWithColumns(Expression target, Expression source, ColumnSpec[] targetColumns, ColumnSpec[] sourceColumns,
            Context2 context) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.mergeTableWithColumns(target, source, targetColumns, sourceColumns, context);
            return;
        }
        throw new UnsupportedFeatureException(
                ErrorMessage.format("The merge operation is not supported in {0} data base.", new Object[]{getProviderName()}));
    }

    public void dropTable(Expression table, boolean ifExists) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.dropTable(table, ifExists);
            return;
        }
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + getQualifiedName(table);
        QueryRef query = new QueryRef(ExprParser.parse(sql), AbstractStatement.QUERY);
        try {
            executeRequest(query, null, 0);
        } catch (Exception e) {
            throw new Exception("Failed to drop table '" + getQualifiedName(table) + "', error: " + StringUtils.getMessage(e), e);
        }
    }

    public String getTempKeyword(boolean global) throws Exception {
        return "TEMPORARY";
    }

    public Expression createTempTable(Expression table, Expression source, boolean copyData, Context2 context) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.createTempTable(table, source, copyData, context);
        }
        throw new UnsupportedFeatureException(ErrorMessage.format("The create temp table operation is not supported in {0} data base.",
                new Object[]{getProviderName()}));
    }

    public PreparedStatement prepareUpsert(Expression table, ColumnSpec[] columns, Integer[] mapping) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.prepareUpsert(table, columns, mapping);
        }
        throw new UnsupportedFeatureException(ErrorMessage.format("'{0}' operation is not supported in '{1}' database.",
                new Object[]{"Prepare Upsert Statement", getProviderName()}));
    }

    public void setUpsertParams(PreparedStatement statement, Object[] values) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.setUpsertParams(statement, values);
            return;
        }
        throw new UnsupportedFeatureException(ErrorMessage.format("'{0}' operation is not supported in '{1}' database.",
                new Object[]{"Set Upsert Statement Parameters", getProviderName()}));
    }

    /**
     * The bulk copy of the database for the given bulk copy type and options; null when the
     * database has none, so the batch writers send rows as prepared statement batches.
     */
    public BulkCopyWriter createBulkCopy(String type, String options) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.createBulkCopy(type, options);
        }
        return null;
    }

    public String buildSqlText(AbstractDatabaseCatalog node) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.buildSqlText(node);
        }
        ExprParser statement = new ExprParser(node);
        if (dataTypeHandler != null) {
            dataTypeHandler.processStatement(statement);
        }
        Database database = Database.createDefault();
        // The dialect is copied so forcing quote-all and qualify-all here does not change the
        // shared case rules.
        SqlDialect dialect = identifierCaseRules.copy();
        dialect.setQuoteAll(true);
        dialect.setQualifyAll(true);
        database.setDialect(dialect);
        database.runCommand(statement.getStatement());
        String sql = database.describeSql();
        return driverAdapter.renderStatement(ExprParser.parse(sql));
    }

    public void logDebug(String message, int level) {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.logDebug(message, level);
            return;
        }
        logWithLevel(level, LogCategory.REALDB.forConnection(getUserConnectionId()), "[RealDB:" + getProviderName() + "]" + message,
                new Object[0]);
    }

    public void logMessage(int level, String message, Object... args) {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.logMessage(level, message, args);
            return;
        }
        logWithLevel(level, LogCategory.REALDB.forConnection(getUserConnectionId()), "[RealDB:" + getProviderName() + "]" + message,
                args);
    }

    public void logWithLevel(int level, LogCategory source, String message, Object... args) {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.logWithLevel(level, source, message, args);
            return;
        }
        if (dataConnection != null && dataConnection.getLogger() != null) {
            dataConnection.getLogger().log(level, source, message, args);
        }
    }

    private boolean isLogEnabled(int level) {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.isLogEnabled(level);
        }
        Logger4 logger = dataConnection == null ? null : dataConnection.getLogger();
        return logger != null && logger.isEnabled(level, LogCategory.REALDB);
    }

    private void logLazy(int level, MessageSupplier supplier) {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.logLazy(level, supplier);
            return;
        }
        Logger4 logger = dataConnection == null ? null : dataConnection.getLogger();
        if (logger == null) {
            return;
        }
        logger.logLazy(level, LogCategory.REALDB.forConnection(getUserConnectionId()),
                () -> "[RealDB:" + getProviderName() + "]" + supplier.get());
    }

    private void logLazyWithKind(int level, LogCategory source, MessageSupplier supplier) {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.logLazyWithKind(level, source, supplier);
            return;
        }
        Logger4 logger = dataConnection == null ? null : dataConnection.getLogger();
        if (logger != null) {
            logger.logLazy(level, source, supplier);
        }
    }

    public void lockTables(List<Expression> tables, int mode) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.lockTables(tables, mode);
            return;
        }
        throw new UnsupportedFeatureException("Locking tables is not supported.");
    }

    public void unlockTables() throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            parent.unlockTables();
            return;
        }
        throw new UnsupportedFeatureException("Unlocking tables is not supported.");
    }

    List<String> getPrimaryKeyNames(String catalog, String schema, String table) throws Exception {
        logMessage(5, "Invoking GetPrimaryKeysInternal({0}, {1}, {2})", new Object[]{catalog, schema, table});
        ArrayList names = new ArrayList<>();
        // An empty table name returns no keys without touching the connection.
        if (StringUtils.isNullOrEmpty(table)) {
            return names;
        }
        ensureOpen();
        return readPrimaryKeyNames(new ResultSetReader(connection.getMetaData().getPrimaryKeys(catalog, schema, table)), catalog,
                schema, table);
    }

    public ResultSetReader executeSimpleQuery(String sql, ParamList params) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.executeSimpleQuery(sql, params);
        }
        ExprParser parsed = ExprParser.parse(sql);
        Expression table = null;
        if (parsed.getStatement() != null) {
            table = parsed.getStatement().getSchema();
        }
        openConnectionCheck(table);
        PreparedStatement statement = connection.prepareStatement(sql);
        applyQueryTimeout(statement, commandTimeout);
        if (params != null && params.size() > 0) {
            for (int i = 0; i < params.size(); i++) {
                addQueryParam(statement, params.get(i), i + 1);
            }
        }
        logMessage(5, "Invoking executeSimpleQuery. SQL: {0}", new Object[]{sql});
        ResultSet set = statement.executeQuery();
        return new ResultSetReader(statement, set);
    }

    protected EntityMetadata[] readTables(String catalog, String schema, String table, boolean isTable) throws Exception {
        return readTableList(new ResultSetReader(connection.getMetaData().getTables(catalog, schema, table,
                new String[]{isTable ? "TABLE" : "VIEW"})), catalog, schema, isTable);
    }

    protected EntityMetadata[] concatTables(EntityMetadata[] first, EntityMetadata[] second) {
        EntityMetadata[] all = new EntityMetadata[first.length + second.length];
        for (int i = 0; i < first.length; i++) {
            all[i] = first[i];
        }
        for (int i = 0; i < second.length; i++) {
            all[first.length + i] = second[i];
        }
        return all;
    }

    /**
     * index is 0-based. LONGVARBINARY comes back as a stream, character LOBs as Clob or NClob, and
     * TIME as text parsed after normalisation.
     */
    protected Object readColumnValue(ResultSet set, int index, int type) throws Exception {
        Object value;
        if (type == Types.LONGVARBINARY) {
            value = set.getBinaryStream(index + 1);
        } else if (type == Types.LONGVARCHAR) {
            value = set.getClob(index + 1);
        } else if (type == Types.CLOB) {
            value = set.getClob(index + 1);
        } else if (type != Types.LONGNVARCHAR && type != Types.NCLOB) {
            if (type == Types.DATE) {
                value = set.getDate(index + 1);
            } else if (type == Types.TIME) {
                String text = Bulk.normalizeTime(set.getString(index + 1));
                value = text == null ? null : NumberFormatter.parse(text);
            } else if (type == Types.TIMESTAMP) {
                value = set.getTimestamp(index + 1);
            } else if (type == Types.VARCHAR) {
                value = set.getString(index + 1);
            } else {
                value = set.getObject(index + 1);
            }
        } else {
            value = set.getNClob(index + 1);
        }
        return value;
    }

    public SqlDialect getIdentifierCaseRules() throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getIdentifierCaseRules();
        }
        SqlDialect dialect = driverAdapter.getDriverInfo();
        boolean lower = StringUtils.parseBoolean(getConnectionProperty("storeslowercaseidentifiers"), false);
        dialect.setIdentifierCase(StringUtils.parseBoolean(getConnectionProperty("storesuppercaseidentifiers"), false) ? 'U' : lower ? 'L' : 0);
        return dialect;
    }

    public String truncateText(String text, int maxLength, boolean[] truncated) {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.truncateText(text, maxLength, truncated);
        }
        // truncated[0] is set only when text is cut. The caller must pass an array of at least one
        // element.
        if (text.length() > maxLength) {
            truncated[0] = true;
            return text.substring(0, maxLength);
        }
        return text;
    }

    protected List<ColumnSpec> readResultColumns(ResultSet set, AbstractDatabaseCatalog node) throws Exception {
        List columns = new ArrayList<>();
        ResultSetMetaData metaData = set.getMetaData();
        int columnCount = set.getMetaData().getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            int column = i + 1;
            String catalogName = null;
            // Some drivers throw on catalog lookup. The catalog then stays null.
            try {
                catalogName = metaData.getCatalogName(column);
            } catch (Throwable ignored) {
            }
            String schemaName = metaData.getSchemaName(column);
            String tableName = null;
            String tableAlias = null;
            // Table names come from the parsed statement only when its column count matches the
            // result. Otherwise driver metadata is used, with "" for null.
            if (node != null && node.createItems() != null && node.createItems().size() == columnCount) {
                Expression table = getTableOfColumn(node, i);
                if (table != null) {
                    tableName = table.getName();
                    tableAlias = table.getAlias();
                }
            }
            if (tableName == null) {
                tableName = metaData.getTableName(column) == null ? "" : metaData.getTableName(column);
                tableAlias = tableName;
            }
            String columnLabel = metaData.getColumnLabel(column);
            boolean isKey = false;
            int dataType = mapDataType(metaData.getColumnType(column));
            String columnTypeName = metaData.getColumnTypeName(column);
            // UUID-like type names are forced to the UUID code whatever the driver reports.
            if (StringUtils.equalsIgnoreCase("uniqueidentifier", metaData.getColumnTypeName(column))
                    || StringUtils.equalsIgnoreCase("UUID", metaData.getColumnTypeName(column))) {
                columnTypeName = "UUID";
                dataType = 66647;
            }
            List extendedProperties = new ArrayList<>();
            extendedProperties.add("SystemDataType");
            extendedProperties.add(columnTypeName);
            extendedProperties.add("RealDbExtendDataType");
            extendedProperties.add(adjustValue(columnTypeName, dataType) + "");
            columns.add(new ColumnSpec(column - 1, catalogName, schemaName, tableName, tableAlias, columnLabel, columnLabel,
                    dataType, 0, metaData.getColumnDisplaySize(column), metaData.getPrecision(column), metaData.getScale(column),
                    false, false, false, metaData.isNullable(column) != 0, metaData.isReadOnly(column), isKey,
                    metaData.isAutoIncrement(column), null, null, extendedProperties));
        }
        return columns;
    }

    protected String buildQueryText(QueryRef query) throws Exception {
        StringBuilder builder = new StringBuilder();
        ExprParser statement = query.getStatement();
        ExprParser[] statements;
        // A parsed statement is rendered as one piece. Raw text is split and the rendered parts
        // are joined with ';'.
        if (statement.getStatement() != null) {
            statements = new ExprParser[]{statement};
        } else {
            statements = ExprParser.split(statement.getText());
        }
        logMessage(5, "Invoking resolveSQLText. SQL: {0}", new Object[]{statement.getText()});
        for (int i = 0; i < statements.length; i++) {
            String text;
            if (query.getType() == AbstractStatement.CALL) {
                String procedureText = statements[i].getText();
                Expression procedure = TokenParser.parseTableName(new ConnectionWrapper3(procedureText));
                text = getQualifiedName(Expression.builder(procedure.getCatalog(), procedure.getSchema(), procedure.getName()).build());
            } else if (statements[i].getParseError() == null && statements[i].getQueryType() != QueryType.UNPARSED) {
                if (statements[i].getStatement() != null) {
                    text = buildSqlText(statements[i].getStatement());
                    // Call statements rebuilt from the tree are re-wrapped in braces, matching the
                    // CallableStatement choice in executeQuery.
                    if (statements[i].isCallSyntax() && !getSettings().verbose) {
                        text = "{" + text + "}";
                    }
                } else {
                    text = statements[i].getText();
                }
            } else {
                text = statements[i].getText();
            }
            if (i != 0) {
                builder.append(";");
            }
            builder.append(text);
        }
        String sql = builder.toString();
        logMessage(5, "Success build query string. SQL:{0}", new Object[]{sql});
        return sql;
    }

    public String normalizeCase(String name) {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.normalizeCase(name);
        }
        if (!StringUtils.isNullOrEmpty(name)) {
            // Upper case wins when the rules report both. Names are trimmed only when a case
            // change applies.
            if (identifierCaseRules.usesUpperCase()) {
                name = name.trim().toUpperCase();
            } else if (identifierCaseRules.usesLowerCase()) {
                name = name.trim().toLowerCase();
            }
        }
        return name;
    }

    protected String getConnectionProperty(String name) {
        if (dataConnection != null) {
            return dataConnection.get(name);
        }
        return null;
    }

    protected CatalogInfo[] readCatalogs(ResultSetReader reader) throws Exception {
        List catalogs = new ArrayList<>();
        if (reader != null) {
            boolean logEnabled = isLogEnabled(5);
            try {
                while (reader.next()) {
                    String catalog = readCatalogName(reader);
                    // Catalog names are deduplicated case-sensitively, and empty names are
                    // skipped.
                    if (!StringUtils.isNullOrEmpty(catalog) && !catalogs.contains(catalog)) {
                        if (logEnabled) {
                            logMessage(5, "CatalogInfo Catalog:{0}", new Object[]{catalog});
                        }
                        catalogs.add(catalog);
                    }
                }
            } finally {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        logMessage(5, "Success getCatalogs. CatalogCount:{0}", new Object[]{catalogs.size() + ""});
        return CatalogInfo.fromNames((String[]) catalogs.toArray(new String[catalogs.size()]));
    }

    protected Schema[] readSchemas(ResultSetReader reader, String catalog) throws Exception {
        List schemas = new ArrayList<>();
        if (reader != null) {
            boolean logEnabled = isLogEnabled(5);
            try {
                while (reader.next()) {
                    Schema schema = readSchemaInfo(reader, catalog);
                    if (schema != null) {
                        boolean duplicate = false;
                        // Schemas are deduplicated on catalog and name, ignoring case.
                        for (int i = 0; i < schemas.size(); i++) {
                            Schema existing = (Schema) schemas.get(i);
                            if (StringUtils.equalsIgnoreCase(schema.getCatalog(), existing.getCatalog())
                                    && StringUtils.equalsIgnoreCase(schema.getName(), existing.getName())) {
                                if (logEnabled) {
                                    logMessage(5, "SchemaInfo Catalog:{0}, Schema:{1}", new Object[]{schema.getCatalog(), schema.getName()});
                                }
                                duplicate = true;
                            }
                        }
                        if (!duplicate) {
                            schemas.add(schema);
                        }
                    }
                }
            } finally {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        logMessage(5, "Success getSchemas. SchemaCount:{0}", new Object[]{schemas.size() + ""});
        return (Schema[]) schemas.toArray(new Schema[schemas.size()]);
    }

    protected EntityMetadata[] readTableList(ResultSetReader reader, String catalog, String schema, boolean isTable) throws Exception {
        logMessage(5, "Invoking getTables({0}, {1}, {2})", new Object[]{catalog, schema, isTable + ""});
        List tables = new ArrayList<>();
        if (reader != null) {
            boolean logEnabled = isLogEnabled(5);
            try {
                while (reader.next()) {
                    EntityMetadata table = readTableInfo(reader, readCatalogName(reader), readSchemaName(reader), isTable);
                    if (table != null) {
                        if (logEnabled) {
                            logMessage(5, "TableInfo Catalog:{0}, Schema:{1}, Name:{2}",
                                    new Object[]{table.getCatalog(), table.getSchema(), table.getName()});
                        }
                        tables.add(table);
                    }
                }
            } finally {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        logMessage(5, "Success getTables. tableCount:{0}", new Object[]{tables.size() + ""});
        return (EntityMetadata[]) tables.toArray(new EntityMetadata[tables.size()]);
    }

    protected ColumnSpec[] readColumns(ResultSetReader reader, List<String> primaryKeys, String catalog, String schema, String table) throws Exception {
        List columns = new ArrayList<>();
        if (reader != null) {
            boolean logEnabled = isLogEnabled(2);
            try {
                while (reader.next()) {
                    ColumnSpec column = readColumnInfo(reader, primaryKeys, readCatalogName(reader), readSchemaName(reader), table);
                    if (column != null) {
                        if (logEnabled) {
                            logMessage(2, "ColumnInfo Catalog:{0}, Schema:{1}, Name:{2}, TypeName:{3}, TypeCode:{4}, Size:{5}, Precision:{6}, Scale:{7}, IsKey:{8}",
                                    column.getCatalog(), column.getSchema(), column.getName(), column.getTypeName(),
                                    column.getDataType() + "", column.getSize() + "", column.getPrecision() + "",
                                    column.getScale() + "", column.isKey() + "");
                        }
                        columns.add(column);
                    }
                }
            } finally {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        logMessage(5, "Success getColumns. columnCount:{0}", new Object[]{columns.size() + ""});
        return (ColumnSpec[]) columns.toArray(new ColumnSpec[columns.size()]);
    }

    protected Procedure[] readProcedures(ResultSetReader reader, String catalog, String schema, String procedure) throws Exception {
        return readProcedures(reader, catalog, schema, procedure, null);
    }

    protected Procedure[] readProcedures(ResultSetReader reader, String catalog, String schema, String procedure, String type) throws Exception {
        List procedures = new ArrayList<>();
        if (reader != null) {
            boolean logEnabled = isLogEnabled(5);
            try {
                while (reader.next()) {
                    Procedure info = readProcedureInfo(reader, readProcedureCatalog(reader), schema);
                    // Rows are dropped when the type filter or the exact procedure name does not
                    // match. The driver query itself is not filtered by name.
                    if (type != null && !StringUtils.equalsIgnoreCase(info.getType(), type)
                            || (info == null || !StringUtils.isNullOrEmpty(procedure) && !StringUtils.equalsIgnoreCase(info.getName(), procedure))) {
                        continue;
                    }
                    if (logEnabled) {
                        logMessage(5, "SpInfo Catalog:{0}, Schema:{1}, Name:{2}",
                                new Object[]{info.getCatalog(), info.getSchema(), info.getName()});
                    }
                    procedures.add(info);
                }
            } finally {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        logMessage(5, "Success getProcedures. Count:{0}", new Object[]{procedures.size() + ""});
        return (Procedure[]) procedures.toArray(new Procedure[procedures.size()]);
    }

    protected Parameter2[] readProcedureParams(ResultSetReader reader, String catalog, String schema, String procedure) throws Exception {
        List parameters = new ArrayList<>();
        if (reader != null) {
            boolean logEnabled = isLogEnabled(5);
            try {
                while (reader.next()) {
                    Parameter2 parameter = readProcedureParamInfo(reader, readProcedureCatalog(reader), schema, procedure);
                    if (parameter != null) {
                        if (logEnabled) {
                            logMessage(5, "SpParameterInfo SpName:{0}, Name:{1}, TypeName:{2}, TypeCode:{3}",
                                    new Object[]{parameter.getProcedureName(), parameter.getName(), parameter.getTypeName(),
                                            parameter.getDataType() + ""});
                        }
                        parameters.add(parameter);
                    }
                }
            } finally {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        logMessage(5, "Success getProcedureParameters. Count:{0}", new Object[]{parameters.size() + ""});
        return (Parameter2[]) parameters.toArray(new Parameter2[parameters.size()]);
    }

    protected PrimaryKeyInfo[] readPrimaryKeys(ResultSetReader reader, String catalog, String schema) throws Exception {
        List keys = new ArrayList<>();
        if (reader != null) {
            boolean logEnabled = isLogEnabled(5);
            try {
                while (reader.next()) {
                    PrimaryKeyInfo key = readPrimaryKeyRow(reader, catalog, schema);
                    if (key != null) {
                        if (logEnabled) {
                            logMessage(5, "PrimaryKeyInfo Catalog:{0}, Schema:{1}, TableName:{2}, ColumnName: {3}, PKName: {4}, KeySeq: {5}. ",
                                    key.getCatalog(), key.getSchema(), key.getTable(), key.getColumn(), key.getName(),
                                    key.getKeySeq() + "");
                        }
                        keys.add(key);
                    }
                }
            } finally {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        logMessage(5, "Success getPrimaryKeysFromResultSet. Count:{0}", new Object[]{keys.size() + ""});
        return (PrimaryKeyInfo[]) keys.toArray(new PrimaryKeyInfo[keys.size()]);
    }

    protected ForeignKeyInfo[] readForeignKeys(ResultSetReader reader, String catalog, String schema) throws Exception {
        List keys = new ArrayList<>();
        if (reader != null) {
            boolean logEnabled = isLogEnabled(5);
            try {
                while (reader.next()) {
                    ForeignKeyInfo key = readForeignKeyRow(reader, catalog, schema);
                    if (key != null) {
                        if (logEnabled) {
                            logMessage(5, "ForeignKeyInfo KeySeq: {0}, PKCatalog: {1}, PKSchema: {2}, PKTable: {3}, PKColumn: {4}, FKCatalog: {5}, FKSchema: {6}, FKTable: {7}, FKColumn: {8}, PKName: {9}, FKName: {10}",
                                    key.getKeySeq() + "", key.getPkCatalog(), key.getPkSchema(), key.getPkTable(),
                                    key.getPkColumn(), key.getFkCatalog(), key.getFkSchema(), key.getPkTable(),
                                    key.getFkColumn(), key.getPkName(), key.getFkName());
                        }
                        keys.add(key);
                    }
                }
            } finally {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        logMessage(5, "Success getPrimaryKeysFromResultSet. Count:{0}", new Object[]{keys.size() + ""});
        return (ForeignKeyInfo[]) keys.toArray(new ForeignKeyInfo[keys.size()]);
    }

    protected Index[] readIndexes(ResultSetReader reader, String catalog, String schema) throws Exception {
        List indexes = new ArrayList<>();
        while (reader.next()) {
            indexes.add(new Index(reader.getString("TABLE_CAT"), reader.getString("TABLE_SCHEM"), reader.getString("TABLE_NAME"),
                    reader.getString("INDEX_NAME"), reader.getString("COLUMN_NAME"), !reader.getBoolean("NON_UNIQUE"), true,
                    reader.getShort("TYPE"), reader.getString("ASC_OR_DESC"), reader.getInt("ORDINAL_POSITION"), null));
        }
        logMessage(5, "Success getIndexes. Count:{0}", new Object[]{indexes.size() + ""});
        return (Index[]) indexes.toArray(new Index[indexes.size()]);
    }

    protected Procedure[] readFunctions(ResultSetReader reader, String catalog, String schema, String function) throws Exception {
        List functions = new ArrayList<>();
        if (reader != null) {
            boolean logEnabled = isLogEnabled(5);
            try {
                while (reader.next()) {
                    Procedure info = readFunctionRow(reader, catalog, schema, function);
                    if (info != null) {
                        if (logEnabled) {
                            logMessage(5, "FunctionInfo Catalog:{0}, Schema:{1}, FunctionName:{2}, SpecificName : {3}, Type: {4}, KeySeq: {5}. ",
                                    info.getCatalog(), info.getSchema(), info.getName(), info.getSpecificName(), info.getType(),
                                    info.getProperty("KeySeq"));
                        }
                        functions.add(info);
                    }
                }
            } finally {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        logMessage(5, "Success getFunctionsFromResultSet. Count:{0}", new Object[]{functions.size() + ""});
        return (Procedure[]) functions.toArray(new Procedure[functions.size()]);
    }

    protected Parameter2[] readFunctionParams(ResultSetReader reader, String catalog, String schema, String function) throws Exception {
        List parameters = new ArrayList<>();
        if (reader != null) {
            boolean logEnabled = isLogEnabled(5);
            try {
                while (reader.next()) {
                    Parameter2 parameter = readFunctionParamRow(reader, catalog, schema, function);
                    if (parameter != null) {
                        if (logEnabled) {
                            logMessage(5, "FunctionParameter Catalog:{0}, Schema:{1}, FunctionName:{2}, SpecificName : {3}, Column: {4}, KeySeq: {5}. ",
                                    parameter.getCatalog(), parameter.getSchema(), parameter.getProcedureName(),
                                    parameter.getSpecificName(), parameter.getName(), parameter.getKeySeq());
                        }
                        parameters.add(parameter);
                    }
                }
            } finally {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        logMessage(5, "Success getFunctionParametersFromResultSet. Count:{0}", new Object[]{parameters.size() + ""});
        return (Parameter2[]) parameters.toArray(new Parameter2[parameters.size()]);
    }

    protected PrimaryKeyInfo readPrimaryKeyRow(ResultSetReader reader, String catalog, String schema) throws Exception {
        return new PrimaryKeyInfo(reader.getShort("KEY_SEQ"), reader.getString("PK_NAME"), reader.getString("TABLE_CAT"),
                reader.getString("TABLE_SCHEM"), reader.getString("TABLE_NAME"), reader.getString("COLUMN_NAME"), null);
    }

    protected ForeignKeyInfo readForeignKeyRow(ResultSetReader reader, String catalog, String schema) throws Exception {
        return new ForeignKeyInfo(reader.getShort("KEY_SEQ"), reader.getString("PKTABLE_CAT"), reader.getString("PKTABLE_SCHEM"),
                reader.getString("PKTABLE_NAME"), reader.getString("PKCOLUMN_NAME"), reader.getString("FKTABLE_CAT"),
                reader.getString("FKTABLE_SCHEM"), reader.getString("FKTABLE_NAME"), reader.getString("FKCOLUMN_NAME"),
                reader.getString("PK_NAME"), reader.getString("FK_NAME"), reader.getInt("DEFERRABILITY"), null);
    }

    protected Procedure readFunctionRow(ResultSetReader reader, String catalog, String schema, String function) throws Exception {
        String name = reader.getString("FUNCTION_NAME");
        String specificName = reader.getString("SPECIFIC_NAME");
        if (StringUtils.isNullOrEmpty(specificName)) {
            specificName = name;
        }
        return new Procedure(reader.getString("FUNCTION_CAT"), reader.getString("FUNCTION_SCHEM"), name, specificName,
                reader.getString("FUNCTION_TYPE"), true, reader.getString("REMARKS"), null);
    }

    protected Parameter2 readFunctionParamRow(ResultSetReader reader, String catalog, String schema, String function) throws Exception {
        String name = reader.getString("FUNCTION_NAME");
        String specificName = reader.getString("SPECIFIC_NAME");
        if (StringUtils.isNullOrEmpty(name)) {
            name = specificName;
        }
        if (StringUtils.isNullOrEmpty(specificName)) {
            specificName = name;
        }
        String catalogName = reader.getString("FUNCTION_CAT", catalog);
        String schemaName = reader.getString("FUNCTION_SCHEM", schema);
        String columnName = reader.getString("COLUMN_NAME");
        int dataType = mapDataType(reader.getInt("DATA_TYPE", -99));
        int size = reader.getInt("COLUMN_SIZE", 2000);
        int columnType = reader.getInt("COLUMN_TYPE", 0);
        return new Parameter2(reader.getInt("ORDINAL_POSITION"),
                StringUtils.formatArgs("[{0}].[{1}].[{2}].[@{3}]", new String[]{catalogName, schemaName, name, columnName}),
                catalogName, schemaName, name, specificName, columnName, columnType, dataType, size,
                DataTypeSizes.getPrecision(dataType, size), reader.getInt("SCALE"),
                StringUtils.parseBoolean(reader.getString("IS_NULLABLE"), reader.getInt("NULLABLE") == 1), false,
                getTypeNameOf(dataType), reader.getString("REMARKS"), null);
    }

    protected List<String> readPrimaryKeyNames(ResultSetReader reader, String catalog, String schema, String table) throws Exception {
        List names = new ArrayList<>();
        if (reader != null) {
            boolean logEnabled = isLogEnabled(5);
            try {
                while (reader.next()) {
                    String name = readPrimaryKeyColumn(reader, catalog, schema, table);
                    if (!StringUtils.isNullOrEmpty(name)) {
                        if (logEnabled) {
                            logMessage(5, "PrimaryKey: {0}", new Object[]{name});
                        }
                        names.add(name);
                    }
                }
            } finally {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        logMessage(5, "Success getPrimaryKeys. Count:{0}", new Object[]{names.size() + ""});
        return names;
    }

    protected boolean isVersionSupported() throws Exception {
        // A driver that cannot build upsert SQL is treated as unsupported before any version
        // check.
        if (StringUtils.isNullOrEmpty(driverAdapter.buildPagedQuery("dummy", "dummy", new ArrayList(), new int[0]))) {
            return false;
        }
        try {
            String minimumVersion = driverAdapter.getSchemaQuery();
            if (minimumVersion == null) {
                return false;
            }
            String[] serverParts = StringUtils.split(connection.getMetaData().getDatabaseMajorVersion() + "."
                    + connection.getMetaData().getDatabaseMinorVersion(), true, ".");
            String[] minimumParts = StringUtils.split(minimumVersion, true, ".");
            int serverMajor = StringUtils.toInt(serverParts[0]);
            int minimumMajor = StringUtils.toInt(minimumParts[0]);
            // Only major and minor numbers are compared. For example, server 5.7 against minimum
            // 5.6 passes, and 4.9 fails. Any parse error counts as unsupported.
            if (serverMajor > minimumMajor) {
                return true;
            }
            if (serverMajor != minimumMajor) {
                return false;
            }
            if (StringUtils.toInt(serverParts[1]) < StringUtils.toInt(minimumParts[1])) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getQualifiedName(Expression table) throws Exception {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getQualifiedName(table);
        }
        Database database = Database.createDefault();
        database.setDialect(identifierCaseRules);
        return database.formatTable(table);
    }

    public String quoteIdentifier(String name) {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.quoteIdentifier(name);
        }
        return identifierCaseRules.quote(IdentifierParser.unquote(name, identifierCaseRules));
    }

    protected ContextFactory createBulkLoader() {
        // Verbosity defaults to 1 when the setting is missing or invalid.
        String verbosityText = dataConnection.get("Verbosity");
        int verbosityLevel = 1;
        if (!StringUtils.isNullOrEmpty(verbosityText)) {
            try {
                verbosityLevel = StringUtils.parseInt(verbosityText, verbosityLevel);
            } catch (RuntimeException ignored) {
            }
        }
        return new NumberFormatter2(this, dataConnection.getLogger(), verbosityLevel);
    }

    protected boolean isSysDataTypesTable(String tableName) {
        return StringUtils.equalsIgnoreCase(tableName, "sys_datatypes");
    }

    protected ResultSet2 executeMetadataQuery(ExprParser statement, ParamList params, int flags) throws Exception {
        AbstractLoadStatement select = statement.getSelect();
        if (select == null) {
            throw ErrorFactory.create(getProviderName(), "The '{0}' metadata query does not support. Such as SELECT * FROM sys_datatypes.",
                    new Object[]{statement.getText()});
        }
        Expression table = select.getSchema();
        if (!table.isSubquery() && table.getJoin() == null) {
            ColumnList columns = select.getColumns();
            // Only "SELECT *" from sys_datatypes, with no join or subquery, is served locally.
            if (columns.size() != 1) {
                throw ErrorFactory.create(getProviderName(), "The '{0}' metadata query does not support. Such as SELECT * FROM sys_datatypes.",
                        new Object[]{statement.getText()});
            }
            if (!(columns.get(0) instanceof WildcardMatcher2)) {
                throw ErrorFactory.create(getProviderName(), "The '{0}' metadata query does not support. Such as SELECT * FROM sys_datatypes.",
                        new Object[]{statement.getText()});
            }
            if (StringUtils.equalsIgnoreCase(table.getName(), "sys_datatypes")) {
                return buildTypeInfo(dataTypes);
            }
            throw ErrorFactory.create(getProviderName(), "The '{0}' system table does not support.", new Object[]{table.getName()});
        }
        throw ErrorFactory.create(getProviderName(), "The '{0}' metadata query does not support. Such as SELECT * FROM sys_datatypes.",
                new Object[]{statement.getText()});
    }

    protected Vector createDataTypeList() throws SQLException {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.createDataTypeList();
        }
        Vector types = new Vector<>();
        TypeMapping mapping = new TypeMapping();
        mapping.typeName = "VARCHAR";
        mapping.dataType = 12;
        mapping.columnSize = 4000;
        mapping.createFormat = "VARCHAR";
        mapping.createParams = null;
        mapping.localTypeName = "VARCHAR";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        types.add(mapping);
        mapping = new TypeMapping();
        mapping.typeName = "CHAR";
        mapping.dataType = 1;
        mapping.columnSize = 4000;
        mapping.createFormat = "CHAR";
        mapping.createParams = null;
        mapping.localTypeName = "CHAR";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        types.add(mapping);
        mapping = new TypeMapping();
        mapping.typeName = "BIT";
        mapping.dataType = 16;
        mapping.columnSize = 1;
        mapping.createFormat = "BIT";
        mapping.createParams = null;
        mapping.localTypeName = "BIT";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        types.add(mapping);
        mapping = new TypeMapping();
        mapping.typeName = "BINARY";
        mapping.dataType = -2;
        mapping.columnSize = Integer.MAX_VALUE;
        mapping.createFormat = "BINARY({0})";
        mapping.createParams = "length";
        mapping.localTypeName = "BINARY";
        mapping.fixedLength = false;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        types.add(mapping);
        mapping = new TypeMapping();
        mapping.typeName = "BIGINT";
        mapping.dataType = -5;
        mapping.columnSize = 19;
        mapping.createFormat = "BIGINT";
        mapping.createParams = null;
        mapping.localTypeName = "BIGINT";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        types.add(mapping);
        mapping = new TypeMapping();
        mapping.typeName = "VARBINARY";
        mapping.dataType = -3;
        mapping.columnSize = Integer.MAX_VALUE;
        mapping.createFormat = "VARBINARY({0})";
        mapping.createParams = "length";
        mapping.localTypeName = "VARBINARY";
        mapping.fixedLength = false;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        types.add(mapping);
        mapping = new TypeMapping();
        mapping.typeName = "INTEGER";
        mapping.dataType = 4;
        mapping.columnSize = 10;
        mapping.createFormat = "INTEGER";
        mapping.createParams = null;
        mapping.localTypeName = "INTEGER";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        types.add(mapping);
        mapping = new TypeMapping();
        mapping.typeName = "SMALLINT";
        mapping.dataType = 5;
        mapping.columnSize = 5;
        mapping.createFormat = "SMALLINT";
        mapping.createParams = null;
        mapping.localTypeName = "SMALLINT";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        types.add(mapping);
        mapping = new TypeMapping();
        mapping.typeName = "FLOAT";
        mapping.dataType = 6;
        mapping.columnSize = 24;
        mapping.createFormat = "FLOAT";
        mapping.createParams = null;
        mapping.localTypeName = "FLOAT";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        types.add(mapping);
        mapping = new TypeMapping();
        mapping.typeName = "DOUBLE";
        mapping.dataType = 8;
        mapping.columnSize = 53;
        mapping.createFormat = "DOUBLE";
        mapping.createParams = null;
        mapping.localTypeName = "DOUBLE";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        types.add(mapping);
        mapping = new TypeMapping();
        mapping.typeName = "DECIMAL";
        mapping.dataType = 3;
        mapping.columnSize = 38;
        mapping.createFormat = "DECIMAL({0},{1})";
        mapping.createParams = "precision, scale";
        mapping.localTypeName = "DECIMAL";
        mapping.fixedLength = true;
        mapping.fixedPrecision = false;
        mapping.maximumScale = "38";
        mapping.minimumScale = "0";
        types.add(mapping);
        mapping = new TypeMapping();
        mapping.typeName = "DATE";
        mapping.dataType = 91;
        mapping.columnSize = 3;
        mapping.createFormat = "DATE";
        mapping.createParams = null;
        mapping.localTypeName = "DATE";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        types.add(mapping);
        mapping = new TypeMapping();
        mapping.typeName = "TIME";
        mapping.dataType = 92;
        mapping.columnSize = 5;
        mapping.createFormat = "TIME";
        mapping.createParams = null;
        mapping.localTypeName = "TIME";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        types.add(mapping);
        mapping = new TypeMapping();
        mapping.typeName = "TIMESTAMP";
        mapping.dataType = 93;
        mapping.columnSize = 8;
        mapping.createFormat = "TIMESTAMP";
        mapping.createParams = null;
        mapping.localTypeName = "TIMESTAMP";
        mapping.fixedLength = true;
        mapping.fixedPrecision = true;
        mapping.maximumScale = null;
        mapping.minimumScale = null;
        types.add(mapping);
        return types;
    }

    protected void bindParam(PreparedStatement statement, int index, String name, int type, Object value, int direction) throws Exception {
        // Values are bound only for directions 0 (in) and 2 (inout). Out registration applies to
        // 1, 2 and 3.
        if (direction == 0 || direction == 2) {
            if (value == null) {
                statement.setNull(index, type);
            } else {
                boolean bound = false;
                switch (type) {
                    case -4:
                    case -3:
                    case -2:
                        if (value instanceof byte[]) {
                            bound = true;
                            statement.setBytes(index, (byte[]) value);
                        }
                        break;
                    case 1:
                    case 12:
                        if (value instanceof String) {
                            bound = true;
                            statement.setString(index, (String) value);
                        }
                        break;
                    case 3:
                        if (value instanceof BigDecimal) {
                            bound = true;
                            statement.setBigDecimal(index, (BigDecimal) value);
                        }
                        break;
                    case 4:
                        if (value instanceof Integer) {
                            bound = true;
                            statement.setInt(index, (Integer) value);
                        }
                        break;
                    case 5:
                        if (value instanceof Short) {
                            bound = true;
                            statement.setShort(index, (Short) value);
                        }
                        break;
                    case 6:
                        if (value instanceof Float) {
                            bound = true;
                            statement.setFloat(index, (Float) value);
                        }
                        break;
                    case 8:
                        if (value instanceof Double) {
                            bound = true;
                            statement.setDouble(index, (Double) value);
                        }
                        break;
                    case 16:
                        if (value instanceof Boolean) {
                            bound = true;
                            statement.setBoolean(index, (Boolean) value);
                        }
                        break;
                    case 91:
                        if (value instanceof Date) {
                            bound = true;
                            statement.setDate(index, (Date) value);
                        }
                        break;
                    case 92:
                        if (value instanceof Time) {
                            bound = true;
                            statement.setTime(index, (Time) value);
                        }
                        break;
                    case 93:
                        if (value instanceof Timestamp) {
                            bound = true;
                            statement.setTimestamp(index, (Timestamp) value);
                        }
                        break;
                    default:
                        break;
                }
                // Values whose Java type does not match the declared type fall back to setObject,
                // leaving the conversion to the driver.
                if (!bound) {
                    statement.setObject(index, value);
                }
            }
        }
        if (direction == 1 || direction == 2 || direction == 3) {
            // Output parameters need a CallableStatement. A prepared statement fails here.
            if (!(statement instanceof CallableStatement)) {
                throw createException("Incorrect statement type.");
            }
            ((CallableStatement) statement).registerOutParameter(index, type);
        }
    }

    protected void onConnected(Connection connection) {}

    protected boolean supportsTableScope(String scope) {
        return false;
    }

    protected Object getOutParam(CallableStatement statement, int index) throws SQLException {
        return statement.getObject(index);
    }

    public TypeMapping getTypeParams(String typeName, int length, int precision, int scale, boolean unsigned) throws ConnectorException {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getTypeParams(typeName, length, precision, scale, unsigned);
        }
        Vector candidates = new Vector<>();
        // Aliases are matched by the raw type name first. Only when no alias matches is the
        // numeric code, with its unsigned variant applied, compared against each mapping's
        // dataType.
        int typeCode = getUnsignedVariant(getTypeCodeByName(typeName), unsigned);
        for (int i = 0; i < dataTypes.size(); i++) {
            TypeMapping mapping = (TypeMapping) dataTypes.get(i);
            if (mapping.aliases != null) {
                String[] aliases = mapping.aliases;
                for (String alias : aliases) {
                    if (StringUtils.equalsIgnoreCase(alias, typeName)) {
                        candidates.add(mapping);
                        break;
                    }
                }
            }
        }
        if (candidates.size() == 0) {
            for (int i = 0; i < dataTypes.size(); i++) {
                TypeMapping mapping = (TypeMapping) dataTypes.get(i);
                if (mapping.dataType == typeCode) {
                    candidates.add(mapping);
                }
            }
        }
        // fall back to related types when nothing matches
        int fallbackType = typeCode;
        // Fallback chain: TIMESTAMP_TZ and TIMESTAMP try each other, JSON and XML fall to VARIANT,
        // and VARIANT falls to VARCHAR. Any other code stops here. typeCode is updated so later
        // numeric and datetime checks use the type actually found.
        while (candidates.size() == 0) {
            // When neither timestamp variant exists, this alternates between them and rescans each
            // pass. Both must be absent from dataTypes for that to keep going.
            if (fallbackType == 132184) {
                fallbackType = Types.TIMESTAMP;
            } else if (fallbackType == Types.TIMESTAMP) {
                fallbackType = 132184;
            } else if (fallbackType == 65536) {
                fallbackType = Types.VARCHAR;
            } else {
                if (fallbackType != 65538 && fallbackType != 65537) {
                    break;
                }
                fallbackType = 65536;
            }
            for (int i = 0; i < dataTypes.size(); i++) {
                TypeMapping mapping = (TypeMapping) dataTypes.get(i);
                if (mapping.dataType == fallbackType) {
                    candidates.add(mapping);
                    typeCode = fallbackType;
                }
            }
        }
        if (candidates.size() == 0 && isNumericType(typeCode)) {
            typeCode = Bulk.widenNumericType(typeCode);
            for (int i = 0; i < dataTypes.size(); i++) {
                TypeMapping mapping = (TypeMapping) dataTypes.get(i);
                if (mapping.dataType == typeCode) {
                    candidates.add(mapping);
                }
            }
        }
        if (candidates != null && candidates.size() != 0) {
            int requestedSize;
            if (isNumericType(typeCode)) {
                requestedSize = precision;
            } else if (isDateTimeType(typeCode)) {
                requestedSize = scale;
            } else {
                requestedSize = length;
            }
            // -1 means "unbounded", so only mappings of Integer.MAX_VALUE size can satisfy it as a
            // fit.
            if (requestedSize == -1) {
                requestedSize = Integer.MAX_VALUE;
            }
            TypeMapping best = null;
            for (int i = 0; i < candidates.size(); i++) {
                if (best == null) {
                    best = (TypeMapping) candidates.get(i);
                } else {
                    TypeMapping candidate = (TypeMapping) candidates.get(i);
                    // The first candidate seeds best. A later candidate wins only if the requested
                    // size fits in it and either the request did not fit best or the candidate is
                    // narrower. The result is the smallest mapping that still holds the size. For
                    // example, a request of 100 against sizes 4000 and 255 picks 255.
                    if (requestedSize <= candidate.columnSize && (requestedSize > best.columnSize || candidate.columnSize < best.columnSize)) {
                        best = candidate;
                    }
                }
            }
            return best;
        }
        throw ErrorFactory.create("RealDbDataAccess", "The data type {0} is not supported in DDL statement.", new Object[]{typeName});
    }

    protected Object convertParamValue(Param param, int type) throws Exception {
        // A missing param or null value binds as SQL NULL.
        if (param != null && param.getValue() != null) {
            Object rawValue = param.getValue();
            int replaceInvalidDates = 0;
            if (StringUtils.parseBoolean(getConnectionProperty("replaceinvaliddateswithnull"), false)) {
                replaceInvalidDates = 1;
            }
            Object value = convertValue(rawValue, type, replaceInvalidDates);
            switch (type) {
                case -6:
                case 5:
                    if (!(value instanceof Short)) {
                        String text = param.getStringValue();
                        // An empty string for a numeric type becomes NULL rather than zero.
                        // Unparsable non-empty text falls back to 0.
                        if (StringUtils.isNullOrEmpty(text)) {
                            value = null;
                            break;
                        }
                        value = StringUtils.parseShort(text, (short) 0);
                    }
                    break;
                case -5:
                    if (!(value instanceof Long)) {
                        String text = param.getStringValue();
                        if (StringUtils.isNullOrEmpty(text)) {
                            value = null;
                            break;
                        }
                        value = StringUtils.parseLong(text, 0L);
                    }
                    break;
                case -4:
                case -3:
                case -2:
                    if (!(value instanceof byte[])) {
                        throw createException("The value of parameter '" + param.getName() + "' is not a valid binary data.");
                    }
                    break;
                case 1:
                case 12:
                    value = param.getStringValue();
                    break;
                case 3:
                    if (!(value instanceof BigDecimal)) {
                        String text = param.getStringValue();
                        if (StringUtils.isNullOrEmpty(text)) {
                            value = null;
                            break;
                        }
                        value = StringUtils.parseBigDecimal(text, new BigDecimal(0));
                    }
                    break;
                case 4:
                    // Booleans bound to INTEGER become 1 or 0.
                    if (value instanceof Boolean) {
                        value = ((Boolean) value).booleanValue() ? 1 : 0;
                        break;
                    }
                    if (!(value instanceof Integer)) {
                        String text = param.getStringValue();
                        if (StringUtils.isNullOrEmpty(text)) {
                            value = null;
                            break;
                        }
                        value = StringUtils.parseInt(text, 0);
                    }
                    break;
                case 6:
                    if (!(value instanceof Float)) {
                        String text = param.getStringValue();
                        if (StringUtils.isNullOrEmpty(text)) {
                            value = null;
                            break;
                        }
                        value = StringUtils.parseFloat(text, 0.0F);
                    }
                    break;
                case 8:
                    if (!(value instanceof Double)) {
                        String text = param.getStringValue();
                        if (StringUtils.isNullOrEmpty(text)) {
                            value = null;
                            break;
                        }
                        value = StringUtils.parseDouble(text, 0.0);
                    }
                    break;
                case 16:
                    if (!(value instanceof Boolean)) {
                        value = StringUtils.parseBoolean(param.getStringValue(), false);
                    }
                    break;
                case 91:
                    if (!(value instanceof Date)) {
                        // The formatter is set before getStringValue so the text comes out in the
                        // yyyy-MM-dd style that Date.valueOf accepts.
                        param.setDateFormats(getDateFormatter());
                        String text = param.getStringValue();
                        value = StringUtils.isNullOrEmpty(text) ? null : Date.valueOf(text);
                    }
                    break;
                case 92:
                    if (!(value instanceof Time)) {
                        param.setDateFormats(getDateFormatter());
                        String text = param.getStringValue();
                        value = StringUtils.isNullOrEmpty(text) ? null : Time.valueOf(text);
                    }
                    break;
                case 93:
                    // A Long is treated as epoch milliseconds and returned straight away.
                    if (value instanceof Long) {
                        return new Timestamp(((Long) value).longValue());
                    }
                    if (!(value instanceof Timestamp)) {
                        param.setDateFormats(getDateFormatter());
                        String text = param.getStringValue();
                        value = StringUtils.isNullOrEmpty(text) ? null : Timestamp.valueOf(text);
                    }
                    break;
                case 2000:
                case 2004:
                    if (!(value instanceof byte[])) {
                        throw createException("The value of parameter '" + param.getName() + "' is not a valid blob data.");
                    }
                    break;
                case 66647:
                    value = toStringValue(param.getValue());
                    break;
                case 132183:
                    value = param.getValue();
                    break;
                // Type codes not listed, such as 2005, are rejected rather than passed through.
                default:
                    throw createException("Does not support data type: " + param.getDataType() + ".");
            }
            return value;
        }
        return null;
    }

    protected Object toStringValue(Object value) {
        return value.toString();
    }

    protected ResultSet2 getIdentityRow(Expression table) throws Exception {
        // Without a remembered table, an empty result is returned. Failures are logged and give
        // null.
        if (table == null) {
            return new ResultSetCursor(new ColumnSpec[0], ((SettingsProvider2) dataConnection).getOutputConverters());
        }
        try {
            ColumnSpec[] columns = getColumns3(table.getCatalog(), table.getSchema(), table.getName(), (String) null);
            String identityColumn = null;
            // The first auto-increment column is used. Without one, or without identity SQL, the
            // result is null.
            for (int i = 0; columns != null && i < columns.length; i++) {
                if (columns[i].isAutoIncrement()) {
                    identityColumn = columns[i].getName();
                    break;
                }
            }
            if (!StringUtils.isNullOrEmpty(identityColumn)) {
                String sql = getIdentityValueSql(identityColumn, table.getCatalog(), table.getSchema(), table.getName());
                logMessage(5, "getIdentityValueSql: {0}", new Object[]{sql});
                if (!StringUtils.isNullOrEmpty(sql)) {
                    return executeQuery(createCommand(new QueryRef(ExprParser.parse(sql), AbstractStatement.QUERY)), null, 0);
                }
            }
            return null;
        } catch (Exception e) {
            logLazyWithKind(4, LogCategory.TRANSFER.forConnection(getUserConnectionId()).withTag("[Execute GetLastResultSet]"),
                    () -> StringUtils.format("Getting \"{0}\" LastResultSet failed. Error:{1}", true,
                            new Object[]{table.getFullName(), StringUtils.getMessage(e)}));
            return null;
        }
    }

    public void executeRequest(QueryRef query, ParamList params, int flags) throws Exception {
        executeRequestWithTimeout(query, params, flags, commandTimeout);
    }

    public void executeRequestWithTimeout(QueryRef query, ParamList params, int flags, int timeout) throws Exception {
        executeRequestFull(query, params, flags, timeout, StringUtils.parseBoolean(dataConnection.get("QueryPassthrough"), false));
    }

    /**
     * The result and the command are always released, so callers get no rows back.
     */
    public void executeRequestFull(QueryRef query, ParamList params, int flags, int timeout, boolean passthrough) throws Exception {
        ResultHandle handle = null;
        ResultSet2 result = null;
        try {
            handle = createCommand(query);
            handle.setTimeout(timeout);
            handle.setOptions(handle.getOptions().toBuilder().setQueryPassThrough(passthrough).build());
            result = executeQuery(handle, params, flags);
        } finally {
            if (result != null) {
                result.close();
            }
            if (handle != null) {
                handle.release();
            }
        }
    }

    protected Hashtable readConnectionProps(String connectionString) throws Exception {
        return new Hashtable<>();
    }

    protected String stripPrefix(String text, String[] prefixes) {
        if (text == null) {
            return text;
        }
        if (prefixes != null) {
            for (int i = 0; i < prefixes.length; i++) {
                if (StringUtils.startsWith(text, prefixes[i], true)) {
                    return text.substring(prefixes[i].length());
                }
            }
        }
        return text;
    }

    public Hashtable parseConnectionString(String connectionString) throws Exception {
        if (StringUtils.isNullOrEmpty(connectionString)) {
            return new Hashtable<>();
        }
        String trimmed = connectionString.trim();
        int equalsIndex = trimmed.indexOf("=");
        int colonIndex = trimmed.indexOf(":");
        int prefixEnd = -1;
        // skip a "jdbc:driver:" like prefix that precedes the first key
        if (colonIndex > -1) {
            // This walks forward to the last colon that comes before the first '='. For
            // "jdbc:foo:A=1;B=2", prefixEnd goes 4 then 8, and the text after index 8 ("A=1;B=2")
            // is parsed. When there is no '=', equalsIndex is -1, the loop never runs, and the
            // whole string is parsed.
            while (colonIndex < equalsIndex) {
                prefixEnd = colonIndex;
                colonIndex = trimmed.indexOf(':', colonIndex + 1);
                if (colonIndex == -1 || colonIndex > equalsIndex && equalsIndex != -1) {
                    break;
                }
            }
        }
        String properties;
        // A colon at index 0 leaves prefixEnd at 0 and is treated as "no prefix". A prefix with
        // nothing after it yields an empty table.
        if (prefixEnd > 0) {
            if (prefixEnd + 1 >= trimmed.length()) {
                return new Hashtable<>();
            }
            properties = trimmed.substring(prefixEnd + 1);
        } else {
            properties = trimmed;
        }
        return MetadataService.parseConfig(properties);
    }

    /**
     * Builds a full parameter list in the procedure's declared order. Positions that take no input
     * get a null value.
     */
    protected ParamList buildParams(String sql, ParamList params) throws Exception {
        Expression procedure = TokenParser.parseTableName(new ConnectionWrapper3(sql));
        Parameter2[] parameters = getProcedureParameters2(procedure.getCatalog(), procedure.getSchema(), procedure.getName());
        // When the first parameter's specific name differs from its name, the procedure may be
        // overloaded. Parameters are then grouped per specific name.
        if (parameters.length > 0 && !StringUtils.equalsIgnoreCase(parameters[0].getSpecificName(), parameters[0].getName())) {
            // group overloaded procedures by their specific name
            Hashtable overloads = new Hashtable<>();
            for (int i = 0; i < parameters.length; i++) {
                Parameter2 parameter = parameters[i];
                List list;
                if (overloads.containsKey(parameter.getSpecificName())) {
                    list = (List) overloads.get(parameter.getSpecificName());
                } else {
                    list = new ArrayList<>();
                    overloads.put(parameter.getSpecificName(), list);
                }
                list.add(parameter);
            }
            // With several overloads, the first group whose size equals the supplied count is
            // used. Without a match the call fails. Hashtable order decides between groups of
            // equal size.
            if (overloads.size() > 1) {
                boolean found = false;
                Enumeration keys = overloads.keys();
                while (keys.hasMoreElements()) {
                    List list = (List) overloads.get((String) keys.nextElement());
                    if (list.size() == params.size()) {
                        parameters = (Parameter2[]) list.toArray(new Parameter2[0]);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    throw new ConnectorException("RealDbDataAccess", "All columns can not be found in source.");
                }
            }
        }
        // Matching is positional only when every supplied parameter is unnamed. A single name
        // switches everything to by-name lookup.
        boolean positional = true;
        if (params != null) {
            Iterator iterator = params.iterator();
            while (iterator.hasNext()) {
                if (!StringUtils.isNullOrEmpty(((Param) iterator.next()).getName())) {
                    positional = false;
                    break;
                }
            }
        }
        boolean hasReturnValue = false;
        if (parameters.length > 0) {
            hasReturnValue = parameters[0].getColumnType() == DatabaseMetaData.procedureColumnReturn;
        }
        ParamList result = new ParamList();
        for (int i = 0; i < parameters.length; i++) {
            Parameter2 parameter = parameters[i];
            Object value = null;
            // Only IN and INOUT parameters receive supplied values. OUT and RETURN stay
            // null.
            if (parameter.getColumnType() == DatabaseMetaData.procedureColumnInOut || parameter.getColumnType() == DatabaseMetaData.procedureColumnIn) {
                Param source;
                if (positional) {
                    int index = i;
                    // A leading return value (column type 5) takes no input, so supplied index 0
                    // maps to declared index 1.
                    if (hasReturnValue) {
                        index = i - 1;
                    }
                    int count = params == null ? 0 : params.size();
                    source = index >= 0 && index < count ? params.get(index) : null;
                } else {
                    source = findParamByName(params, parameter.getName());
                }
                value = source == null ? null : source.getValue();
            }
            Param param = new Param(parameter.getName(), value);
            param.setDirection(toParamDirection(parameter.getColumnType()));
            param.setDataType(parameter.getDataType());
            result.add(param);
        }
        return result;
    }

    protected Param findParamByName(ParamList params, String name) {
        for (int i = 0; i < params.size(); i++) {
            Param param = params.get(i);
            String paramName = param.getName();
            if (StringUtils.equalsIgnoreCase(paramName, name)) {
                return param;
            }
            // A supplied "@name" also matches a declared "name".
            if (!StringUtils.isNullOrEmpty(paramName) && paramName.startsWith("@")
                    && StringUtils.equalsIgnoreCase(StringUtils.trimStart(paramName, '@'), name)) {
                return param;
            }
        }
        return null;
    }

    private BatchOperations getBatchManager() {
        AbstractRealDbDataAccess parent = getParentAccess();
        if (parent != null) {
            return parent.getBatchManager();
        }
        if (batchManager == null) {
            batchManager = new BatchOperationsImpl(this, dataConnection.getLogger());
        }
        return batchManager;
    }

    protected ConnectorException createException(String message) {
        return new ConnectorException(getProviderName() + "DataAccess", message);
    }

    protected void logConnected() {
        if (dataConnection != null && dataConnection.getLogger() != null) {
            try {
                logMessage(5, "RealDB Connected. Driver Name: '{0}', Driver Version: '{1}', Driver DB Product Name: '{2}', Driver DB Product Version: '{3}'",
                        new Object[]{connection.getMetaData().getDriverName(), connection.getMetaData().getDriverVersion(),
                                connection.getMetaData().getDatabaseProductName(), connection.getMetaData().getDatabaseProductVersion()});
            } catch (Exception e) {
                logWithLevel(5, LogCategory.TRANSFER.forConnection(getUserConnectionId()),
                        "Failed to retrieve the driver's DataSourceInformation: " + StringUtils.getMessage(e), new Object[0]);
            }
        }
    }

    private ResultSet2 buildTypeInfo(Vector types) throws Exception {
        Vector rows = new Vector<>();
        for (int i = 0; i < types.size(); i++) {
            TypeMapping mapping = (TypeMapping) types.get(i);
            Vector row = new Vector<>();
            row.add(mapping.typeName);
            row.add(Integer.valueOf(mapping.dataType));
            row.add(Integer.valueOf(mapping.columnSize));
            row.add(mapping.createFormat);
            row.add(mapping.createParams);
            row.add(mapping.localTypeName);
            row.add(Boolean.valueOf(mapping.fixedLength));
            row.add(Boolean.valueOf(mapping.fixedPrecision));
            row.add(mapping.maximumScale);
            row.add(mapping.minimumScale);
            rows.add(row);
        }
        return TypeInfoBuilder.buildTypeInfoResult(TypeInfoBuilder.TYPE_INFO_COLUMNS, rows, ((SettingsProvider2) dataConnection).getOutputConverters());
    }

    protected ColumnSpec readCDataColumn(ResultSetReader reader, String catalog, String schema, String table, List<String> primaryKeys,
            List<String> extraColumns) throws Exception {
        String catalogName = reader.getString("CatalogName", catalog);
        String schemaName = reader.getString("SchemaName", schema);
        String tableName = reader.getString("TableName", table);
        String columnName = reader.getString("ColumnName");
        int dataType = reader.getInt("DataType", -99);
        int length = reader.getInt("Length", 2000);
        String searchable = getBooleanLiteral(reader.getInt("DataType", -99), "");
        List extendedProperties = new ArrayList<>();
        extendedProperties.add("SystemDataType");
        extendedProperties.add(reader.getString("DataTypeName"));
        extendedProperties.add("isSearchable");
        extendedProperties.add(searchable);
        extendedProperties.add("RealDbExtendDataType");
        extendedProperties.add(adjustValue(reader.getString("DataTypeName"), dataType) + "");
        extendedProperties.add("IsPseudoColumn");
        extendedProperties.add(reader.getString("IsPseudoColumn"));
        if (extraColumns != null && extraColumns.size() > 0) {
            for (int i = 0; i < extraColumns.size(); i++) {
                extendedProperties.add(extraColumns.get(i));
                extendedProperties.add(reader.getString(extraColumns.get(i)));
            }
        }
        return new ColumnSpec(reader.getInt("Ordinal"), catalogName, schemaName, tableName, columnName, dataType, 0, length,
                reader.getInt("NumericPrecision"), reader.getInt("NumericScale"), reader.getBoolean("IsGeneratedColumn"),
                true, reader.getBoolean("IsHidden"), StringUtils.parseBoolean(reader.getString("IsNullable"), true),
                reader.getBoolean("IsReadOnly"), reader.getBoolean("IsKey") ? true : primaryKeys == null ? false : primaryKeys.contains(columnName),
                reader.getBoolean("IsAutoIncrement"), reader.getString("Description"), null, extendedProperties);
    }

    protected ColumnSpec[] getCDataColumnInfos(String catalog, String schema, String table) throws Exception {
        List columns = new ArrayList<>();
        try {
            StringBuilder builder = new StringBuilder();
            ParamList params = new ParamList();
            if (catalog != null) {
                if (builder.length() == 0) {
                    builder.append(" WHERE ");
                }
                builder.append(" CatalogName = ?");
                params.add(new Param("catalog", catalog));
            }
            if (schema != null) {
                if (builder.length() == 0) {
                    builder.append(" WHERE ");
                } else {
                    builder.append(" AND ");
                }
                builder.append(" SchemaName = ?");
                params.add(new Param("schema", schema));
            }
            if (table != null) {
                if (builder.length() == 0) {
                    builder.append(" WHERE ");
                } else {
                    builder.append(" AND ");
                }
                builder.append(" TableName = ?");
                params.add(new Param("table", table));
            }
            // The WHERE text is built first and the SELECT is inserted in front, so '?' order
            // matches the order parameters are added.
            builder.insert(0, "SELECT *, IsPseudoColumn FROM sys_tablecolumns");
            ResultSetReader reader = null;
            try {
                reader = executeSimpleQuery(builder.toString(), params);
                List primaryKeys = null;
                // Primary keys are fetched only when verbosity bit 1 is set and a table is named.
                // Otherwise only the IsKey column marks keys.
                if ((getVerbosity() & 1) > 0 && !StringUtils.isNullOrEmpty(table)) {
                    primaryKeys = getPrimaryKeyNames(catalog, schema, table);
                }
                // columns beyond the standard metadata keys are kept as extended properties
                List extraColumns = new ArrayList<>();
                List columnNames = reader.getColumnNames();
                for (int i = 0; i < columnNames.size(); i++) {
                    boolean known = false;
                    String columnName = StringUtils.normalizeName((String) columnNames.get(i));
                    for (int j = 0; j < columnMetaKeys.length; j++) {
                        if (StringUtils.equalsIgnoreCase(columnMetaKeys[j], columnName)) {
                            known = true;
                            break;
                        }
                    }
                    if (!known) {
                        extraColumns.add(columnName);
                    }
                }
                boolean logEnabled = isLogEnabled(2);
                while (reader.next()) {
                    ColumnSpec column = readCDataColumn(reader, catalog, schema, table, primaryKeys, extraColumns);
                    if (column != null) {
                        if (logEnabled) {
                            logMessage(2, "ColumnInfo Catalog:{0}, Schema:{1}, Name:{2}, TypeName:{3}, TypeCode:{4}, Size:{5}, Precision:{6}, Scale:{7}, IsKey:{8}",
                                    column.getCatalog(), column.getSchema(), column.getName(), column.getTypeName(),
                                    column.getDataType() + "", column.getSize() + "", column.getPrecision() + "",
                                    column.getScale() + "", column.isKey() + "");
                        }
                        columns.add(column);
                    }
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (Exception e) {
            throw new ConnectorException("RealDbDataAccess", ErrorFormat.describe(e));
        }
        logMessage(5, "Success getCDataColumnInfos. Count:{0}", new Object[]{columns.size() + ""});
        return (ColumnSpec[]) columns.toArray(new ColumnSpec[columns.size()]);
    }

    protected Schema[] getCDataSchemas(String catalog) throws Exception {
        new ArrayList<>();
        try {
            StringBuilder builder = new StringBuilder();
            ParamList params = new ParamList();
            if (catalog != null) {
                if (builder.length() == 0) {
                    builder.append(" WHERE ");
                }
                builder.append(" CatalogName = ?");
                params.add(new Param("catalog", catalog));
            }
            builder.insert(0, "SELECT SchemaName as TABLE_SCHEM, CatalogName as TABLE_CAT, CatalogName as TABLE_CATALOG FROM sys_schemas ");
            return readSchemas(executeSimpleQuery(builder.toString(), params), catalog);
        } catch (Exception e) {
            throw new ConnectorException("RealDbDataAccess", ErrorFormat.describe(e));
        }
    }

    protected PrimaryKeyInfo[] getCDataPrimaryKeys(String catalog, String schema, String table) throws Exception {
        List keys = new ArrayList<>();
        try {
            StringBuilder builder = new StringBuilder();
            ParamList params = new ParamList();
            if (catalog != null) {
                if (builder.length() == 0) {
                    builder.append(" WHERE ");
                }
                builder.append(" CatalogName = ?");
                params.add(new Param("catalog", catalog));
            }
            if (schema != null) {
                if (builder.length() == 0) {
                    builder.append(" WHERE ");
                } else {
                    builder.append(" AND ");
                }
                builder.append(" SchemaName = ?");
                params.add(new Param("schema", schema));
            }
            if (table != null) {
                if (builder.length() == 0) {
                    builder.append(" WHERE ");
                } else {
                    builder.append(" AND ");
                }
                builder.append(" TableName = ?");
                params.add(new Param("table", table));
            }
            builder.insert(0, "SELECT CatalogName, SchemaName, TableName, ColumnName, KeySeq, KeyName FROM sys_primarykeys");
            ResultSetReader reader = null;
            try {
                reader = executeSimpleQuery(builder.toString(), params);
                while (reader.next()) {
                    keys.add(new PrimaryKeyInfo(reader.getShort("KeySeq"), reader.getString("KeyName"), reader.getString("CatalogName"),
                            reader.getString("SchemaName"), reader.getString("TableName"), reader.getString("ColumnName"), null));
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (Exception e) {
            throw new ConnectorException("RealDbDataAccess", ErrorFormat.describe(e));
        }
        logMessage(5, "Success getCDataPrimaryKeyInfos. Count:{0}", new Object[]{keys.size() + ""});
        return (PrimaryKeyInfo[]) keys.toArray(new PrimaryKeyInfo[keys.size()]);
    }

    protected ForeignKeyInfo[] getCDataForeignKeys(String catalog, String schema, String table, int direction) throws Exception {
        List keys = new ArrayList<>();
        try {
            StringBuilder builder = new StringBuilder();
            ParamList params = new ParamList();
            if (direction == 1) {
                if (catalog != null) {
                    if (builder.length() == 0) {
                        builder.append(" WHERE ");
                    }
                    builder.append(" CatalogName = ?");
                    params.add(new Param("catalog", catalog));
                }
                if (schema != null) {
                    if (builder.length() == 0) {
                        builder.append(" WHERE ");
                    } else {
                        builder.append(" AND ");
                    }
                    builder.append(" SchemaName = ?");
                    params.add(new Param("schema", schema));
                }
                if (table != null) {
                    if (builder.length() == 0) {
                        builder.append(" WHERE ");
                    } else {
                        builder.append(" AND ");
                    }
                    builder.append(" TableName = ?");
                    params.add(new Param("table", table));
                }
                if (builder.length() == 0) {
                    builder.append(" WHERE ");
                } else {
                    builder.append(" AND ");
                }
                // The import/export filter is a literal that is always added. Only catalog, schema
                // and table are bound as parameters.
                builder.append(" ForeignKeyType = '").append("FOREIGNKEY_TYPE_IMPORT").append("'");
            } else {
                if (catalog != null) {
                    if (builder.length() == 0) {
                        builder.append(" WHERE ");
                    }
                    builder.append(" ReferencedCatalogName = ?");
                    params.add(new Param("catalog", catalog));
                }
                if (schema != null) {
                    if (builder.length() == 0) {
                        builder.append(" WHERE ");
                    } else {
                        builder.append(" AND ");
                    }
                    builder.append(" ReferencedSchemaName = ?");
                    params.add(new Param("schema", schema));
                }
                if (table != null) {
                    if (builder.length() == 0) {
                        builder.append(" WHERE ");
                    } else {
                        builder.append(" AND ");
                    }
                    builder.append(" ReferencedTableName = ?");
                    params.add(new Param("table", table));
                }
                if (builder.length() == 0) {
                    builder.append(" WHERE ");
                } else {
                    builder.append(" AND ");
                }
                builder.append(" ForeignKeyType = '").append("FOREIGNKEY_TYPE_EXPORT").append("'");
            }
            builder.insert(0,
                    "SELECT CatalogName, SchemaName, TableName, ColumnName, PrimaryKeyName, ForeignKeyName, ReferencedCatalogName, ReferencedSchemaName, ReferencedTableName, ReferencedColumnName, KeySeq, ForeignKeyType FROM sys_foreignkeys");
            ResultSetReader reader = null;
            try {
                reader = executeSimpleQuery(builder.toString(), params);
                while (reader.next()) {
                    keys.add(new ForeignKeyInfo(reader.getShort("KeySeq"), reader.getString("ReferencedCatalogName"),
                            reader.getString("ReferencedSchemaName"), reader.getString("ReferencedTableName"),
                            reader.getString("ReferencedColumnName"), reader.getString("CatalogName"), reader.getString("SchemaName"),
                            reader.getString("TableName"), reader.getString("ColumnName"), reader.getString("PrimaryKeyName"),
                            reader.getString("ForeignKeyName"), 7, null));
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (Exception e) {
            throw new ConnectorException("RealDbDataAccess", ErrorFormat.describe(e));
        }
        logMessage(5, "Success getCDataForeignKeyInfos. Count:{0}", new Object[]{keys.size() + ""});
        return (ForeignKeyInfo[]) keys.toArray(new ForeignKeyInfo[keys.size()]);
    }

    protected PrimaryKeyInfo[] getSqlitePrimaryKeys(String table) throws Exception {
        List keys = new ArrayList<>();
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("pragma table_info('");
            builder.append(escapeQuotes(table));
            builder.append("')");
            ResultSetReader reader = null;
            try {
                reader = executeSimpleQuery(builder.toString(), new ParamList());
                while (reader.next()) {
                    short keySeq = reader.getShort("pk");
                    if (keySeq <= 0) {
                        continue;
                    }
                    keys.add(new PrimaryKeyInfo(keySeq, null, readCatalogName(reader), readSchemaName(reader), table,
                            reader.getString("name"), null));
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (Exception e) {
            throw new ConnectorException("RealDbDataAccess", ErrorFormat.describe(e));
        }
        logMessage(5, "Success getSqlitePrimaryKeyInfos. Count:{0}", new Object[]{keys.size() + ""});
        return (PrimaryKeyInfo[]) keys.toArray(new PrimaryKeyInfo[keys.size()]);
    }

    protected ForeignKeyInfo[] getSqliteForeignKeys(String table, int direction) throws Exception {
        List keys;
        if (direction == 1) {
            keys = getSqliteCrossReference((String) null, table);
        } else {
            keys = new ArrayList<>();
            // Exported keys are found by scanning every table's foreign keys for ones that point
            // at this table.
            EntityMetadata[] tables = getTables2(null, null, null, new String[]{"TABLE", "VIEW"});
            if (tables != null) {
                for (int i = 0; i < tables.length; i++) {
                    keys.addAll(getSqliteCrossReference(table, tables[i].getName()));
                }
            }
        }
        logMessage(5, "Success getSqliteForeignKeyInfos. Count:{0}", new Object[]{keys.size() + ""});
        return (ForeignKeyInfo[]) keys.toArray(new ForeignKeyInfo[keys.size()]);
    }

    protected int adjustValue(String typeName, int type) {
        return isUnsignedType(typeName) ? getUnsignedVariant(type, true) : type;
    }

    /** True where the database's type name is an unsigned type; none are by default. */
    protected boolean isUnsignedType(String typeName) {
        return false;
    }

    private List<ForeignKeyInfo> getSqliteCrossReference(String referencedTable, String table) throws Exception {
        List keys = new ArrayList<>();
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("pragma foreign_key_list('");
            builder.append(escapeQuotes(table));
            builder.append("')");
            ResultSetReader reader = null;
            try {
                reader = executeSimpleQuery(builder.toString(), new ParamList());
                while (reader.next()) {
                    String target = reader.getString("table");
                    if (referencedTable != null && !StringUtils.equalsIgnoreCase(target, referencedTable)) {
                        continue;
                    }
                    keys.add(new ForeignKeyInfo((short) (reader.getShort("seq") + 1), readCatalogName(reader), readSchemaName(reader),
                            reader.getString("table"), reader.getString("to"), readCatalogName(reader), readSchemaName(reader), table,
                            reader.getString("from"), null, null, 5, null));
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } catch (Exception e) {
            if (!StringUtils.contains(StringUtils.getMessage(e), "query does not return results", true)) {
                throw new ConnectorException("RealDbDataAccess", ErrorFormat.describe(e));
            }
        }
        logMessage(5, "Success getCrossReference. Count:{0}", new Object[]{keys.size() + ""});
        return keys;
    }

    public static String[] getTypeArguments(TypeMapping mapping, int length, int precision, int scale) throws Exception {
        String[] arguments = null;
        boolean numeric = isNumericType(mapping.dataType);
        boolean dateTime = isDateTimeType(mapping.dataType);
        if (numeric) {
            boolean hasPrecision = false;
            boolean hasScale = false;
            if (!StringUtils.isNullOrEmpty(mapping.createParams) && mapping.createParams.contains("precision")) {
                hasPrecision = true;
                if (mapping.createParams.contains("scale")) {
                    hasScale = true;
                }
            }
            int maxPrecision = mapping.columnSize;
            int maxScale = StringUtils.parseInt(mapping.maximumScale, -1);
            // Fixed-precision mappings ignore the requested values and always use the mapping's
            // maximums.
            if (mapping.fixedPrecision) {
                precision = maxPrecision;
                scale = maxScale;
            } else {
                // Example for the default DECIMAL mapping (size 38, maximum scale 38, not fixed):
                // precision 50 with scale 5 becomes 38 with scale 12 (38 / 3). Precision 0 with
                // scale -1 becomes 38 with scale 0.
                if (precision < 1) {
                    precision = maxPrecision;
                } else if (precision > maxPrecision) {
                    precision = maxPrecision;
                    scale = precision / 3;
                }
                if (scale < 0) {
                    scale = 0;
                }
                // Scale is clamped in this order: not below 0, not above the mapping's maximum
                // scale, and not above precision. A maximum scale of -1 (unparsable or null)
                // forces scale to -1 after the zero clamp.
                if (scale > maxScale) {
                    scale = maxScale;
                }
                if (scale > precision) {
                    scale = precision;
                }
            }
            if (hasPrecision && hasScale) {
                arguments = new String[]{precision + "", scale + ""};
            } else if (hasPrecision) {
                arguments = new String[]{precision + ""};
            }
        } else if (dateTime) {
            boolean hasPrecision = false;
            boolean hasScale = false;
            // For date and time types only one of "precision" or "scale" is detected. Either way,
            // two arguments (precision, scale) are produced.
            if (!StringUtils.isNullOrEmpty(mapping.createParams)) {
                if (mapping.createParams.contains("precision")) {
                    hasPrecision = true;
                } else if (mapping.createParams.contains("scale")) {
                    hasScale = true;
                }
            }
            int maxSize = mapping.columnSize;
            if (mapping.fixedPrecision) {
                precision = maxSize;
                scale = maxSize;
            } else {
                if (precision < 0 || precision > maxSize) {
                    precision = maxSize;
                }
                if (scale < 0 || scale > maxSize) {
                    scale = maxSize;
                }
            }
            if (hasScale || hasPrecision) {
                arguments = new String[]{precision + "", scale + ""};
            }
        } else {
            boolean hasLength = false;
            boolean hasMaxLength = false;
            if (!StringUtils.isNullOrEmpty(mapping.createParams)) {
                // "max length" is tested before "length" because the longer phrase also contains
                // the shorter one.
                if (mapping.createParams.contains("max length")) {
                    hasMaxLength = true;
                } else if (mapping.createParams.contains("length")) {
                    hasLength = true;
                }
            }
            // Fixed-length types always emit the mapping's full size (or "max") regardless of the
            // requested length. Variable-length types use the requested length only when it lies
            // in 1..columnSize.
            if (mapping.fixedLength) {
                if (hasMaxLength) {
                    arguments = new String[]{"max"};
                } else if (hasLength) {
                    arguments = new String[]{mapping.columnSize + ""};
                }
            } else if (hasLength) {
                if (length >= 1 && length <= mapping.columnSize) {
                    arguments = new String[]{length + ""};
                } else {
                    arguments = new String[]{mapping.columnSize + ""};
                }
            }
        }
        // The result always has three entries: type name, first argument, second argument, with ""
        // for missing arguments.
        if (arguments != null && arguments.length != 0) {
            if (arguments.length == 1) {
                return new String[]{mapping.typeName, arguments[0], ""};
            }
            return new String[]{mapping.typeName, arguments[0], arguments[1]};
        }
        return new String[]{mapping.typeName, "", ""};
    }

    protected static int getTypeCodeByName(String typeName) {
        if (StringUtils.equalsIgnoreCase(typeName, "BINARY")) {
            return -2;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "VARBINARY")) {
            return -3;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "BIT")) {
            return 16;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "DATE")) {
            return 91;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "TIMESTAMP")) {
            return 93;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "TIME")) {
            return 92;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "DECIMAL")) {
            return 3;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "DOUBLE")) {
            return 8;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "TINYINT")) {
            return -6;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "SMALLINT")) {
            return 5;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "INTEGER")) {
            return 4;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "BIGINT")) {
            return -5;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "FLOAT")) {
            return 6;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "UUID")) {
            return 66647;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "VARCHAR")) {
            return 12;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "JSON")) {
            return 65538;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "XML")) {
            return 65537;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "VARIANT")) {
            return 65536;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "UNSIGNED TINYINT")) {
            return 994;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "UNSIGNED SMALLINT")) {
            return 1005;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "UNSIGNED INTEGER")) {
            return 1004;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "UNSIGNED BIGINT")) {
            return 995;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "CHAR")) {
            return 1;
        }
        if (StringUtils.equalsIgnoreCase(typeName, "TIMESTAMP_TZ")) {
            return 132184;
        }
        return 12;
    }

    public static int getUnsignedVariant(int type, boolean unsigned) {
        switch (type) {
            case -6:
            case 994:
                return unsigned ? 994 : -6;
            // Signed and unsigned codes of the same width map to each other, so either form yields
            // the requested signedness.
            case -5:
            case 995:
                return unsigned ? 995 : -5;
            case 4:
            case 1004:
                return unsigned ? 1004 : 4;
            case 5:
            case 1005:
                return unsigned ? 1005 : 5;
            default:
                return type;
        }
    }

    public static boolean isUnsignedType(int type) {
        return type == 994 || type == 1005 || type == 1004 || type == 995;
    }

    public Integer[] buildUpdateMapping(ColumnSpec[] sourceColumns, ColumnSpec[] targetColumns, Context2 context) throws Exception {
        Integer[] mapping = new Integer[targetColumns.length];
        // On delete, the key column is left out of the mapping even when the source has it.
        boolean deleting = context.hasOperation(4);
        for (int i = 0; i < targetColumns.length; i++) {
            ColumnSpec column = targetColumns[i];
            if (Bulk.indexOfColumn(sourceColumns, column.getName(), context.caseSensitive) != -1) {
                boolean include = true;
                if (deleting && context.keyColumn != null && StringUtils.equalsIgnoreCase(context.keyColumn, column.getName())) {
                    include = false;
                }
                if (include) {
                    mapping[i] = i;
                } else {
                    mapping[i] = -1;
                }
            } else {
                mapping[i] = -1;
            }
        }
        // At least one mapped column is required. Otherwise the update cannot proceed.
        for (int i = 0; i < mapping.length; i++) {
            if (mapping[i].intValue() != -1) {
                return mapping;
            }
        }
        throw new ConnectorException("createUpdateMapping", "All columns can not be found in source.");
    }

    public static String getTypeNameOf(int type) {
        switch (type) {
            case -6:
                return "tinyint";
            case -5:
                return "bigint";
            case -4:
            case -3:
                return "varbinary";
            case -2:
                return "binary";
            case 1:
                return "string";
            case 3:
                return "decimal";
            case 4:
                return "integer";
            case 5:
                return "smallint";
            case 6:
                return "float";
            case 8:
                return "double";
            case 12:
                return "string";
            case 16:
                return "boolean";
            case 91:
                return "date";
            case 92:
                return "time";
            case 93:
                return "datetime";
            case 2000:
                return "object";
            case 2004:
                return "blob";
            case 2005:
                return "clob";
            case 2012:
                return "cursor";
            case 66647:
                return "UUID";
            default:
                return "";
        }
    }

    public static String getDbTypeName(int type) {
        if (type == Types.BINARY) {
            return "BINARY";
        }
        if (type == Types.VARBINARY) {
            return "VARBINARY";
        }
        if (type == Types.LONGVARBINARY) {
            return "VARBINARY";
        }
        if (type == Types.BLOB) {
            return "VARBINARY";
        }
        if (type == Types.BOOLEAN) {
            return "BIT";
        }
        if (type == Types.DATE) {
            return "DATE";
        }
        if (type == Types.TIMESTAMP) {
            return "TIMESTAMP";
        }
        if (type == Types.TIME) {
            return "TIME";
        }
        if (type == Types.DECIMAL) {
            return "DECIMAL";
        }
        if (type == Types.DOUBLE) {
            return "DOUBLE";
        }
        if (type == Types.TINYINT) {
            return "TINYINT";
        }
        if (type == Types.SMALLINT) {
            return "SMALLINT";
        }
        if (type == Types.INTEGER) {
            return "INTEGER";
        }
        if (type == Types.BIGINT) {
            return "BIGINT";
        }
        if (type == Types.FLOAT) {
            return "FLOAT";
        }
        if (type == Types.VARCHAR) {
            return "VARCHAR";
        }
        if (type == Types.CHAR) {
            return "CHAR";
        }
        if (type == 66647) {
            return "UUID";
        }
        if (type == 994) {
            return "UNSIGNED TINYINT";
        }
        if (type == 1005) {
            return "UNSIGNED SMALLINT";
        }
        if (type == 1004) {
            return "UNSIGNED INTEGER";
        }
        if (type == 995) {
            return "UNSIGNED BIGINT";
        }
        if (type == 65538) {
            return "JSON";
        }
        if (type == 65537) {
            return "XML";
        }
        if (type == 65536) {
            return "VARIANT";
        }
        return "VARCHAR";
    }

    protected Timestamp adjustTimestamp(Timestamp timestamp) {
        // Calendar fields 1, 2, 5, 11, 12, 13 and 14 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY,
        // MINUTE, SECOND and MILLISECOND. The local wall-clock fields are reinterpreted as UTC.
        Calendar calendar = new GregorianCalendar(utcZone);
        calendar.set(1, timestamp.getYear() + 1900);
        calendar.set(2, timestamp.getMonth());
        calendar.set(5, timestamp.getDate());
        calendar.set(11, timestamp.getHours());
        calendar.set(12, timestamp.getMinutes());
        calendar.set(13, timestamp.getSeconds());
        calendar.set(14, (int) (timestamp.getTime() % 1000L));
        return new Timestamp(calendar.getTime().getTime());
    }

    protected Object toTimestamp(DateTimeValue value, boolean utc) {
        if (utc) {
            Timestamp timestamp = new Timestamp(value.toUtc().toDate().getTime());
            timestamp.setNanos(value.getNanos());
            return timestamp;
        }
        Timestamp timestamp = new Timestamp(value.toDate().getTime());
        timestamp.setNanos(value.getNanos());
        return timestamp;
    }

    protected Object adjustTimestampZone(Timestamp timestamp, boolean utc) {
        if (utc) {
            // The reverse of adjustTimestamp: the UTC wall-clock fields become a local timestamp,
            // and the original nanoseconds are restored afterwards. The shared calendar makes this
            // method non-reentrant.
            utcCalendar.setTimeInMillis(timestamp.getTime());
            Timestamp adjusted = new Timestamp(utcCalendar.get(1) - 1900, utcCalendar.get(2), utcCalendar.get(5), utcCalendar.get(11),
                    utcCalendar.get(12), utcCalendar.get(13), utcCalendar.get(14) * 1000000);
            adjusted.setNanos(timestamp.getNanos());
            return adjusted;
        }
        return timestamp;
    }

    protected static Time toTime(DateTimeValue value) {
        return new Time(value.getHour(), value.getMinute(), value.getSecond());
    }

    /**
     * index is 0-based here and converted to the 1-based JDBC column.
     */
    protected Object getTimestampWithCalendar(ResultSet set, int index, boolean utc) throws SQLException {
        if (utc) {
            return set.getTimestamp(index + 1, utcCalendar);
        }
        return set.getTimestamp(index + 1);
    }

    protected static Expression getTableOfColumn(AbstractDatabaseCatalog node, int index) {
        if (node != null && index < node.createItems().size()) {
            Column column = node.createItems().get(index);
            return node.findSchema(column.getTable() == null ? null : column.getTable().getName());
        }
        return null;
    }

    protected Exception validateTransferMode(int mode, Context2 context) {
        // Only the first failing requirement is reported. null means every requested mode and
        // backup option is permitted by the host list.
        if (context.hasOperation(2)) {
            switch (mode) {
                case 2:
                    if (!supportsDml(8)) {
                        return new Exception("The 'UPSERT' transfer mode cannot proceed as it requires upsert capabilities.");
                    }
                    break;
                case 3:
                    if (!supportsDml(1)) {
                        return new Exception("The 'INSERT' transfer mode cannot proceed as it requires insert capabilities.");
                    }
                    break;
                case 4:
                    // 7 asks for CREATE, ALTER and DROP together.
                    if (supportsDdl(7) && supportsDml(1)) {
                        break;
                    }
                    return new Exception("The 'TEMP TABLE INSERT' transfer mode cannot proceed as it requires create, drop, rename and insert capabilities.");
                default:
                    // 5 asks for CREATE and DROP, and 16 asks for MERGE.
                    if (supportsDdl(5) && supportsDml(16)) {
                        break;
                    }
                    return new Exception("The 'TEMP TABLE MERGE' transfer mode cannot proceed as it requires create, drop and merge capabilities.");
            }
        }
        if (context.hasOperation(4) && !supportsDml(4)) {
            return new Exception("The 'GET DELETE' transfer mode cannot proceed as it requires delete capabilities.");
        }
        if (context.backupMode != 0) {
            // 6 asks for ALTER and DROP.
            if (context.hasOperation(1) && context.hasRenameBackup(1) && !supportsDdl(6)) {
                return new Exception("The 'RENAME BACKUP MANAGER' cannot proceed as it requires drop table and rename table capabilities.");
            }
            if (context.hasOperation(2) && context.hasRowsBackup(1) && (!supportsDdl(5) || !supportsDml(1))) {
                return new Exception("The 'ROWS BACKUP MANAGER' cannot proceed as it requires create table, drop table and insert-select capabilities.");
            }
        }
        return null;
    }

    protected String escapeQuotes(String text) {
        int length = text.length();
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            char current = text.charAt(i);
            if (current == '\'') {
                builder.append('\'');
            }
            builder.append(current);
        }
        return builder.toString();
    }

    /**
     * Maps metadata column types to Param directions: IN to 0, INOUT to 2, OUT to 1, RETURN to 3.
     * Anything else is treated as IN.
     */
    protected static int toParamDirection(int columnType) {
        if (columnType == DatabaseMetaData.procedureColumnIn) {
            return 0;
        }
        if (columnType == DatabaseMetaData.procedureColumnInOut) {
            return 2;
        }
        if (columnType == DatabaseMetaData.procedureColumnOut) {
            return 1;
        }
        if (columnType == DatabaseMetaData.procedureColumnReturn) {
            return 3;
        }
        return 0;
    }

    protected static boolean isNumericType(int type) {
        return type == Types.INTEGER || type == Types.BIGINT || type == Types.SMALLINT || type == Types.FLOAT || type == Types.DOUBLE || type == Types.DECIMAL || type == Types.TINYINT || type == 994 || type == 1005
                || type == 1004 || type == 995;
    }

    public static boolean isDateTimeType(int type) {
        return type == Types.TIME || type == Types.DATE || type == 132184 || type == Types.TIMESTAMP;
    }

    private Parameter2[] getProcParams(QueryRef query, ParamList params) throws Exception {
        if (params != null && params.size() != 0) {
            if (!StringUtils.parseBoolean(getConnectionProperty("validatestoredprocedureparameters"), true)) {
                return new Parameter2[params.size()];
            }
            String catalog = null;
            String schema = null;
            String name = null;
            ExprParser statement = query.getStatement();
            if (query.getType() == AbstractStatement.CALL) {
                Expression procedure = TokenParser.parseTableName(new ConnectionWrapper3(statement.getText()));
                catalog = procedure.getCatalog();
                schema = procedure.getSchema();
                name = procedure.getName();
            } else if (query.getStatement().getProcedureCall() != null) {
                Expression procedure = statement.getProcedureCall().getSchema();
                catalog = procedure.getCatalog();
                schema = procedure.getSchema();
                name = procedure.getName();
            } else if (statement.getFunctionCall() != null) {
                Expression procedure = statement.getFunctionCall().getSchema();
                catalog = procedure.getCatalog();
                schema = procedure.getSchema();
                name = procedure.getName();
            }
            if (name != null) {
                return getProcedureParameters2(catalog, schema, name);
            }
            return new Parameter2[params.size()];
        }
        return null;
    }

    private Vector fillDefaultPrecision(Vector types) {
        Vector result = new Vector<>();
        for (int i = 0; i < types.size(); i++) {
            TypeMapping mapping = (TypeMapping) types.get(i);
            // DECIMAL entries without defaults take the maximum scale as default precision and the
            // minimum scale as default scale.
            if (mapping.dataType == Types.DECIMAL && (mapping.defaultPrecision == null || mapping.defaultScale == null)) {
                mapping.defaultPrecision = mapping.maximumScale;
                mapping.defaultScale = mapping.minimumScale;
            }
            result.add(mapping);
        }
        return result;
    }

    private SchemaAccess toSchemaAccess(Connection2 cacheConnection) throws Exception {
        HashMap properties = new HashMap<>();
        for (String key : cacheConnection.getKeys()) {
            String value = cacheConnection.get(key);
            properties.put(StringUtils.toLowerCase(key), value);
        }
        String connectionString = buildConnectionString(properties);
        Hashtable settings = new Hashtable<>();
        putNonNull(settings, "storegmtdatetime", cacheConnection.get("convertdatetimetogmt"));
        putNonNull(settings, "datetimestringformat", cacheConnection.get("DateTimeStringFormat"));
        putNonNull(settings, "booleanasbit", cacheConnection.get("BooleanAsBit"));
        putNonNull(settings, "querypassthrough", cacheConnection.get("QueryPassthrough"));
        putNonNull(settings, "ignoretypeerrors", cacheConnection.get("ignoretypeerrors"));
        putNonNull(settings, "connectionstring", connectionString);
        putNonNull(settings, "commandtimeout", cacheConnection.get("cachecommandtimeout"));
        return new HashtableConfiguration(settings, dataConnection);
    }

    /**
     * Keys are stored lower-cased. A null value removes any existing entry instead of storing
     * null.
     */
    private static void putNonNull(Hashtable table, String key, String value) {
        String lowerKey = key.toLowerCase();
        if (value == null) {
            if (table.containsKey(lowerKey)) {
                table.remove(lowerKey);
            }
        } else {
            table.put(lowerKey, value);
        }
    }

    // shortens a name to the limit, appending a hash based suffix
    protected static String truncateName(String name, int maxLength) {
        String result = name;
        if (maxLength > 0 && result.length() > maxLength) {
            // A negative hash code prints as eight hex digits, so the suffix is then nine
            // characters instead of five. For example, a hash remainder of 300 gives "_012C".
            String suffix = "_" + String.format("%04X", Integer.valueOf(result.hashCode() % 65535));
            // The prefix is cut so that prefix plus suffix is exactly maxLength long. Two long
            // names that share a prefix therefore differ only through the hash suffix.
            String prefix = result.substring(0, maxLength - suffix.length());
            result = prefix + suffix;
        }
        return result;
    }

    /**
     * Unlike shortenTableName, this applies whatever limit is passed, with no check for a
     * non-positive value.
     */
    public static Expression truncateTableName(Expression table, int maxLength) {
        String name = table.getName();
        if (name.length() > maxLength) {
            String shortName = truncateName(name, maxLength);
            return Expression.builderFrom(table).setName(shortName).build();
        }
        return table;
    }

    class NameTuple {
        public String part1;
        public String part2;
        public String part3;
        public String part4;
        public String part5;

        public NameTuple(String part1, String part2, String part3, String part4, String part5) {
            this.part1 = part1;
            this.part2 = part2;
            this.part3 = part3;
            this.part4 = part4;
            this.part5 = part5;
        }
    }

    class BatchOperationsImpl implements BatchOperations {
        private AbstractRealDbDataAccess owner;
        private Logger4 logger;
        private int[] batchResults;
        private int batchCount;
        private PreparedStatement batchStatement;

        public BatchOperationsImpl(AbstractRealDbDataAccess owner, Logger4 logger) {
            this.owner = owner;
            this.logger = logger;
        }

        @Override
        public void addBatch(ResultHandle handle, ExprParser statement) throws Exception {
            addBatchWithParams(handle, statement, null);
        }

        @Override
        public void addBatchWithParams(ResultHandle handle, ExprParser statement, ParamList params) throws Exception {
            if (logger != null) {
                logger.log(5, LogCategory.BATCH.forConnection(owner.getUserConnectionId()).withTag("[RealDB Batch Manager]"),
                        "Add batch. SQL: {0}", statement.getText());
            }
            if (batchStatement == null) {
                // The statement is prepared from the first batch entry only. Later entries reuse
                // it and add just their parameters until clearBatch.
                batchResults = null;
                String sql = owner.buildSqlText(statement.getStatement());
                batchStatement = owner.connection.prepareStatement(sql);
                owner.applyQueryTimeout(batchStatement, owner.commandTimeout);
            }
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    owner.addQueryParam(batchStatement, params.get(i), i + 1);
                }
            }
            batchStatement.addBatch();
            batchCount++;
        }

        @Override
        public void clearBatch() throws Exception {
            if (logger != null) {
                logger.log(5, LogCategory.BATCH.forConnection(owner.getUserConnectionId()).withTag("[RealDB Batch Manager]"),
                        "Clearing the batch.");
            }
            if (batchStatement != null) {
                try {
                    batchStatement.clearBatch();
                } finally {
                    batchStatement.close();
                }
            }
            batchStatement = null;
            batchResults = null;
            batchCount = 0;
        }

        @Override
        public int[] executeBatch() throws Exception {
            if (logger != null) {
                logger.log(5, LogCategory.BATCH.forConnection(owner.getUserConnectionId()).withTag("[RealDB Batch Manager]"),
                        "Starting to executing batch.");
            }
            int affectedRows = 0;
            batchResults = null;
            if (batchStatement != null) {
                // executeBatch does not clear the statement, so further entries join the same
                // prepared statement.
                batchResults = batchStatement.executeBatch();
            }
            if (batchResults != null) {
                for (int i = 0; i < batchResults.length; i++) {
                    // Driver status codes such as negative "no info" values are summed as they
                    // are, so the logged total can be off.
                    affectedRows += batchResults[i];
                }
            }
            if (logger != null) {
                logger.log(5, LogCategory.BATCH.forConnection(owner.getUserConnectionId()).withTag("[RealDB Batch Manager]"),
                        "Executing batch is finished. Effected Rows: {0}", Integer.valueOf(affectedRows));
            }
            return batchResults;
        }

        @Override
        public int getBatchUpdateCount(int index) {
            // Indexes outside the last result, or a batch that was never executed, report 0.
            if (batchResults == null) {
                return 0;
            }
            if (index >= 0 && index < batchResults.length) {
                return batchResults[index];
            }
            return 0;
        }

        @Override
        public Exception getBatchError(int index) {
            return null;
        }

        @Override
        public int getBatchSize() {
            return batchCount;
        }
    }
}
