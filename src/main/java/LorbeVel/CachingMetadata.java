package LorbeVel;

/**
 * Metadata source that serves catalogs, schemas, tables, columns, indexes, procedures and
 * functions from a MetaCache, and falls back to the live connection. Each lookup follows the same
 * order: an optional lock-free read, then a read under the per-kind lock, then a read under the
 * ROOT lock, and finally a live fetch written back under the per-kind write lock. A kind with
 * caching switched off always goes straight to the live source.
 */
public class CachingMetadata extends AbstractMetadata
{
    private Connection2 context2;
    private MetaCacheBase metaCache;
    private Connection3 liveSource;
    private NameProvider tableTypeProvider;
    private CacheSettings cacheSettings;

    public CachingMetadata(Connection2 context, Connection3 source)
    {
        super(context, source);
        this.context2 = context;
        this.liveSource = source;
        this.cacheSettings = buildCacheSettings(context);
    }

    /**
     * Catalog lookup using the cache order described for the class.
     */
    @Override
    public Catalog[] getCatalogs() throws Exception
    {
        Object catalogs = null;

        if(!this.cacheSettings.catalogs)
        {
            return this.liveSource.getCatalogs();
        }
        else
        {
            MetaCacheBase cache = this.metaCache;

            // Caches that allow it are read once without taking a lock
            if(hasCapability(cache, CompareConstants.LOCK_FREE_READ))
            {
                try
                {
                    catalogs = cache.getCatalogs();
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }

                    catalogs = this.getCachedCatalogs();
                }

                if(catalogs != null)
                {
                    this.logResult("Retrieved catalog from MetaCache Success: {0} results", (MetadataObject[])catalogs);
                    return (Catalog[])catalogs;
                }
            }

            // Second attempt under the per-kind read lock. A missing-structure error is swallowed
            // here, leaving catalogs null, so the root-locked path below reruns the read and
            // records that the level must be created.
            Object readLock = cache.getReadLock("CATALOG", (String)null, (String)null, (String)null);

            synchronized(readLock)
            {
                try
                {
                    catalogs = cache.getCatalogs();
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }
                }
            }

            if(catalogs != null)
            {
                this.logResult("Retrieved catalog from MetaCache Success: {0} results", (MetadataObject[])catalogs);
                return (Catalog[])catalogs;
            }
            else
            {
                // Last attempt under the root lock, then fall back to the live server and fill the cache
                Object rootLock = cache.getReadLock("ROOT", (String)null, (String)null, (String)null);
                synchronized(rootLock)
                {
                    boolean structureMissing = false;

                    try
                    {
                        catalogs = cache.getCatalogs();
                    }
                    catch(ConnectorException ex)
                    {
                        if(!CacheErrors.isMissingStructure(ex))
                        {
                            throw ex;
                        }

                        structureMissing = true;
                    }

                    if(catalogs != null)
                    {
                        this.logResult("Retrieved catalog from MetaCache Success: {0} results", (MetadataObject[])catalogs);
                        return (Catalog[])catalogs;
                    }
                    else
                    {
                        Catalog[] liveCatalogs = this.liveSource.getCatalogs();
                        this.logResult("Retrieved catalog from LiveServer Success: {0} results", (MetadataObject[])liveCatalogs);
                        Object writeLock = cache.getWriteLock("CATALOG", (String)null, (String)null, (String)null);

                        synchronized(writeLock)
                        {
                            // Creates the missing cache level before the first insert. Without it,
                            // putCatalogs would be writing into a structure that the read just
                            // reported as absent.
                            if(structureMissing)
                            {
                                cache.initializeLevel((String)null, (String)null, (String)null, "ROOT", "CATALOG");
                            }

                            cache.putCatalogs(liveCatalogs);
                            this.logResult("Inserted catalog into MetaCache Success: {0} results", (MetadataObject[])liveCatalogs);
                        }

                        return liveCatalogs;
                    }
                }
            }
        }
    }

    @Override
    public Schema[] getSchemas(String catalog) throws Exception
    {
        Object schemas = null;

        if(!this.cacheSettings.schemas)
        {
            return this.liveSource.getSchemas(catalog);
        }
        else
        {
            MetaCacheBase cache = this.metaCache;

            if(hasCapability(cache, CompareConstants.LOCK_FREE_READ))
            {
                try
                {
                    schemas = cache.getSchemas(catalog);
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }

                    schemas = this.getCachedSchemas(catalog);
                }

                if(schemas != null)
                {
                    this.logResultFor("Retrieved schema from MetaCache: [{0}] Success: {1} results", catalog, (MetadataObject[])schemas);
                    return (Schema[])schemas;
                }
            }

            Object readLock = cache.getReadLock("SCHEMA", catalog, (String)null, (String)null);

            synchronized(readLock)
            {
                try
                {
                    schemas = cache.getSchemas(catalog);
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }
                }
            }

            if(schemas != null)
            {
                this.logResultFor("Retrieved schema from MetaCache: [{0}] Success: {1} results", catalog, (MetadataObject[])schemas);
                return (Schema[])schemas;
            }
            else
            {
                Object rootLock = cache.getReadLock("ROOT", (String)null, (String)null, (String)null);
                synchronized(rootLock)
                {
                    boolean structureMissing = false;

                    try
                    {
                        schemas = cache.getSchemas(catalog);
                    }
                    catch(ConnectorException ex)
                    {
                        if(!CacheErrors.isMissingStructure(ex))
                        {
                            throw ex;
                        }

                        structureMissing = true;
                    }

                    if(schemas != null)
                    {
                        this.logResultFor("Retrieved schema from MetaCache: [{0}] Success: {1} results", catalog, (MetadataObject[])schemas);
                        return (Schema[])schemas;
                    }
                    else
                    {
                        Schema[] liveSchemas = this.liveSource.getSchemas(catalog);
                        this.logResultFor("Retrieved schema from LiveServer: [{0}] Success: {1} results", catalog, (MetadataObject[])liveSchemas);
                        Object writeLock = cache.getWriteLock("SCHEMA", catalog, (String)null, (String)null);

                        synchronized(writeLock)
                        {
                            if(structureMissing)
                            {
                                cache.initializeLevel(catalog, (String)null, (String)null, "CATALOG", "SCHEMA");
                            }

                            cache.putSchemas(catalog, liveSchemas);
                            this.logResultFor("Inserted schema into MetaCache: [{0}] Success: {1} results", catalog, (MetadataObject[])liveSchemas);
                        }

                        return liveSchemas;
                    }
                }
            }
        }
    }

    /**
     * A virtual table name always yields an empty array, whether or not table caching is on.
     */
    @Override
    public EntityMetadata[] getTables(String catalog, String schema, String table, String[] tableTypes) throws Exception
    {
        EntityMetadata[] tables = null;

        if(DummyVirtualTable.isReservedName(table))
        {
            return new EntityMetadata[0];
        }
        else if(!this.cacheSettings.tables)
        {
            return this.liveSource.getTables(catalog, schema, table, tableTypes);
        }
        else
        {
            // Only a single requested table type is passed on; otherwise all types are fetched and filtered afterwards
            String[] queryTypes = null;

            // The type filter is pushed down only when Tables and Views are not both full-metadata
            // and PushAllTableTypesForSchema is off. Exactly one type passes through; an empty or
            // multi-element array leaves queryTypes null.
            if(tableTypes != null && (!this.isFullMetadataTable("Tables") || !this.isFullMetadataTable("Views")) && !this.context2.getBoolean(ConnectionProperty2.PushAllTableTypesForSchema, false))
            {
                if(tableTypes.length == 1)
                {
                    queryTypes = tableTypes;
                }
            }

            MetaCacheBase cache = this.metaCache;

            if(hasCapability(cache, CompareConstants.LOCK_FREE_READ))
            {
                try
                {
                    tables = cache.getTables(catalog, schema, table, queryTypes);
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }

                    tables = this.getCachedTables(catalog, schema, table, queryTypes);
                }

                if(tables != null)
                {
                    this.logTableResult("Retrieved table schema from MetaCache: Table: [{0}] TableType: [{1}] Success: {2} results", table, queryTypes == null ? null : queryTypes[0], (MetadataObject[])tables);

                    // This is a reference comparison, not a content comparison. It differs
                    // whenever queryTypes was left null while tableTypes was not, and that is the
                    // case where the broader result must be narrowed to the requested types.
                    if(queryTypes != tableTypes)
                    {
                        tables = this.filterTablesByType(tables, tableTypes);
                    }

                    return tables;
                }
            }

            Object readLock = cache.getReadLock("TABLE", catalog, schema, table);

            synchronized(readLock)
            {
                try
                {
                    tables = cache.getTables(catalog, schema, table, queryTypes);
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }
                }
            }

            if(tables != null)
            {
                this.logTableResult("Retrieved table schema from MetaCache: Table: [{0}] TableType: [{1}] Success: {2} results", table, queryTypes == null ? null : queryTypes[0], (MetadataObject[])tables);

                if(queryTypes != tableTypes)
                {
                    tables = this.filterTablesByType(tables, tableTypes);
                }

                return tables;
            }
            else
            {
                Object rootLock = cache.getReadLock("ROOT", (String)null, (String)null, (String)null);
                synchronized(rootLock)
                {
                    boolean structureMissing = false;

                    try
                    {
                        tables = cache.getTables(catalog, schema, table, queryTypes);
                    }
                    catch(ConnectorException ex)
                    {
                        if(!CacheErrors.isMissingStructure(ex))
                        {
                            throw ex;
                        }

                        structureMissing = true;
                    }

                    if(tables != null)
                    {
                        this.logTableResult("Retrieved table schema from MetaCache: Table: [{0}] TableType: [{1}] Success: {2} results", table, queryTypes == null ? null : queryTypes[0], (MetadataObject[])tables);

                        if(queryTypes != tableTypes)
                        {
                            tables = this.filterTablesByType(tables, tableTypes);
                        }

                        return tables;
                    }
                    else
                    {
                        String liveCatalog = catalog;
                        String liveSchema = schema;
                        String liveTable = null;
                        // The table name is passed to the live source only if the source supports
                        // an exact table filter or a pseudo-table provider is configured globally.
                        // Otherwise the schema is fetched whole and cached under a null table
                        // name.
                        boolean exactFilter = this.context2.getBoolean(ConnectionProperty2.SupportsMetadataTableExactFilter, false);
                        boolean pseudoTables = Configuration.providerOptions.getObject(ConnectionProperty2.PseudoTableProvider) != null;

                        if(exactFilter || pseudoTables)
                        {
                            liveTable = table;
                        }

                        // When full metadata covers the request, the live query drops catalog,
                        // schema and table. One unfiltered fetch then fills the cache for
                        // everything, and the table name is not kept in the cache key.
                        if(this.filterTablesAllowed(tableTypes))
                        {
                            liveCatalog = null;
                            liveSchema = null;
                            liveTable = null;
                        }

                        // The live fetch uses the widened arguments, while the write lock below is
                        // taken on the caller's original names.
                        tables = this.liveSource.getTables(liveCatalog, liveSchema, liveTable, queryTypes);
                        Object writeLock = cache.getWriteLock("TABLE", catalog, schema, table);

                        synchronized(writeLock)
                        {
                            this.logTableResult("Retrieved table schema from LiveServer: Table: [{0}] TableType: [{1}] Success: {2} results", table, queryTypes == null ? null : queryTypes[0], (MetadataObject[])tables);

                            if(structureMissing)
                            {
                                cache.initializeLevel(liveCatalog, liveSchema, liveTable, "SCHEMA", "TABLE");
                            }

                            // Entries are stored under the names actually queried (liveCatalog,
                            // liveSchema, liveTable), not under the caller's names. A later lookup
                            // must resolve to this broader entry.
                            cache.putTables(liveCatalog, liveSchema, liveTable, queryTypes, tables);
                            this.logTableResult("Inserted table schema into MetaCache: Table: [{0}] TableType: [{1}] Success: {2} results", table, queryTypes == null ? null : queryTypes[0], (MetadataObject[])tables);
                        }

                        // A widened fetch holds more than the caller's table, which is read back
                        // from the cache as a later lookup resolves it.
                        if(table != null && liveTable == null)
                        {
                            tables = cache.getTables(catalog, schema, table, queryTypes);
                        }

                        if(queryTypes != tableTypes)
                        {
                            tables = this.filterTablesByType(tables, tableTypes);
                        }

                        return tables;
                    }
                }
            }
        }
    }

    /**
     * A virtual table name returns its fixed columns and never touches the cache. Cached column
     * lists are stored per table and narrowed by column name, ignoring case, on the way out.
     */
    @Override
    public ColumnSpec[] getColumns(String catalog, String schema, String table, String column) throws Exception
    {
        Object columns = null;

        if(DummyVirtualTable.isReservedName(table))
        {
            return DummyVirtualTable.newInstance().getColumns();
        }
        else if(!this.cacheSettings.columns || TableChecker.isSystemTable(catalog, schema, table))
        {
            // The cache holds the source's tables; a sys_ table's columns come from the source as it defines them.
            return this.liveSource.getColumns(catalog, schema, table, column);
        }
        else
        {
            MetaCacheBase cache = this.metaCache;

            if(hasCapability(cache, CompareConstants.LOCK_FREE_READ))
            {
                try
                {
                    columns = cache.getColumns(catalog, schema, table);
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }

                    columns = this.getCachedColumns(catalog, schema, table, column);
                }

                if(columns != null)
                {
                    if(!StringUtils.isEmpty(column))
                    {
                        columns = this.filterColumns((ColumnSpec[])columns, column);
                    }

                    this.logResultFor("Retrieved column schema from MetaCache: [{0}] Success: {1} results", table, (MetadataObject[])columns);
                    return (ColumnSpec[])columns;
                }
            }

            Object readLock = cache.getReadLock("COLUMNS", catalog, schema, table);
            // Read once before locking, so the whole miss path uses one consistent view of the
            // setting.
            boolean fullMetadata = this.isFullMetadataTable("Columns");

            synchronized(readLock)
            {
                try
                {
                    columns = cache.getColumns(catalog, schema, table);
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }
                }
            }

            if(columns != null)
            {
                if(!StringUtils.isEmpty(column))
                {
                    columns = this.filterColumns((ColumnSpec[])columns, column);
                }

                this.logResultFor("Retrieved column schema from MetaCache: [{0}] Success: {1} results", table, (MetadataObject[])columns);
                return (ColumnSpec[])columns;
            }
            else
            {
                Object rootLock = cache.getReadLock("ROOT", (String)null, (String)null, (String)null);
                synchronized(rootLock)
                {
                    boolean structureMissing = false;

                    try
                    {
                        columns = cache.getColumns(catalog, schema, table);
                    }
                    catch(ConnectorException ex)
                    {
                        if(!CacheErrors.isMissingStructure(ex))
                        {
                            throw ex;
                        }

                        structureMissing = true;
                    }

                    if(columns != null)
                    {
                        if(!StringUtils.isEmpty(column))
                        {
                            columns = this.filterColumns((ColumnSpec[])columns, column);
                        }

                        this.logResultFor("Retrieved column schema from MetaCache: [{0}] Success: {1} results", table, (MetadataObject[])columns);
                        return (ColumnSpec[])columns;
                    }
                    else
                    {
                        String liveCatalog = catalog;
                        String liveSchema = schema;
                        String liveTable = table;

                        // In full-metadata mode, all columns of every table are fetched once.
                        // After the write, the caller's table is read back from the cache (see
                        // below) instead of returning the whole set.
                        if(fullMetadata)
                        {
                            liveCatalog = null;
                            liveSchema = null;
                            liveTable = null;
                        }

                        columns = this.liveSource.getColumns(liveCatalog, liveSchema, liveTable, column);

                        // A live result restricted to one column is returned without being cached
                        if(!fullMetadata && !StringUtils.isEmpty(column))
                        {
                            return (ColumnSpec[])columns;
                        }

                        this.logResultFor("Retrieved column schema from LiveServer: [{0}] Success: {1} results", table, (MetadataObject[])columns);
                        Object writeLock = cache.getWriteLock("COLUMNS", catalog, schema, table);

                        synchronized(writeLock)
                        {
                            if(structureMissing)
                            {
                                cache.initializeLevel(liveCatalog, liveSchema, liveTable, "TABLE", "COLUMNS");
                            }

                            cache.putColumns(liveCatalog, liveSchema, liveTable, (ColumnSpec[])columns);
                            this.logResultFor("Inserted column schema into MetaCache: [{0}] Success: {1} results", liveCatalog, (MetadataObject[])columns);
                        }
                    }
                }

                // Reached only after a live fetch that was cached. In full-metadata mode, the
                // columns variable still holds every table's columns, so the requested table is
                // read back from the cache and then narrowed to the requested column name.
                if(fullMetadata)
                {
                    columns = cache.getColumns(catalog, schema, table);

                    if(!StringUtils.isEmpty(column))
                    {
                        columns = this.filterColumns((ColumnSpec[])columns, column);
                    }
                }

                return (ColumnSpec[])columns;
            }
        }
    }

    /**
     * Index lookup using the same cache order. Cache keys are always the caller's catalog, schema
     * and table; no widening is applied.
     */
    @Override
    public Index[] getIndexes(String catalog, String schema, String table) throws Exception
    {
        Object indexes = null;

        if(!this.cacheSettings.indexes)
        {
            return this.liveSource.getIndexes(catalog, schema, table);
        }
        else
        {
            MetaCacheBase cache = this.metaCache;

            if(hasCapability(cache, CompareConstants.LOCK_FREE_READ))
            {
                try
                {
                    indexes = cache.getIndexes(catalog, schema, table);
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }

                    indexes = this.getCachedIndexes(catalog, schema, table);
                }

                if(indexes != null)
                {
                    this.logResultFor("Retrieved indexes schema from MetaCache: [{0}] Success: {1} results", table, (MetadataObject[])indexes);
                    return (Index[])indexes;
                }
            }

            Object readLock = cache.getReadLock("INDEXES", catalog, schema, table);

            synchronized(readLock)
            {
                try
                {
                    indexes = cache.getIndexes(catalog, schema, table);
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }
                }
            }

            if(indexes != null)
            {
                this.logResultFor("Retrieved indexes schema from MetaCache: [{0}] Success: {1} results", table, (MetadataObject[])indexes);
                return (Index[])indexes;
            }
            else
            {
                Object rootLock = cache.getReadLock("ROOT", (String)null, (String)null, (String)null);
                synchronized(rootLock)
                {
                    boolean structureMissing = false;

                    try
                    {
                        indexes = cache.getIndexes(catalog, schema, table);
                    }
                    catch(ConnectorException ex)
                    {
                        if(!CacheErrors.isMissingStructure(ex))
                        {
                            throw ex;
                        }

                        structureMissing = true;
                    }

                    if(indexes != null)
                    {
                        this.logResultFor("Retrieved indexes schema from MetaCache: [{0}] Success: {1} results", table, (MetadataObject[])indexes);
                        return (Index[])indexes;
                    }
                    else
                    {
                        indexes = this.liveSource.getIndexes(catalog, schema, table);
                        this.logResultFor("Retrieved indexes schema from LiveServer: [{0}] Success: {1} results", table, (MetadataObject[])indexes);
                        Object writeLock = cache.getWriteLock("INDEXES", catalog, schema, table);
                        synchronized(writeLock)
                        {
                            if(structureMissing)
                            {
                                cache.initializeLevel(catalog, schema, table, "TABLE", "INDEXES");
                            }

                            cache.putIndexes(catalog, schema, table, (Index[])indexes);
                            this.logResultFor("Inserted indexes schema into MetaCache: [{0}] Success: {1} results", table, (MetadataObject[])indexes);
                        }

                        return (Index[])indexes;
                    }
                }
            }
        }
    }

    /**
     * Procedure lookup using the same cache order. The procedure name is part of the cache key and
     * of the lock key.
     */
    @Override
    public Procedure[] getProcedures(String catalog, String schema, String procedure) throws Exception
    {
        Object procedures = null;

        if(!this.cacheSettings.procedures)
        {
            return this.liveSource.getProcedures(catalog, schema, procedure);
        }
        else
        {
            MetaCacheBase cache = this.metaCache;

            if(hasCapability(cache, CompareConstants.LOCK_FREE_READ))
            {
                try
                {
                    procedures = cache.getProcedures(catalog, schema, procedure);
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }

                    procedures = this.getCachedProcedures(catalog, schema, procedure);
                }

                if(procedures != null)
                {
                    this.logResultFor("Retrieved procedure schema from MetaCache: [{0}] Success: {1} results", procedure, (MetadataObject[])procedures);
                    return (Procedure[])procedures;
                }
            }

            Object readLock = cache.getReadLock("PROCEDURE", catalog, schema, procedure);

            synchronized(readLock)
            {
                try
                {
                    procedures = cache.getProcedures(catalog, schema, procedure);
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }
                }
            }

            if(procedures != null)
            {
                this.logResultFor("Retrieved procedure schema from MetaCache: [{0}] Success: {1} results", procedure, (MetadataObject[])procedures);
                return (Procedure[])procedures;
            }
            else
            {
                Object rootLock = cache.getReadLock("ROOT", (String)null, (String)null, (String)null);
                synchronized(rootLock)
                {
                    boolean structureMissing = false;

                    try
                    {
                        procedures = cache.getProcedures(catalog, schema, procedure);
                    }
                    catch(ConnectorException ex)
                    {
                        if(!CacheErrors.isMissingStructure(ex))
                        {
                            throw ex;
                        }

                        structureMissing = true;
                    }

                    if(procedures != null)
                    {
                        this.logResultFor("Retrieved procedure schema from MetaCache: [{0}] Success: {1} results", procedure, (MetadataObject[])procedures);
                        return (Procedure[])procedures;
                    }
                    else
                    {
                        procedures = this.liveSource.getProcedures(catalog, schema, procedure);
                        this.logResultFor("Retrieved procedure schema from LiveServer: [{0}] Success: {1} results", procedure, (MetadataObject[])procedures);
                        Object writeLock = cache.getWriteLock("PROCEDURE", catalog, schema, procedure);
                        synchronized(writeLock)
                        {
                            if(structureMissing)
                            {
                                cache.initializeLevel(catalog, schema, procedure, "SCHEMA", "PROCEDURE");
                            }

                            cache.putProcedures(catalog, schema, procedure, (Procedure[])procedures);
                            this.logResultFor("Inserted procedure schema into MetaCache: [{0}] Success: {1} results", procedure, (MetadataObject[])procedures);
                        }

                        return (Procedure[])procedures;
                    }
                }
            }
        }
    }

    /**
     * Procedure-parameter lookup using the same cache order.
     */
    @Override
    public Parameter2[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception
    {
        Object parameters = null;

        if(!this.cacheSettings.procedureParameters)
        {
            return this.liveSource.getProcedureParameters(catalog, schema, procedure);
        }
        else
        {
            MetaCacheBase cache = this.metaCache;

            if(hasCapability(cache, CompareConstants.LOCK_FREE_READ))
            {
                try
                {
                    parameters = cache.getProcedureParameters(catalog, schema, procedure);
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }

                    parameters = this.getCachedProcedureParameters(catalog, schema, procedure);
                }

                if(parameters != null)
                {
                    this.logResultFor("Retrieved procedure parameters schema from MetaCache: [{0}] Success: {1} results", procedure, (MetadataObject[])parameters);
                    return (Parameter2[])parameters;
                }
            }

            Object readLock = cache.getReadLock("PARAMETERS", catalog, schema, procedure);

            synchronized(readLock)
            {
                try
                {
                    parameters = cache.getProcedureParameters(catalog, schema, procedure);
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }
                }
            }

            if(parameters != null)
            {
                this.logResultFor("Retrieved procedure parameters schema from MetaCache: [{0}] Success: {1} results", procedure, (MetadataObject[])parameters);
                return (Parameter2[])parameters;
            }
            else
            {
                Object rootLock = cache.getReadLock("ROOT", (String)null, (String)null, (String)null);
                synchronized(rootLock)
                {
                    boolean structureMissing = false;

                    try
                    {
                        parameters = cache.getProcedureParameters(catalog, schema, procedure);
                    }
                    catch(ConnectorException ex)
                    {
                        if(!CacheErrors.isMissingStructure(ex))
                        {
                            throw ex;
                        }

                        structureMissing = true;
                    }

                    if(parameters != null)
                    {
                        this.logResultFor("Retrieved procedure parameters schema from MetaCache: [{0}] Success: {1} results", procedure, (MetadataObject[])parameters);
                        return (Parameter2[])parameters;
                    }
                    else
                    {
                        parameters = this.liveSource.getProcedureParameters(catalog, schema, procedure);
                        this.logResultFor("Retrieved procedure parameters schema from LiveServer: [{0}] Success: {1} results", procedure, (MetadataObject[])parameters);
                        Object writeLock = cache.getWriteLock("PARAMETERS", catalog, schema, procedure);
                        synchronized(writeLock)
                        {
                            if(structureMissing)
                            {
                                cache.initializeLevel(catalog, schema, procedure, "PROCEDURE", "PARAMETERS");
                            }

                            cache.putProcedureParameters(catalog, schema, procedure, (Parameter2[])parameters);
                            this.logResultFor("Inserted procedure parameters schema into MetaCache: [{0}] Success: {1} results", procedure, (MetadataObject[])parameters);
                        }

                        return (Parameter2[])parameters;
                    }
                }
            }
        }
    }

    /**
     * Function lookup using the same cache order.
     */
    @Override
    public Procedure[] getFunctions(String catalog, String schema, String function) throws Exception
    {
        Object functions = null;

        if(!this.cacheSettings.functions)
        {
            return this.liveSource.getFunctions(catalog, schema, function);
        }
        else
        {
            MetaCacheBase cache = this.metaCache;

            if(hasCapability(cache, CompareConstants.LOCK_FREE_READ))
            {
                try
                {
                    functions = cache.getFunctions(catalog, schema, function);
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }

                    functions = this.getCachedFunctions(catalog, schema, function);
                }

                if(functions != null)
                {
                    this.logResultFor("Retrieved function schema from MetaCache: [{0}] Success: {1} results", function, (MetadataObject[])functions);
                    return (Procedure[])functions;
                }
            }

            Object readLock = cache.getReadLock("FUNCTION", catalog, schema, function);

            synchronized(readLock)
            {
                try
                {
                    functions = cache.getFunctions(catalog, schema, function);
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }
                }
            }

            if(functions != null)
            {
                this.logResultFor("Retrieved function schema from MetaCache: [{0}] Success: {1} results", function, (MetadataObject[])functions);
                return (Procedure[])functions;
            }
            else
            {
                Object rootLock = cache.getReadLock("ROOT", (String)null, (String)null, (String)null);
                synchronized(rootLock)
                {
                    boolean structureMissing = false;

                    try
                    {
                        functions = cache.getFunctions(catalog, schema, function);
                    }
                    catch(ConnectorException ex)
                    {
                        if(!CacheErrors.isMissingStructure(ex))
                        {
                            throw ex;
                        }

                        structureMissing = true;
                    }

                    if(functions != null)
                    {
                        this.logResultFor("Retrieved function schema from MetaCache: [{0}] Success: {1} results", function, (MetadataObject[])functions);
                        return (Procedure[])functions;
                    }
                    else
                    {
                        functions = this.liveSource.getFunctions(catalog, schema, function);
                        this.logResultFor("Retrieved function schema from LiveServer: [{0}] Success: {1} results", function, (MetadataObject[])functions);
                        Object writeLock = cache.getWriteLock("FUNCTION", catalog, schema, function);
                        synchronized(writeLock)
                        {
                            if(structureMissing)
                            {
                                cache.initializeLevel(catalog, schema, function, "SCHEMA", "FUNCTION");
                            }

                            cache.putFunctions(catalog, schema, function, (Procedure[])functions);
                            this.logResultFor("Inserted function schema into MetaCache: [{0}] Success: {1} results", function, (MetadataObject[])functions);
                        }

                        return (Procedure[])functions;
                    }
                }
            }
        }
    }

    /**
     * Function-parameter lookup using the same cache order. Its lock kind is FUNC_PARAMETERS,
     * which keeps it apart from procedure parameters.
     */
    @Override
    public Parameter2[] getFunctionParameters(String catalog, String schema, String function) throws Exception
    {
        Object parameters = null;

        if(!this.cacheSettings.functionParameters)
        {
            return this.liveSource.getFunctionParameters(catalog, schema, function);
        }
        else
        {
            MetaCacheBase cache = this.metaCache;

            if(hasCapability(cache, CompareConstants.LOCK_FREE_READ))
            {
                try
                {
                    parameters = cache.getFunctionParameters(catalog, schema, function);
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }

                    parameters = this.getCachedFunctionParameters(catalog, schema, function);
                }

                if(parameters != null)
                {
                    this.logResultFor("Retrieved function parameters schema from MetaCache: [{0}] Success: {1} results", function, (MetadataObject[])parameters);
                    return (Parameter2[])parameters;
                }
            }

            Object readLock = cache.getReadLock("FUNC_PARAMETERS", catalog, schema, function);

            synchronized(readLock)
            {
                try
                {
                    parameters = cache.getFunctionParameters(catalog, schema, function);
                }
                catch(ConnectorException ex)
                {
                    if(!CacheErrors.isMissingStructure(ex))
                    {
                        throw ex;
                    }
                }
            }

            if(parameters != null)
            {
                this.logResultFor("Retrieved function parameters schema from MetaCache: [{0}] Success: {1} results", function, (MetadataObject[])parameters);
                return (Parameter2[])parameters;
            }
            else
            {
                Object rootLock = cache.getReadLock("ROOT", (String)null, (String)null, (String)null);
                synchronized(rootLock)
                {
                    boolean structureMissing = false;

                    try
                    {
                        parameters = cache.getFunctionParameters(catalog, schema, function);
                    }
                    catch(ConnectorException ex)
                    {
                        if(!CacheErrors.isMissingStructure(ex))
                        {
                            throw ex;
                        }

                        structureMissing = true;
                    }

                    if(parameters != null)
                    {
                        this.logResultFor("Retrieved function parameters schema from MetaCache: [{0}] Success: {1} results", function, (MetadataObject[])parameters);
                        return (Parameter2[])parameters;
                    }
                    else
                    {
                        parameters = this.liveSource.getFunctionParameters(catalog, schema, function);
                        this.logResultFor("Retrieved function parameters schema from LiveServer: [{0}] Success: {1} results", function, (MetadataObject[])parameters);
                        Object writeLock = cache.getWriteLock("FUNC_PARAMETERS", catalog, schema, function);
                        synchronized(writeLock)
                        {
                            if(structureMissing)
                            {
                                cache.initializeLevel(catalog, schema, function, "FUNCTION", "FUNC_PARAMETERS");
                            }

                            cache.putFunctionParameters(catalog, schema, function, (Parameter2[])parameters);
                            this.logResultFor("Inserted function parameters schema into MetaCache: [{0}] Success: {1} results", function, (MetadataObject[])parameters);
                        }

                        return (Parameter2[])parameters;
                    }
                }
            }
        }
    }

    /**
     * Requires a live source. The cache is created and opened here, not in the constructor, so
     * every metadata call depends on initialize having succeeded. A failure is logged, when a
     * logger exists, and rethrown unchanged.
     */
    public void initialize() throws Exception
    {
        if(this.liveSource == null)
        {
            throw DbException.create(ErrorCode.METADATA, "There is no source DataContext!");
        }
        else
        {
            try
            {
                // Optional. When no NameProvider is registered, getTableType falls back to
                // matching "TABLE" by name.
                this.tableTypeProvider = this.context2.getService(NameProvider.class);
                this.metaCache = (new MetaCacheFactory()).create(this.context2);
                this.metaCache.open();
            }
            catch(Exception ex)
            {
                Logger2 logger = this.context2.getLogger();

                if(logger != null)
                {
                    logger.log(1, LogCategory.GENERAL.child("MetadataCacheContext"), StringUtils.describe(ex));
                }

                throw ex;
            }
        }
    }

    /**
     * Safe to call before initialize, or after it failed before the cache was created.
     */
    @Override
    public void close() throws Exception
    {
        if(this.metaCache != null)
        {
            this.metaCache.close();
        }
    }

    /**
     * Builds the per-kind switches once, in the constructor. A change to the connection properties
     * afterwards does not affect an existing instance.
     */
    public static CacheSettings buildCacheSettings(ConnectionContext2 context)
    {
        CacheSettings settings = new CacheSettings();
        // Catalogs follow the Schemas setting; no separate catalog switch exists.
        settings.catalogs = settings.schemas = isCacheEnabled(MetadataType.Schemas, context);
        // Views follow the Tables setting.
        settings.views = settings.tables = isCacheEnabled(MetadataType.Tables, context);
        settings.columns = isCacheEnabled(MetadataType.Columns, context);
        settings.procedures = isCacheEnabled(MetadataType.Procedures, context);
        settings.functions = isCacheEnabled(MetadataType.Functions, context);
        settings.procedureParameters = isCacheEnabled(MetadataType.SpParameters, context);
        settings.functionParameters = isCacheEnabled(MetadataType.FunctionParameters, context);
        settings.indexes = isCacheEnabled(MetadataType.Indexes, context);
        return settings;
    }

    /**
     * Resolves the configured service name for each metadata kind. Functions and function
     * parameters are not looked up here.
     */
    public static MetadataNames buildMetadataNames(ConnectionContext2 context)
    {
        MetadataNames names = new MetadataNames();
        names.catalogs = MetadataService.lookup(context, "Catalogs");
        names.schemas = MetadataService.lookup(context, "Schemas");
        names.tables = MetadataService.lookup(context, "Tables");
        names.views = MetadataService.lookup(context, "Views");
        names.columns = MetadataService.lookup(context, "Columns");
        names.procedures = MetadataService.lookup(context, "Procedures");
        names.procedureParameters = MetadataService.lookup(context, "SPParameters");
        names.indexes = MetadataService.lookup(context, "Indexes");
        return names;
    }

    /**
     * Null until initialize has run.
     */
    public MetaCacheBase getMetaCache()
    {
        return this.metaCache;
    }

    /**
     * True only when the QueryFullMetadata setting is a non-empty array containing the given name.
     * A null or empty setting means no kind is full-metadata.
     */
    protected boolean isFullMetadataTable(String name)
    {
        String[] fullMetadata = (String[])this.context2.getValue(ConnectionProperty2.QueryFullMetadata);
        return fullMetadata != null && fullMetadata.length > 0 ? StringUtils.indexOf(fullMetadata, name) > -1 : false;
    }

    /**
     * Maps a table type to "T" or "V". With a NameProvider, any type it lists counts as a table.
     * Without one, only "TABLE" (any case) does. Everything else, including null, is treated as a
     * view.
     */
    protected String getTableType(String tableType)
    {
        return this.tableTypeProvider != null ? (StringUtils.indexOf(this.tableTypeProvider.getColumnTypes(), tableType) > -1 ? "T" : "V") : (StringUtils.equalsIgnoreCase("TABLE", tableType) ? "T" : "V");
    }

    /**
     * Resolves whether caching is on for one metadata kind. Catalogs and schemas share one switch,
     * and tables and views share another. For schemas, tables and indexes, the singular connection
     * property wins over the plural one, and both fall back to the configured default, which is
     * true when unset. A value that fails to parse yields the default. Types without a case are
     * never cached.
     */
    private static boolean isCacheEnabled(MetadataType type, ConnectionContext2 context)
    {
        switch(type)
        {
            case Catalogs:
            case Schemas:
            {
                String singular = context.getProperty("cachemetadataschema");
                String plural = context.getProperty("cachemetadataschemas");
                boolean defaultValue = context.getBoolean(ConnectionProperty2.CacheMetadataSchemas, true);

                try
                {
                    // A non-empty singular property is used even when the plural one is also set.
                    // For example, singular "false" with plural "true" gives false.
                    return !StringUtils.isEmpty(singular) ? StringUtils.toBoolean(singular, defaultValue) : (StringUtils.isEmpty(plural) ? defaultValue : StringUtils.toBoolean(plural, defaultValue));
                }
                catch(Exception ex)
                {
                    return defaultValue;
                }
            }
            case Tables:
            {
                String singular = context.getProperty("cachemetadatatable");
                String plural = context.getProperty("cachemetadatatables");
                boolean defaultValue = context.getBoolean(ConnectionProperty2.CacheMetadataTables, true);

                try
                {
                    return !StringUtils.isEmpty(singular) ? StringUtils.toBoolean(singular, defaultValue) : (StringUtils.isEmpty(plural) ? defaultValue : StringUtils.toBoolean(plural, defaultValue));
                }
                catch(Exception ex)
                {
                    return defaultValue;
                }
            }
            case Columns:
                return context.getBooleanProperty("cachemetadatatablecolumns", context.getBoolean(ConnectionProperty2.CacheMetadataTableColumns, true));
            case Procedures:
                return context.getBooleanProperty("cachemetadataprocedures", context.getBoolean(ConnectionProperty2.CacheMetadataProcedures, true));
            case SpParameters:
                return context.getBooleanProperty("cachemetadataprocedureparameters", context.getBoolean(ConnectionProperty2.CacheMetadataProcedureParameters, true));
            case Functions:
                return context.getBooleanProperty("cachemetadatafunctions", context.getBoolean(ConnectionProperty2.CacheMetadataFunctions, true));
            case FunctionParameters:
                return context.getBooleanProperty("cachemetadatafunctionparameters", context.getBoolean(ConnectionProperty2.CacheMetadataFunctionParameters, true));
            case Indexes:
            {
                String singular = context.getProperty("cachemetadataindex");
                String plural = context.getProperty("cachemetadataindexes");
                boolean defaultValue = context.getBoolean(ConnectionProperty2.CacheMetadataIndex, true);

                try
                {
                    return !StringUtils.isEmpty(singular) ? StringUtils.toBoolean(singular, defaultValue) : (StringUtils.isEmpty(plural) ? defaultValue : StringUtils.toBoolean(plural, defaultValue));
                }
                catch(Exception ex)
                {
                    return defaultValue;
                }
            }
            default:
                return false;
        }
    }

    /**
     * Capabilities form a bit mask. Any overlap with the requested bit counts as supported.
     */
    private static boolean hasCapability(MetaCacheBase cache, long capability)
    {
        return (cache.getCapabilities() & capability) != 0L;
    }

    /**
     * Used only by the lock-free path, after its first read reported a missing structure. The read
     * is retried under the CATALOG read lock. If the level is still absent, it is created and
     * filled from the live source while holding ROOT and then the CATALOG write lock. A null
     * cached result is returned as null, and the caller then takes the locked path.
     */
    private Catalog[] getCachedCatalogs() throws Exception
    {
        MetaCacheBase cache = this.metaCache;

        try
        {
            Object readLock = cache.getReadLock("CATALOG", (String)null, (String)null, (String)null);

            synchronized(readLock)
            {
                Catalog[] catalogs = cache.getCatalogs();
                return catalogs != null ? catalogs : null;
            }
        }
        catch(ConnectorException ex)
        {
            if(!CacheErrors.isMissingStructure(ex))
            {
                throw ex;
            }
            else
            {
                Object rootLock = cache.getReadLock("ROOT", (String)null, (String)null, (String)null);
                synchronized(rootLock)
                {
                    Catalog[] catalogs = this.liveSource.getCatalogs();
                    Object writeLock = cache.getWriteLock("CATALOG", (String)null, (String)null, (String)null);

                    synchronized(writeLock)
                    {
                        cache.initializeLevel((String)null, (String)null, (String)null, "ROOT", "CATALOG");
                        cache.putCatalogs(catalogs);
                    }

                    return catalogs;
                }
            }
        }
    }

    /**
     * Same pattern as getCachedCatalogs for one catalog's schemas. The level is created as CATALOG
     * to SCHEMA before the insert.
     */
    private Schema[] getCachedSchemas(String catalog) throws Exception
    {
        MetaCacheBase cache = this.metaCache;

        try
        {
            Object readLock = cache.getReadLock("SCHEMA", catalog, (String)null, (String)null);

            synchronized(readLock)
            {
                Schema[] schemas = cache.getSchemas(catalog);
                return schemas != null ? schemas : null;
            }
        }
        catch(ConnectorException ex)
        {
            if(!CacheErrors.isMissingStructure(ex))
            {
                throw ex;
            }
            else
            {
                Object rootLock = cache.getReadLock("ROOT", (String)null, (String)null, (String)null);
                synchronized(rootLock)
                {
                    Schema[] schemas = this.liveSource.getSchemas(catalog);
                    Object writeLock = cache.getWriteLock("SCHEMA", (String)null, (String)null, (String)null);

                    synchronized(writeLock)
                    {
                        cache.initializeLevel(catalog, (String)null, (String)null, "CATALOG", "SCHEMA");
                        cache.putSchemas(catalog, schemas);
                    }

                    return schemas;
                }
            }
        }
    }

    /**
     * Lock-free fallback for columns. The cached read is filtered by column name when one is
     * given. A missing level triggers one live fetch that is cached, except when the request names
     * a single column outside full-metadata mode.
     */
    private ColumnSpec[] getCachedColumns(String catalog, String schema, String table, String column) throws Exception
    {
        MetaCacheBase cache = this.metaCache;

        try
        {
            Object readLock = cache.getReadLock("COLUMNS", catalog, schema, table);

            synchronized(readLock)
            {
                ColumnSpec[] columns = cache.getColumns(catalog, schema, table);

                if(columns != null)
                {
                    if(!StringUtils.isEmpty(column))
                    {
                        columns = this.filterColumns(columns, column);
                    }

                    return columns;
                }

                return null;
            }
        }
        catch(ConnectorException ex)
        {
            if(!CacheErrors.isMissingStructure(ex))
            {
                throw ex;
            }
            else
            {
                // Same widening as in getColumns. Catalog, schema and table are cleared before the
                // live call, so the cache receives every table's columns in one write.
                boolean fullMetadata = this.isFullMetadataTable("Columns");
                String askedCatalog = catalog;
                String askedSchema = schema;
                String askedTable = table;

                if(fullMetadata)
                {
                    catalog = null;
                    schema = null;
                    table = null;
                }

                Object rootLock = cache.getReadLock("ROOT", (String)null, (String)null, (String)null);
                synchronized(rootLock)
                {
                    ColumnSpec[] columns = this.liveSource.getColumns(catalog, schema, table, column);

                    // A single-column live result in non-full mode is filtered and returned
                    // without being cached, as in getColumns.
                    if(!fullMetadata && !StringUtils.isEmpty(column))
                    {
                        return this.filterColumns(columns, column);
                    }
                    else
                    {
                        Object writeLock = cache.getWriteLock("TABLE", (String)null, (String)null, (String)null);

                        synchronized(writeLock)
                        {
                            cache.initializeLevel(catalog, schema, table, "TABLE", "COLUMNS");
                            cache.putColumns(catalog, schema, table, columns);
                        }

                        // In full-metadata mode the stored set spans all tables, so the table asked
                        // for is read back from the cache, as getColumns does, and then narrowed
                        // to the column name.
                        if(fullMetadata)
                        {
                            columns = cache.getColumns(askedCatalog, askedSchema, askedTable);

                            if(!StringUtils.isEmpty(column))
                            {
                                columns = this.filterColumns(columns, column);
                            }
                        }

                        return columns;
                    }
                }
            }
        }
    }

    /**
     * Lock-free fallback for indexes. A missing level is created as TABLE to INDEXES and filled
     * from the live source under ROOT.
     */
    private Index[] getCachedIndexes(String catalog, String schema, String table) throws Exception
    {
        MetaCacheBase cache = this.metaCache;

        try
        {
            Object readLock = cache.getReadLock("INDEXES", catalog, schema, table);

            synchronized(readLock)
            {
                Index[] indexes = cache.getIndexes(catalog, schema, table);
                return indexes != null ? indexes : null;
            }
        }
        catch(ConnectorException ex)
        {
            if(!CacheErrors.isMissingStructure(ex))
            {
                throw ex;
            }
            else
            {
                Object rootLock = cache.getReadLock("ROOT", (String)null, (String)null, (String)null);
                synchronized(rootLock)
                {
                    Index[] indexes = this.liveSource.getIndexes(catalog, schema, table);
                    Object writeLock = cache.getWriteLock("TABLE", (String)null, (String)null, (String)null);

                    synchronized(writeLock)
                    {
                        cache.initializeLevel(catalog, schema, table, "TABLE", "INDEXES");
                        cache.putIndexes(catalog, schema, table, indexes);
                    }

                    return indexes;
                }
            }
        }
    }

    /**
     * Lock-free fallback for tables. The arguments are widened with the same rules as getTables.
     * Unlike the other helpers, the live fetch itself runs inside the write lock, so it is
     * serialized with other table writers.
     */
    private EntityMetadata[] getCachedTables(String catalog, String schema, String table, String[] tableTypes) throws Exception
    {
        MetaCacheBase cache = this.metaCache;

        try
        {
            Object readLock = cache.getReadLock("TABLE", catalog, schema, table);

            synchronized(readLock)
            {
                EntityMetadata[] tables = cache.getTables(catalog, schema, table, tableTypes);
                return tables != null ? tables : null;
            }
        }
        catch(ConnectorException ex)
        {
            if(!CacheErrors.isMissingStructure(ex))
            {
                throw ex;
            }
            else
            {
                String liveCatalog = catalog;
                String liveSchema = schema;
                String liveTable = null;
                boolean exactFilter = this.context2.getBoolean(ConnectionProperty2.SupportsMetadataTableExactFilter, false);
                boolean pseudoTables = Configuration.providerOptions.getObject(ConnectionProperty2.PseudoTableProvider) != null;

                if(exactFilter || pseudoTables)
                {
                    liveTable = table;
                }

                if(this.filterTablesAllowed(tableTypes))
                {
                    liveCatalog = null;
                    liveSchema = null;
                    liveTable = null;
                }

                Object rootLock = cache.getReadLock("ROOT", (String)null, (String)null, (String)null);
                synchronized(rootLock)
                {
                    Object writeLock = cache.getWriteLock("TABLE", (String)null, (String)null, (String)null);

                    synchronized(writeLock)
                    {
                        EntityMetadata[] tables = this.liveSource.getTables(liveCatalog, liveSchema, liveTable, tableTypes);
                        cache.initializeLevel(liveCatalog, liveSchema, liveTable, "SCHEMA", "TABLE");
                        cache.putTables(liveCatalog, liveSchema, liveTable, tableTypes, tables);
                        return table != null && liveTable == null ? cache.getTables(catalog, schema, table, tableTypes) : tables;
                    }
                }
            }
        }
    }

    /**
     * Lock-free fallback for procedures. A missing level is created as SCHEMA to PROCEDURE and
     * filled from the live source.
     */
    private Procedure[] getCachedProcedures(String catalog, String schema, String procedure) throws Exception
    {
        MetaCacheBase cache = this.metaCache;

        try
        {
            Object readLock = cache.getReadLock("PROCEDURE", catalog, schema, procedure);

            synchronized(readLock)
            {
                Procedure[] procedures = cache.getProcedures(catalog, schema, procedure);
                return procedures != null ? procedures : null;
            }
        }
        catch(ConnectorException ex)
        {
            if(!CacheErrors.isMissingStructure(ex))
            {
                throw ex;
            }
            else
            {
                Object rootLock = cache.getReadLock("ROOT", (String)null, (String)null, (String)null);
                synchronized(rootLock)
                {
                    Procedure[] procedures = this.liveSource.getProcedures(catalog, schema, procedure);
                    Object writeLock = cache.getWriteLock("PROCEDURE", (String)null, (String)null, (String)null);

                    synchronized(writeLock)
                    {
                        cache.initializeLevel(catalog, schema, procedure, "SCHEMA", "PROCEDURE");
                        cache.putProcedures(catalog, schema, procedure, procedures);
                    }

                    return procedures;
                }
            }
        }
    }

    /**
     * Lock-free fallback for procedure parameters. It takes no read, root or write lock. A missing
     * level is created as PROCEDURE to PARAMETERS and filled directly.
     */
    private Parameter2[] getCachedProcedureParameters(String catalog, String schema, String procedure) throws Exception
    {
        MetaCacheBase cache = this.metaCache;

        try
        {
            Parameter2[] parameters = cache.getProcedureParameters(catalog, schema, procedure);
            return parameters != null ? parameters : null;
        }
        catch(ConnectorException ex)
        {
            if(!CacheErrors.isMissingStructure(ex))
            {
                throw ex;
            }
            else
            {
                Parameter2[] parameters = this.liveSource.getProcedureParameters(catalog, schema, procedure);
                cache.initializeLevel(catalog, schema, procedure, "PROCEDURE", "PARAMETERS");
                cache.putProcedureParameters(catalog, schema, procedure, parameters);
                return parameters;
            }
        }
    }

    /**
     * Lock-free fallback for functions. A missing level is created as SCHEMA to FUNCTION and
     * filled from the live source.
     */
    private Procedure[] getCachedFunctions(String catalog, String schema, String function) throws Exception
    {
        MetaCacheBase cache = this.metaCache;

        try
        {
            Object readLock = cache.getReadLock("FUNCTION", catalog, schema, function);

            synchronized(readLock)
            {
                Procedure[] functions = cache.getFunctions(catalog, schema, function);
                return functions != null ? functions : null;
            }
        }
        catch(ConnectorException ex)
        {
            if(!CacheErrors.isMissingStructure(ex))
            {
                throw ex;
            }
            else
            {
                Object rootLock = cache.getReadLock("ROOT", (String)null, (String)null, (String)null);
                synchronized(rootLock)
                {
                    Procedure[] functions = this.liveSource.getFunctions(catalog, schema, function);
                    Object writeLock = cache.getWriteLock("FUNCTION", (String)null, (String)null, (String)null);

                    synchronized(writeLock)
                    {
                        cache.initializeLevel(catalog, schema, function, "SCHEMA", "FUNCTION");
                        cache.putFunctions(catalog, schema, function, functions);
                    }

                    return functions;
                }
            }
        }
    }

    /**
     * Lock-free fallback for function parameters. It takes no lock. A missing level is created as
     * FUNCTION to FUNC_PARAMETERS and filled directly.
     */
    private Parameter2[] getCachedFunctionParameters(String catalog, String schema, String function) throws Exception
    {
        MetaCacheBase cache = this.metaCache;

        try
        {
            Parameter2[] parameters = cache.getFunctionParameters(catalog, schema, function);
            return parameters != null ? parameters : null;
        }
        catch(ConnectorException ex)
        {
            if(!CacheErrors.isMissingStructure(ex))
            {
                throw ex;
            }
            else
            {
                Parameter2[] parameters = this.liveSource.getFunctionParameters(catalog, schema, function);
                cache.initializeLevel(catalog, schema, function, "FUNCTION", "FUNC_PARAMETERS");
                cache.putFunctionParameters(catalog, schema, function, parameters);
                return parameters;
            }
        }
    }

    /**
     * Keeps, in their original order, only the entries whose table type is exactly one of the
     * requested types. It runs whenever fewer types were sent to the cache or live source than
     * were requested. For example, with requested types {"TABLE","VIEW"} the query runs with no
     * type filter, and a "SYSTEM TABLE" row is dropped here.
     */
    private EntityMetadata[] filterTablesByType(EntityMetadata[] tables, String[] tableTypes)
    {
        ResultList result = new ResultList();

        for(int index = 0; index < tables.length; ++index)
        {
            EntityMetadata tableInfo = tables[index];
            String tableType = tableInfo.getTableType();

            if(StringUtils.contains(tableTypes, tableType))
            {
                result.add(tableInfo);
            }
        }

        return result.toArray(new EntityMetadata[result.size()]);
    }

    /**
     * Keeps the columns whose name equals the given name ignoring case. The result may be empty,
     * or may hold several entries if the source returned duplicates.
     */
    private ColumnSpec[] filterColumns(ColumnSpec[] columns, String name)
    {
        java.util.List<ColumnSpec> result = new java.util.ArrayList<ColumnSpec>();

        for(int index = 0; index < columns.length; ++index)
        {
            ColumnSpec column = columns[index];

            if(StringUtils.equalsIgnoreCase(name, column.getName()))
            {
                result.add(column);
            }
        }

        return result.toArray(new ColumnSpec[result.size()]);
    }

    // True when the requested table types are all covered by full metadata queries, so the live query runs unfiltered
    private boolean filterTablesAllowed(String[] tableTypes)
    {
        boolean fullTables = this.isFullMetadataTable("Tables");
        boolean fullViews = this.isFullMetadataTable("Views");

        if(fullTables && fullViews)
        {
            return true;
        }
        else
        {
            int index;

            if(fullTables)
            {
                if(tableTypes == null)
                {
                    return true;
                }

                for(index = 0; index < tableTypes.length; ++index)
                {
                    if(!StringUtils.equalsIgnoreCase("T", this.getTableType(tableTypes[index])))
                    {
                        return false;
                    }
                }

                return true;
            }
            else if(fullViews)
            {
                if(tableTypes == null)
                {
                    return true;
                }

                for(index = 0; index < tableTypes.length; ++index)
                {
                    if(!StringUtils.equalsIgnoreCase("V", this.getTableType(tableTypes[index])))
                    {
                        return false;
                    }
                }

                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Formats and logs only when a logger exists and level 2 is enabled for METADATA. A null
     * result is logged as 0.
     */
    private void logResult(String pattern, MetadataObject[] results)
    {
        Logger2 logger = this.context2.getLogger();

        if(logger != null && logger.isEnabled(2, LogCategory.METADATA))
        {
            int count = results == null ? 0 : results.length;
            String message = MessageFormatter.format(pattern, Integer.valueOf(count));
            this.context2.log(2, LogCategory.METADATA, message);
        }
    }

    /**
     * A null name is logged as "<NULL>", and a null result as 0.
     */
    private void logResultFor(String pattern, String name, MetadataObject[] results)
    {
        Logger2 logger = this.context2.getLogger();

        if(logger != null && logger.isEnabled(2, LogCategory.METADATA))
        {
            String shownName = name == null ? "<NULL>" : name;
            int count = results == null ? 0 : results.length;
            String message = MessageFormatter.format(pattern, shownName, Integer.valueOf(count));
            this.context2.log(2, LogCategory.METADATA, message);
        }
    }

    /**
     * A null table type means no type filter was pushed down, and it is logged as "<NULL>".
     */
    private void logTableResult(String pattern, String name, String tableType, MetadataObject[] results)
    {
        Logger2 logger = this.context2.getLogger();

        if(logger != null && logger.isEnabled(2, LogCategory.METADATA))
        {
            String shownName = name == null ? "<NULL>" : name;
            String shownType = tableType == null ? "<NULL>" : tableType;
            int count = results == null ? 0 : results.length;
            String message = MessageFormatter.format(pattern, shownName, shownType, Integer.valueOf(count));
            this.context2.log(2, LogCategory.METADATA, message);
        }
    }
}
