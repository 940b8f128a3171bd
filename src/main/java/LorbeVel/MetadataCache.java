package LorbeVel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Metadata cache that keeps the catalog hierarchy in a {@link MetadataStore}
 * and holds its own column, index, parameter and key caches.
 *
 * <p>Entries of the own caches are keyed by catalog, schema and object name;
 * the catalog hierarchy storage is delegated to {@link MetadataStore}.
 */
public class MetadataCache {
    // Sub-objects that back the cache
    /**
     * Per-catalog store; owns mode, scope and management of catalog entries.
     */
    private MetadataStore store;

    // Per-table / per-schema caches (not owned by MetadataStore)

    private Hashtable<String, TimedEntry> indexes = new Hashtable<String, TimedEntry>();
    private Hashtable<String, TimedEntry> columns = new Hashtable<String, TimedEntry>();
    private Hashtable<String, TimedEntry> spParameters = new Hashtable<String, TimedEntry>();
    private Hashtable<String, TimedEntry> functionParameters = new Hashtable<String, TimedEntry>();
    private Hashtable<String, TimedEntry> primaryKeys = new Hashtable<String, TimedEntry>();
    private Hashtable<String, TimedEntry> importedForeignKeys = new Hashtable<String, TimedEntry>();
    private Hashtable<String, TimedEntry> exportedForeignKeys = new Hashtable<String, TimedEntry>();

    // Bookkeeping

    private final String defaultCatalog;
    private final String defaultSchema;
    private int maxAge;
    private int refCount;

    // Lock objects

    private final Object rootKey;
    private final Object lock;

    // Synchronisation map for owned keys

    private Hashtable<String, Object> syncObjects = new Hashtable<String, Object>();

    // Settings, string pool and empty-result flag

    private Scope2 settings = null;

    private StringPool stringPool = new StringPool();
    private boolean emptyResultsAllowed = false;

    /**
     * Creates a metadata cache whose settings are taken from the specified connection.
     *
     * @param connection database connection used to seed repository defaults
     * @param maxAge maximum allowed age before entries are treated as stale
     */
    public MetadataCache(Connection2 connection, int maxAge) {
        this(connection, maxAge, new Object(), new Object());
    }

    private MetadataCache(Connection2 connection, int maxAge, Object rootKey, Object lock) {
        this(maxAge, connection.getCatalog(), connection.getSchema(), readOptions(connection), rootKey, lock);
    }

    private MetadataCache(int maxAge, String defaultCatalog, String defaultSchema, Scope2 options) {
        this(maxAge, defaultCatalog, defaultSchema, options, new Object(), new Object());
    }

    private MetadataCache(int maxAge, String defaultCatalog, String defaultSchema, Scope2 options, Object rootKey, Object lock) {
        this.defaultCatalog = defaultCatalog;
        this.defaultSchema = defaultSchema;
        this.maxAge = maxAge;
        this.refCount = 1;
        settings = new Scope2();
        settings.fullMetadata = options.fullMetadata;
        settings.connectionOption = options.connectionOption;
        settings.multipleSchemas = options.multipleSchemas;
        settings.multipleCatalogs = options.multipleCatalogs;

        store = new MetadataStore(settings);

        this.rootKey = rootKey;
        this.lock = lock;
    }

    /**
     * Creates a metadata cache for the connection with an age threshold of -1.
     *
     * @param connection database connection used to seed the cache
     * @return a new connection-backed metadata cache
     */
    public static MetadataCache create(Connection2 connection) {
        return new MetadataCache(connection, -1);
    }

    /**
     * Creates a connection-backed cache instance using the supplied age threshold
     * that shares the lock objects of this instance.
     *
     * @param connection database connection used to seed the cache
     * @param maxAge maximum allowed age before entries are treated as stale
     * @return a new connection-backed metadata cache
     */
    public MetadataCache createWith(Connection2 connection, int maxAge) {
        return new MetadataCache(connection, maxAge, rootKey, lock);
    }

    /**
     * Creates a new cache instance that shares the lock objects of this instance.
     *
     * @param connection database connection used to seed the shared cache
     * @return a shared metadata cache for the supplied connection
     */
    public MetadataCache createShared(Connection2 connection) {
        return new MetadataCache(connection, -1, rootKey, lock);
    }

    /**
     * Normalises null object names to an empty string and upper-cases the rest.
     *
     * @param name name to normalise
     * @return normalised name, never {@code null}
     */
    public static String normalizeName(String name) {
        return (name == null ? "" : name.toUpperCase());
    }

    /**
     * Builds the delimited cache key used by the table-oriented metadata maps.
     *
     * @param catalog catalog name as supplied
     * @param schema schema name as supplied
     * @param table table name or {@code null} for container-level keys
     * @return normalised cache key
     */
    public static String buildKey(String catalog, String schema, String table) {
        String baseKey = null;
        if (catalog != null) {
            if (schema != null) {
                if (table != null) {
                    baseKey = catalog + "\u0000" + schema + "\u0000" + table + "\u0000";
                } else {
                    baseKey = catalog + "\u0000" + schema + "\u0000" + "\u0000";
                }
            } else {
                if (table != null) {
                    baseKey = catalog + "\u0000" + "\u0000" + table + "\u0000";
                } else {
                    baseKey = catalog + "\u0000" + "\u0000" + "\u0000";
                }
            }
        } else {
            if (schema != null) {
                if (table != null) {
                    baseKey = "\u0000" + schema + "\u0000" + table + "\u0000";
                } else {
                    baseKey = "\u0000" + schema + "\u0000" + "\u0000";
                }
            } else {
                if (table != null) {
                    baseKey = "\u0000" + "\u0000" + table + "\u0000";
                } else {
                    baseKey = "\u0000" + "\u0000" + "\u0000";
                }
            }
        }
        return baseKey.toUpperCase();
    }

    /**
     * Stores catalog metadata entries in the backing catalog store.
     *
     * @param catalogs catalogs to cache
     */
    public void putCatalogs(Catalog[] catalogs) {
        for (int i = 0; i < catalogs.length; i++) {
            store.put(MetadataType.Catalogs, catalogs[i].getName(), null, null, new CatalogMetadata(catalogs[i], settings));
        }
    }

    /**
     * Returns the cached catalog list, or {@code null} if unavailable.
     *
     * @return cached catalogs for this cache scope
     */
    public Catalog[] getCatalogs() {
        List list = store.find(MetadataType.Catalogs, null, null, null, null);
        if (list != null) {
            Catalog[] catalogs = new Catalog[list.size()];
            for (int i = 0; i < catalogs.length; i++) {
                catalogs[i] = (Catalog) list.get(i);
            }
            return catalogs;
        } else {
            return null;
        }
    }

    /**
     * Stores schema metadata entries for the specified catalog.
     *
     * @param catalog catalog containing the schemas
     * @param schemas schemas to cache
     */
    public void putSchemas(String catalog, Schema[] schemas) {
        for (int i = 0; i < schemas.length; i++) {
            Schema schema = schemas[i];
            String key = resolveCatalog(catalog, schema.getCatalog());
            String name = schema.getName();
            store.put(MetadataType.Schemas, key, null, name, schema);
        }
    }

    /**
     * Returns cached schemas for the specified catalog.
     *
     * @param catalog catalog used as the cache scope
     * @return cached schemas for the catalog
     */
    public Schema[] getSchemas(String catalog) {
        List list = store.find(MetadataType.Schemas, catalog, null, null, null);
        if (list != null) {
            Schema[] schemas = new Schema[list.size()];
            for (int i = 0; i < schemas.length; i++) {
                schemas[i] = (Schema) list.get(i);
            }
            return schemas;
        } else {
            return null;
        }
    }

    /**
     * Stores table metadata for the supplied catalog and schema.
     *
     * @param catalog catalog scope
     * @param schema schema scope
     * @param tables tables to cache
     */
    public void putTables(String catalog, String schema, TableInfo[] tables) {
        for (int i = 0; i < tables.length; i++) {
            TableInfo table = tables[i];
            String key = resolveCatalog(catalog, table.getCatalog());
            String tableSchemaRoot = resolveSchema(schema, table.getSchema());
            store.put(MetadataType.Tables, key, tableSchemaRoot, table.getName(), table);
        }
    }

    /**
     * Returns cached tables for the supplied catalog, schema, table and type filters.
     *
     * @param catalog catalog scope
     * @param schema schema scope
     * @param table table name
     * @param types table type filters
     * @return cached tables, or {@code null} when no matching metadata were found
     */
    public TableInfo[] getTables(String catalog, String schema, String table, String[] types) {
        catalog = ((catalog != null || settings.multipleCatalogs) ? catalog : defaultCatalog);
        schema = ((schema != null || settings.multipleSchemas) ? schema : defaultSchema);

        List list = store.find(MetadataType.Tables, catalog, schema, table, types);
        if (list != null) {
            List filteredList = new ArrayList(list.size());
            for (int i = 0; i < list.size(); i++) {
                TableInfo tableInfo = (TableInfo) list.get(i);
                if (types == null || TextUtil.contains(types, tableInfo.getType()))
                    filteredList.add(tableInfo);
            }
            return (TableInfo[]) filteredList.toArray(new TableInfo[filteredList.size()]);
        } else {
            return null;
        }
    }

    /**
     * Stores stored-procedure metadata for the supplied search scope.
     *
     * @param catalog catalog scope
     * @param schema schema scope
     * @param procedures procedures to cache
     */
    public void putProcedures(String catalog, String schema, FunctionInfo[] procedures) {
        for (int i = 0; i < procedures.length; i++) {
            FunctionInfo procedure = procedures[i];
            String key = resolveCatalog(catalog, procedure.getCatalog());
            String proceduresSchemaRoot = resolveSchema(schema, procedure.getSchema());
            store.put(MetadataType.Procedures, key, proceduresSchemaRoot, procedure.getName(), procedure);
        }
    }

    /**
     * Returns cached stored procedures for the supplied catalog, schema and procedure filters.
     *
     * @param catalog catalog scope
     * @param schema schema scope
     * @param procedure procedure name
     * @return cached procedures, or {@code null} when no matching metadata were found
     */
    public FunctionInfo[] getProcedures(String catalog, String schema, String procedure) {
        catalog = ((catalog != null || settings.multipleCatalogs) ? catalog : defaultCatalog);
        schema = ((schema != null || settings.multipleSchemas) ? schema : defaultSchema);

        List list = store.find(MetadataType.Procedures, catalog, schema, procedure, null);
        if (list != null) {
            FunctionInfo[] procs = new FunctionInfo[list.size()];
            for (int i = 0; i < procs.length; i++) {
                procs[i] = (FunctionInfo) list.get(i);
            }
            return procs;
        } else {
            return null;
        }
    }

    /**
     * Stores user-defined function metadata for the supplied search scope.
     *
     * @param catalog catalog scope
     * @param schema schema scope
     * @param functions functions to cache
     */
    public void putFunctions(String catalog, String schema, FunctionInfo[] functions) {
        for (int i = 0; i < functions.length; i++) {
            FunctionInfo function = functions[i];
            String key = resolveCatalog(catalog, function.getCatalog());
            String schemaRoot = resolveSchema(schema, function.getSchema());
            store.put(MetadataType.Functions, key, schemaRoot, function.getName(), function);
        }
    }

    /**
     * Returns cached user-defined functions for the supplied catalog, schema and function filters.
     *
     * @param catalog catalog scope
     * @param schema schema scope
     * @param function function name
     * @return cached functions, or {@code null} when no matching metadata were found
     */
    public FunctionInfo[] getFunctions(String catalog, String schema, String function) {
        catalog = ((catalog != null || settings.multipleCatalogs) ? catalog : defaultCatalog);
        schema = ((schema != null || settings.multipleSchemas) ? schema : defaultSchema);

        List list = store.find(MetadataType.Functions, catalog, schema, function, null);
        if (list != null) {
            FunctionInfo[] funcs = new FunctionInfo[list.size()];
            for (int i = 0; i < funcs.length; i++) {
                funcs[i] = (FunctionInfo) list.get(i);
            }
            return funcs;
        } else {
            return null;
        }
    }

    /**
     * Returns cached columns for the supplied table coordinates.
     *
     * @param catalog catalog scope
     * @param schema schema scope
     * @param table table name
     * @return cached columns, {@code null}, or an empty array once full column
     *         metadata are configured and have been stored
     */
    public ColumnSpec[] getColumns(String catalog, String schema, String table) {
        catalog = (catalog != null ? catalog : defaultCatalog);
        schema = (schema != null ? schema : defaultSchema);
        String key = buildKey(catalog, schema, table);
        boolean needFind =
                (TextUtil.isEmpty(catalog) || TextUtil.isEmpty(schema) || TextUtil.isEmpty(table));
        if (!needFind) {
            if (columns.containsKey(key)) {
                return (ColumnSpec[]) columns.get(key).value;
            }
        } // if
        else {
            String catalogPattern = TextUtil.toPattern(catalog);
            String schemaPattern = TextUtil.toPattern(schema);
            String tablePattern = TextUtil.toPattern(table);
            List list = null;
            Enumeration e = columns.keys();
            while (e.hasMoreElements()) {
                key = (String) e.nextElement();
                String[] parts = TextUtil.split(key, false, "\u0000", false);
                boolean mismatch =
                        ((!TextUtil.isEmpty(catalogPattern)) && (!TextUtil.matches(parts[0], catalogPattern))) ||
                                ((!TextUtil.isEmpty(schemaPattern)) && (!TextUtil.matches(parts[1], schemaPattern))) ||
                                ((!TextUtil.isEmpty(tablePattern)) && (!TextUtil.matches(parts[2], tablePattern)));
                if (!mismatch) {
                    if (list == null) {
                        list = new ArrayList();
                    }
                    ColumnSpec[] cols =
                            (ColumnSpec[]) columns.get(key).value;
                    for (ColumnSpec col : cols) {
                        list.add(col);
                    }
                }
            }
            if (list != null)
                return (ColumnSpec[]) list.toArray(new ColumnSpec[list.size()]);
        }

        if (emptyResultsAllowed) {
            return new ColumnSpec[0];
        } else {
            return null;
        }
    }

    /**
     * Returns cached stored-procedure parameters for the supplied procedure coordinates.
     *
     * @param catalog catalog scope
     * @param schema schema scope
     * @param procedure procedure name
     * @return cached procedure parameters, or {@code null}
     */
    public Parameter2[] getSpParameters(String catalog, String schema, String procedure) {
        catalog = (catalog != null ? catalog : defaultCatalog);
        schema = (schema != null ? schema : defaultSchema);
        String key = buildKey(catalog, schema, procedure);
        if (spParameters.containsKey(key)) {
            return (Parameter2[]) spParameters.get(key).value;
        } else {
            return null;
        }
    }

    /**
     * Returns cached user-defined-function parameters for the supplied function coordinates.
     *
     * @param catalog catalog scope
     * @param schema schema scope
     * @param function function name
     * @return cached function parameters, or {@code null}
     */
    public Parameter2[] getFunctionParameters(String catalog, String schema, String function) {
        catalog = (catalog != null ? catalog : defaultCatalog);
        schema = (schema != null ? schema : defaultSchema);
        String key = buildKey(catalog, schema, function);
        if (functionParameters.containsKey(key)) {
            return (Parameter2[]) functionParameters.get(key).value;
        } else {
            return null;
        }
    }

    /**
     * Returns cached indexes for the supplied table coordinates.
     *
     * @param catalog catalog scope
     * @param schema schema scope
     * @param table table name
     * @return cached indexes, or {@code null}
     */
    public Index[] getIndexes(String catalog, String schema, String table) {
        catalog = (catalog != null ? catalog : defaultCatalog);
        schema = (schema != null ? schema : defaultSchema);
        String key = buildKey(catalog, schema, table);
        if (indexes.containsKey(key)) {
            return (Index[]) indexes.get(key).value;
        } else {
            return null;
        }
    }

    /**
     * Stores indexes for the specified table coordinates.
     *
     * @param catalog catalog scope supplied by the caller
     * @param schema schema scope supplied by the caller
     * @param table table name
     * @param indexes indexes to cache
     */
    public void putIndexes(String catalog, String schema, String table, Index[] indexes) {
        if (indexes == null || indexes.length == 0) {
            storeIndexes(buildKey(resolveCatalog(catalog, (String) null), resolveSchema(schema, (String) null), table), new Index[0]);
            return;
        }

        String resolvedCatalog = resolveCatalog(catalog, indexes[0].getCatalog());
        String resolvedSchema = resolveSchema(schema, indexes[0].getSchema());
        String key = buildKey(resolvedCatalog, resolvedSchema, table);
        storeIndexes(key, indexes);
    }

    /**
     * Stores columns for the specified table coordinates.
     *
     * @param catalog catalog scope supplied by the caller
     * @param schema schema scope supplied by the caller
     * @param table table name
     * @param columns columns to cache
     */
    public void putColumns(String catalog, String schema, String table, ColumnSpec[] columns) {
        List list;
        if (columns == null || columns.length == 0) {
            storeColumns(buildKey(resolveCatalog(catalog, (String) null), resolveSchema(schema, (String) null), table), new ColumnSpec[0]);
        } else {
            if (table == null || (catalog == null && settings.multipleCatalogs) || (schema == null && settings.multipleSchemas)) {
                // Group the columns by their own table coordinates
                Hashtable tempHash = new Hashtable();
                int listCount = columns == null ? 0 : columns.length;
                for (int i = 0; i < listCount; i++) {
                    ColumnSpec column = columns[i];
                    String key = buildKey(resolveCatalog(catalog, column.getCatalog()), resolveSchema(schema, column.getSchema()), column.getTable());

                    if (tempHash.containsKey(key))
                        list = (List) tempHash.get(key);
                    else {
                        list = new ArrayList();
                        tempHash.put(key, list);
                    }
                    list.add(column);
                }
                Enumeration enumeration = tempHash.keys();
                while (enumeration.hasMoreElements()) {
                    String key = (String) enumeration.nextElement();
                    list = (List) tempHash.get(key);
                    storeColumns(key, (ColumnSpec[]) list.toArray(new ColumnSpec[list.size()]));
                }
            } else
                storeColumns(buildKey(resolveCatalog(catalog, columns[0].getCatalog()), resolveSchema(schema, columns[0].getSchema()), table), columns);
            if (TextUtil.indexOf(settings.fullMetadata, "Columns") > -1)
                this.emptyResultsAllowed = true;
        }
    }

    /**
     * Stores stored-procedure parameters for the specified procedure coordinates.
     *
     * @param catalog catalog scope supplied by the caller
     * @param schema schema scope supplied by the caller
     * @param procedure procedure name
     * @param parameters parameters to cache
     */
    public void putSpParameters(String catalog, String schema, String procedure, Parameter2[] parameters) {
        if (parameters == null || parameters.length == 0) {
            storeSpParameters(buildKey(resolveCatalog(catalog, (String) null), resolveSchema(schema, (String) null), procedure), new Parameter2[0]);
        } else
            storeSpParameters(buildKey(resolveCatalog(catalog, parameters[0].getCatalog()), resolveSchema(schema, parameters[0].getSchema()), procedure), parameters);
    }

    /**
     * Stores user-defined-function parameters for the specified function coordinates.
     *
     * @param catalog catalog scope supplied by the caller
     * @param schema schema scope supplied by the caller
     * @param function function name
     * @param parameters parameters to cache
     */
    public void putFunctionParameters(String catalog, String schema, String function, Parameter2[] parameters) {
        if (parameters == null || parameters.length == 0) {
            storeFunctionParameters(buildKey(resolveCatalog(catalog, (String) null), resolveSchema(schema, (String) null), function), new Parameter2[0]);
        } else
            storeFunctionParameters(buildKey(resolveCatalog(catalog, parameters[0].getCatalog()), resolveSchema(schema, parameters[0].getSchema()), function), parameters);
    }

    /**
     * Records the fill state of a metadata container.
     *
     * @param type metadata type that completed loading
     * @param catalog catalog scope
     * @param schema schema scope
     * @param types table types used while loading tables
     * @param state fill state to record
     */

    public void putMetadata(MetadataType type, String catalog, String schema, String[] types, FillState state) {
        if (type == MetadataType.Catalogs)
            setCatalogMode(state);
        else if (type == MetadataType.Schemas)
            setSchemaMode(catalog, state);
        else if (type == MetadataType.Tables)
            applyTableMode(catalog, schema, types, state);
        else if (type == MetadataType.Procedures)
            setProcedureMode(catalog, schema, state);
        else if (type == MetadataType.Functions)
            setFunctionMode(catalog, schema, state);
    }

    /**
     * Returns whether the requested metadata are present and current in the cache.
     *
     * @param type metadata type to check
     * @param catalog catalog scope
     * @param schema schema scope
     * @param table table name
     * @return {@code true} if the requested metadata are cached and current
     */
    public boolean isCached(MetadataType type, String catalog, String schema, String table) {
        if (type == MetadataType.Catalogs ||
                type == MetadataType.Schemas ||
                type == MetadataType.Tables ||
                type == MetadataType.Views ||
                type == MetadataType.Procedures ||
                type == MetadataType.Functions)
            return store.isCurrent(maxAge);
        else if (table != null) {
            if (catalog != null) {
                schema = schema == null ? defaultSchema : schema;
                String key = buildKey(catalog, schema, table);
                if (type == MetadataType.Columns) {
                    if (columns.containsKey(key)) {
                        TimedEntry entry = columns.get(key);
                        if (entry == null) {
                            return true;
                        } else {
                            return !entry.isExpired(maxAge);
                        }
                    }
                } else if (type == MetadataType.Indexes) {
                    if (indexes.containsKey(key)) {
                        TimedEntry entry = indexes.get(key);
                        if (entry == null) {
                            return true;
                        } else {
                            return entry.isExpired(maxAge);
                        }
                    }
                } else if (type == MetadataType.SpParameters) {
                    if (spParameters.containsKey(key)) {
                        TimedEntry entry = spParameters.get(key);
                        if (entry == null) {
                            return true;
                        } else {
                            return entry.isExpired(maxAge);
                        }
                    }
                } else if (type == MetadataType.FunctionParameters) {
                    if (functionParameters.containsKey(key)) {
                        TimedEntry entry = functionParameters.get(key);
                        if (entry == null) {
                            return true;
                        } else {
                            return entry.isExpired(maxAge);
                        }
                    }
                } else if (type == MetadataType.PrimaryKeys) {
                    if (primaryKeys.containsKey(key)) {
                        TimedEntry entry = primaryKeys.get(key);
                        if (entry == null) {
                            return true;
                        } else {
                            return entry.isExpired(maxAge);
                        }
                    }
                } else if (type == MetadataType.ImportedForeignKeys) {
                    if (importedForeignKeys.containsKey(key)) {
                        TimedEntry entry = importedForeignKeys.get(key);
                        if (entry == null) {
                            return true;
                        } else {
                            return entry.isExpired(maxAge);
                        }
                    }
                } else if (type == MetadataType.ExportedForeignKeys) {
                    if (exportedForeignKeys.containsKey(key)) {
                        TimedEntry entry = exportedForeignKeys.get(key);
                        if (entry == null) {
                            return true;
                        } else {
                            return entry.isExpired(maxAge);
                        }
                    }
                }
            } else {
                String partialKey;
                if (schema == null) {
                    partialKey = buildKey(null, null, table);
                    partialKey = partialKey.substring(2);
                } else {
                    partialKey = buildKey(null, schema, table);
                    partialKey = partialKey.substring(1);
                }

                if (type == MetadataType.Columns) {
                    Enumeration e = columns.keys();
                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        if (TextUtil.endsWith(key, partialKey, false)) {
                            TimedEntry entry = columns.get(key);
                            if (entry == null) {
                                return true;
                            } else {
                                return !entry.isExpired(maxAge);
                            }
                        }
                    }
                } else if (type == MetadataType.Indexes) {
                    Enumeration e = indexes.keys();
                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        if (TextUtil.endsWith(key, partialKey, false)) {
                            TimedEntry entry = indexes.get(key);
                            if (entry == null) {
                                return true;
                            } else {
                                return entry.isExpired(maxAge);
                            }
                        }
                    }
                } else if (type == MetadataType.SpParameters) {
                    Enumeration e = spParameters.keys();
                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        if (TextUtil.endsWith(key, partialKey, false)) {
                            TimedEntry entry = spParameters.get(key);
                            if (entry == null) {
                                return true;
                            } else {
                                return entry.isExpired(maxAge);
                            }
                        }
                    }
                } else if (type == MetadataType.FunctionParameters) {
                    Enumeration e = functionParameters.keys();
                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        if (TextUtil.endsWith(key, partialKey, false)) {
                            TimedEntry entry = functionParameters.get(key);
                            if (entry == null) {
                                return true;
                            } else {
                                return entry.isExpired(maxAge);
                            }
                        }
                    }
                } else if (type == MetadataType.PrimaryKeys) {
                    Enumeration e = primaryKeys.keys();
                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        if (TextUtil.endsWith(key, partialKey, false)) {
                            TimedEntry entry = primaryKeys.get(key);
                            if (entry == null) {
                                return true;
                            } else {
                                return entry.isExpired(maxAge);
                            }
                        }
                    }
                } else if (type == MetadataType.ImportedForeignKeys) {
                    Enumeration e = importedForeignKeys.keys();
                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        if (TextUtil.endsWith(key, partialKey, false)) {
                            TimedEntry entry = importedForeignKeys.get(key);
                            if (entry == null) {
                                return true;
                            } else {
                                return entry.isExpired(maxAge);
                            }
                        }
                    }
                } else if (type == MetadataType.ExportedForeignKeys) {
                    Enumeration e = exportedForeignKeys.keys();
                    while (e.hasMoreElements()) {
                        String key = (String) e.nextElement();
                        if (TextUtil.endsWith(key, partialKey, false)) {
                            TimedEntry entry = exportedForeignKeys.get(key);
                            if (entry == null) {
                                return true;
                            } else {
                                return entry.isExpired(maxAge);
                            }
                        }
                    }
                }
            }
        } else {
            String partialKey;
            if (catalog != null) {
                if (schema != null) {
                    partialKey = buildKey(catalog, schema, null);
                    partialKey = partialKey.substring(0, partialKey.length() - 1);
                } else {
                    partialKey = buildKey(catalog, null, null);
                    partialKey = partialKey.substring(0, partialKey.length() - 2);
                }
            } else {
                partialKey = buildKey(catalog, null, null);
                partialKey = partialKey.substring(0, partialKey.length() - 3);
            }

            if (type == MetadataType.Columns) {
                Enumeration e = columns.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    if (TextUtil.startsWith(key, partialKey, false)) {
                        TimedEntry entry = columns.get(key);
                        if (entry == null) {
                            return true;
                        } else {
                            return !entry.isExpired(maxAge);
                        }
                    }
                }
            } else if (type == MetadataType.Indexes) {
                Enumeration e = indexes.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    if (TextUtil.startsWith(key, partialKey, false)) {
                        TimedEntry entry = indexes.get(key);
                        if (entry == null) {
                            return true;
                        } else {
                            return entry.isExpired(maxAge);
                        }
                    }
                }
            } else if (type == MetadataType.SpParameters) {
                Enumeration e = spParameters.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    if (TextUtil.startsWith(key, partialKey, false)) {
                        TimedEntry entry = spParameters.get(key);
                        if (entry == null) {
                            return true;
                        } else {
                            return entry.isExpired(maxAge);
                        }
                    }
                }
            } else if (type == MetadataType.FunctionParameters) {
                Enumeration e = functionParameters.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    if (TextUtil.startsWith(key, partialKey, false)) {
                        TimedEntry entry = functionParameters.get(key);
                        if (entry == null) {
                            return true;
                        } else {
                            return entry.isExpired(maxAge);
                        }
                    }
                }
            } else if (type == MetadataType.PrimaryKeys) {
                Enumeration e = primaryKeys.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    if (TextUtil.startsWith(key, partialKey, false)) {
                        TimedEntry entry = primaryKeys.get(key);
                        if (entry == null) {
                            return true;
                        } else {
                            return entry.isExpired(maxAge);
                        }
                    }
                }
            } else if (type == MetadataType.ImportedForeignKeys) {
                Enumeration e = importedForeignKeys.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    if (TextUtil.startsWith(key, partialKey, false)) {
                        TimedEntry entry = importedForeignKeys.get(key);
                        if (entry == null) {
                            return true;
                        } else {
                            return entry.isExpired(maxAge);
                        }
                    }
                }
            } else if (type == MetadataType.ExportedForeignKeys) {
                Enumeration e = exportedForeignKeys.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    if (TextUtil.startsWith(key, partialKey, false)) {
                        TimedEntry entry = exportedForeignKeys.get(key);
                        if (entry == null) {
                            return true;
                        } else {
                            return entry.isExpired(maxAge);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Invalidates cached metadata for the specified coordinates.
     *
     * @param type metadata type to invalidate
     * @param catalog catalog scope
     * @param schema schema scope
     * @param table table name
     */

    public void invalidate(MetadataType type, String catalog, String schema, String table) {
        final String[] k = defaultsFor(type, catalog, schema, table);
        final Object rootLock = getRootLock(type, catalog, schema, table);
        switch (type) {
            case Catalogs:
            case Schemas:
            case Tables:
            case Procedures:
            case Functions: {
                synchronized (rootLock) {
                    store.remove(type, k[0], k[1], k[2]);
                    settings.reset();
                }
            }
            break;
            case Columns: {
                String key = buildKey(k[0], k[1], k[2]);
                if (columns.containsKey(key)) {
                    synchronized (rootLock) {
                        if (columns.containsKey(key)) {
                            Hashtable newCols = (Hashtable) columns.clone();
                            newCols.remove(key);
                            columns = newCols;
                        }
                    }
                }
            }
            break;
            case Indexes: {
                String key = buildKey(k[0], k[1], k[2]);
                if (indexes.containsKey(key)) {
                    synchronized (rootLock) {
                        if (indexes.containsKey(key)) {
                            Hashtable newIdx = (Hashtable) indexes.clone();
                            newIdx.remove(key);
                            indexes = newIdx;
                        }
                    }
                }
            }
            break;
            case SpParameters: {
                String key = buildKey(k[0], k[1], k[2]);
                if (spParameters.containsKey(key)) {
                    synchronized (rootLock) {
                        if (spParameters.containsKey(key)) {
                            Hashtable newCols = (Hashtable) spParameters.clone();
                            newCols.remove(key);
                            spParameters = newCols;
                        }
                    }
                }
            }
            break;
            case FunctionParameters: {
                String key = buildKey(k[0], k[1], k[2]);
                if (functionParameters.containsKey(key)) {
                    synchronized (rootLock) {
                        if (functionParameters.containsKey(key)) {
                            Hashtable newCols = (Hashtable) functionParameters.clone();
                            newCols.remove(key);
                            functionParameters = newCols;
                        }
                    }
                }
            }
            break;
            case PrimaryKeys: {
                String key = buildKey(k[0], k[1], k[2]);
                if (primaryKeys.containsKey(key)) {
                    synchronized (rootLock) {
                        if (primaryKeys.containsKey(key)) {
                            Hashtable newCols = (Hashtable) primaryKeys.clone();
                            newCols.remove(key);
                            primaryKeys = newCols;
                        }
                    }
                }
            }
            break;
            case ImportedForeignKeys: {
                String key = buildKey(k[0], k[1], k[2]);
                if (importedForeignKeys.containsKey(key)) {
                    synchronized (rootLock) {
                        if (importedForeignKeys.containsKey(key)) {
                            Hashtable newCols = (Hashtable) importedForeignKeys.clone();
                            newCols.remove(key);
                            importedForeignKeys = newCols;
                        }
                    }
                }
            }
            break;
            case ExportedForeignKeys: {
                String key = buildKey(k[0], k[1], k[2]);
                if (exportedForeignKeys.containsKey(key)) {
                    synchronized (rootLock) {
                        if (exportedForeignKeys.containsKey(key)) {
                            Hashtable newCols = (Hashtable) exportedForeignKeys.clone();
                            newCols.remove(key);
                            exportedForeignKeys = newCols;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears every cached metadata entry tracked by the backing store.
     */
    public void clearAll() {
        store.clear();
    }

    /**
     * Returns the lock object that owns the requested metadata coordinates.
     *
     * @param type metadata type being processed
     * @param catalog catalog scope
     * @param schema schema scope
     * @param table table name
     * @return lock object for the requested metadata scope
     */
    public Object getLock(MetadataType type, String catalog, String schema, String table) {
        if (type == MetadataType.Root)  // Represents the entire hierarchy
            return this.rootKey;
        String[] k = defaultsFor(type, catalog, schema, table);
        String key = buildKey(k[0], k[1], k[2]);
        if (!syncObjects.containsKey(key)) {
            synchronized (syncObjects) {
                if (!syncObjects.containsKey(key)) {
                    Object o = new Object();
                    syncObjects.put(key, o);
                }
            } // synchronized
        } // if
        return syncObjects.get(key);
    }

    /**
     * Returns the shared lock used while invalidating cache entries.
     *
     * @param type metadata type being processed
     * @param catalog catalog scope
     * @param schema schema scope
     * @param table table name
     * @return shared root lock
     */
    public Object getRootLock(MetadataType type, String catalog, String schema, String table) {
        return lock;
    }

    /**
     * Updates the table fill mode when the requested metadata type is tables.
     *
     * @param type metadata type to update
     * @param state new cache acquisition mode
     */
    public void setTableMode(MetadataType type, FillState state) {
        if (type == MetadataType.Tables)
            settings.tableMode = state;
    }

    /** Increments the reference count for this cache instance. */
    public void acquire() {
        this.refCount++;
    }

    /** Decrements the reference count for this cache instance. */
    public void release() {
        this.refCount--;
    }

    /**
     * Returns a copy of the cache state.
     *
     * <p>The copy gets a copy of the catalog store and new maps holding the
     * per-table entries, keeps the default catalog/schema names and uses its
     * own lock objects.
     *
     * @return new cache instance containing copied state
     */
    public MetadataCache copy() {
        MetadataCache clone = new MetadataCache(maxAge, defaultCatalog, defaultSchema, settings);

        clone.store = store.copy();

        clone.indexes = new Hashtable(indexes);
        clone.columns = new Hashtable(columns);
        clone.spParameters = new Hashtable(spParameters);
        clone.functionParameters = new Hashtable(functionParameters);
        clone.primaryKeys = new Hashtable(primaryKeys);
        clone.importedForeignKeys = new Hashtable(importedForeignKeys);
        clone.exportedForeignKeys = new Hashtable(exportedForeignKeys);

        return clone;
    }

    static Map synchronizedCopy(Map map) {
        Map mapClone = new LinkedHashMap();
        synchronized (map) {
            Set mapEntries = map.entrySet();
            Iterator iter = mapEntries.iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                mapClone.put(entry.getKey(), entry.getValue());
            }
        } // synchronized
        return Collections.synchronizedMap(mapClone);
    }

    private void storeColumns(String key, ColumnSpec[] columns2) {
        ColumnSpec[] storedColumns = new ColumnSpec[columns2.length];
        for (int i = 0; i < columns2.length; i++) {
            ColumnSpec column = columns2[i];
            List list = column.getTypeInfoList() == null ? null : new ArrayList(column.getTypeInfoList());
            if (list != null) {
                for (int j = 0; j < list.size(); j += 2) {
                    String val = (String) list.get(j);
                    list.set(j, stringPool.intern(val));
                }
            }
            storedColumns[i] =
                    new ColumnSpec(
                            column.getId(),
                            stringPool.intern(column.getCatalog()),
                            stringPool.intern(column.getSchema()),
                            stringPool.intern(column.getTable()),
                            column.getColumn(),
                            column.getDataType(),
                            column.getDecimalDigits(),
                            column.getPrecision(),
                            column.getScale(),
                            column.getRadix(),
                            column.isUnsigned(),
                            column.isAutoIncrement(),
                            column.isNullable(),
                            column.isSearchable(),
                            column.isCaseSensitive(),
                            column.isFixedScale(),
                            column.isReadOnly(),
                            stringPool.intern(column.getDefaultValue()),
                            stringPool.intern(column.getComment()),
                            list);
        }

        TimedEntry entry = new TimedEntry();
        entry.value = storedColumns;
        entry.timestamp = System.currentTimeMillis();
        columns.put(key, entry);
    }

    private void storeIndexes(String key, Index[] indexes2) {
        TimedEntry entry = new TimedEntry();
        entry.value = indexes2;
        entry.timestamp = System.currentTimeMillis();
        indexes.put(key, entry);
    }

    private void storeSpParameters(String key, Parameter2[] parameters) {
        TimedEntry entry = new TimedEntry();
        entry.value = parameters;
        entry.timestamp = System.currentTimeMillis();
        spParameters.put(key, entry);
    }

    private void storeFunctionParameters(String key, Parameter2[] parameters) {
        TimedEntry entry = new TimedEntry();
        entry.value = parameters;
        entry.timestamp = System.currentTimeMillis();
        functionParameters.put(key, entry);
    }

    private void setCatalogMode(FillState state) {
        if (store.mode != FillState.Full)
            store.mode = state;
    }

    private void setSchemaMode(String catalog, FillState state) {
        CatalogMetadata entry;
        if (catalog == null) {
            List list = store.entries();
            for (int i = 0; i < list.size(); i++) {
                entry = (CatalogMetadata) list.get(i);
                if (entry.state != FillState.Full)
                    entry.state = state;
            }
        } else {
            entry = store.entry(catalog);
            if ((entry != null && entry.state != FillState.Full))
                entry.state = state;
        }
    }

    /**
     * Applies a table fill mode across one or all catalogs in the store.
     *
     * @param catalog catalog to update, or {@code null} for all catalogs
     * @param schema schema scope to update
     * @param types table types to update
     * @param state fill state to apply
     */
    public void applyTableMode(String catalog, String schema, String[] types, FillState state) {
        if (catalog == null) {
            List list = store.entries();
            for (int i = 0; i < list.size(); i++) {
                CatalogMetadata entry = (CatalogMetadata) list.get(i);
                entry.applyTableMode(schema, types, state);
            }
        } else {
            CatalogMetadata entry = store.entry(catalog);
            if (entry != null)
                entry.applyTableMode(schema, types, state);
        }
    }

    private void setProcedureMode(String catalog, String schema, FillState state) {
        if (catalog == null) {
            List list = store.entries();
            for (int i = 0; i < list.size(); i++) {
                CatalogMetadata entry = (CatalogMetadata) list.get(i);
                entry.setProcedureMode(schema, state);
            }
        } else {
            CatalogMetadata entry = store.entry(catalog);
            if (entry != null)
                entry.setProcedureMode(schema, state);
        }
    }

    private void setFunctionMode(String catalog, String schema, FillState state) {
        if (catalog == null) {
            List list = store.entries();
            for (int i = 0; i < list.size(); i++) {
                CatalogMetadata entry = (CatalogMetadata) list.get(i);
                entry.setFunctionMode(schema, state);
            }
        } else {
            CatalogMetadata entry = store.entry(catalog);
            if (entry != null)
                entry.setFunctionMode(schema, state);
        }
    }

    private String resolveCatalog(String entryCatalog, String objectCatalog) {
        String catalog = objectCatalog;
        if (TextUtil.isEmpty(catalog)) {
            catalog = entryCatalog;
        }
        if (TextUtil.isEmpty(catalog)) {
            catalog = defaultCatalog;
        }
        return catalog;
    }

    private String resolveSchema(String entrySchema, String objectSchema) {
        String schema = objectSchema;
        if (TextUtil.isEmpty(schema)) {
            schema = entrySchema;
        }
        if (TextUtil.isEmpty(schema)) {
            schema = defaultSchema;
        }
        return schema;
    }

    private String[] defaultsFor(MetadataType type,
                                 String catalog, String schema, String table) {
        String[] k = new String[3];
        switch (type) {
            case Catalogs:
                k[0] = null;
                k[1] = null;
                k[2] = null;
                break;
            case Schemas:
                k[0] = catalog != null ? catalog : defaultCatalog;
                k[1] = null;
                k[2] = null;
                break;
            case Tables:
            case Procedures:
            case Functions:
                k[0] = catalog != null ? catalog : defaultCatalog;
                k[1] = schema != null ? schema : defaultSchema;
                k[2] = null;
                break;
            default:
                k[0] = catalog != null ? catalog : defaultCatalog;
                k[1] = schema != null ? schema : defaultSchema;
                k[2] = table;
        }
        return k;
    }

    private static Scope2 readOptions(Connection2 connection) {
        Scope2 options = new Scope2();
        options.connectionOption = connection.getConnectionOption();

        options.fullMetadata = (String[]) connection.getProperty(ConnectionProperty2.QueryFullMetadata);
        options.multipleSchemas = connection.getBooleanProperty(ConnectionProperty2.SupportsMultipleSchemas, false);
        options.multipleCatalogs = connection.getBooleanProperty(ConnectionProperty2.SupportsMultipleCatalogs, false);
        return options;
    }

    /** Returns a {@linkplain #copy() copy} of this cache as an {@link Object}. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

}
