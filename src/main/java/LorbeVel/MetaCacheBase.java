package LorbeVel;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The metadata cache behind CachingMetadata. Entries are kept per level (CATALOG, SCHEMA, TABLE,
 * COLUMNS, INDEXES, PROCEDURE, PARAMETERS, FUNCTION, FUNC_PARAMETERS) under the names they were
 * asked for. A level must be created with initializeLevel before it is read: reading a level that
 * does not exist fails with a missing-structure error (see CacheErrors), and reading a level that
 * exists but has no entry for the names gives null, unless a broader entry of the level (put under
 * no table name) holds that table. The caller takes the lock objects this cache
 * hands out; reads without a lock are safe (LOCK_FREE_READ).
 */
class MetaCacheBase
{
    private final Set<String> levels = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<String, Object> entries = new ConcurrentHashMap<String, Object>();
    private final ConcurrentHashMap<String, Object> locks = new ConcurrentHashMap<String, Object>();
    private boolean open;

    public void open()
    {
        this.open = true;
    }

    public void close()
    {
        this.open = false;
        this.entries.clear();
        this.levels.clear();
    }

    public boolean isOpen()
    {
        return this.open;
    }

    public long getCapabilities()
    {
        return CompareConstants.LOCK_FREE_READ;
    }

    /**
     * The lock object for one level and name; the same object is given for the same arguments.
     */
    public Object getReadLock(String level, String catalog, String schema, String name)
    {
        return this.locks.computeIfAbsent(key(level, catalog, schema, name), k -> new Object());
    }

    /**
     * Writers and readers of the same level and name share one lock object.
     */
    public Object getWriteLock(String level, String catalog, String schema, String name)
    {
        return getReadLock(level, catalog, schema, name);
    }

    /**
     * Creates the structure of a level below its parent level; the names say where the first
     * entry will be put.
     */
    public void initializeLevel(String catalog, String schema, String name, String parentLevel, String level)
    {
        if (!"ROOT".equals(parentLevel))
        {
            this.levels.add(parentLevel);
        }
        this.levels.add(level);
    }

    public Catalog[] getCatalogs() throws ConnectorException
    {
        return (Catalog[])get("CATALOG", null, null, null);
    }

    public void putCatalogs(Catalog[] catalogs)
    {
        put("CATALOG", catalogs, null, null, null);
    }

    public Schema[] getSchemas(String catalog) throws ConnectorException
    {
        return (Schema[])get("SCHEMA", catalog, null, null);
    }

    public void putSchemas(String catalog, Schema[] schemas)
    {
        put("SCHEMA", schemas, catalog, null, null);
    }

    public EntityMetadata[] getTables(String catalog, String schema, String table, String[] tableTypes) throws ConnectorException
    {
        return (EntityMetadata[])get("TABLE", catalog, schema, table, tableTypes);
    }

    public void putTables(String catalog, String schema, String table, String[] tableTypes, EntityMetadata[] tables)
    {
        put("TABLE", tables, catalog, schema, table, tableTypes);
    }

    public ColumnSpec[] getColumns(String catalog, String schema, String table) throws ConnectorException
    {
        return (ColumnSpec[])get("COLUMNS", catalog, schema, table);
    }

    public void putColumns(String catalog, String schema, String table, ColumnSpec[] columns)
    {
        put("COLUMNS", columns, catalog, schema, table);
    }

    public Index[] getIndexes(String catalog, String schema, String table) throws ConnectorException
    {
        return (Index[])get("INDEXES", catalog, schema, table);
    }

    public void putIndexes(String catalog, String schema, String table, Index[] indexes)
    {
        put("INDEXES", indexes, catalog, schema, table);
    }

    public Procedure[] getProcedures(String catalog, String schema, String procedure) throws ConnectorException
    {
        return (Procedure[])get("PROCEDURE", catalog, schema, procedure);
    }

    public void putProcedures(String catalog, String schema, String procedure, Procedure[] procedures)
    {
        put("PROCEDURE", procedures, catalog, schema, procedure);
    }

    public Parameter2[] getProcedureParameters(String catalog, String schema, String procedure) throws ConnectorException
    {
        return (Parameter2[])get("PARAMETERS", catalog, schema, procedure);
    }

    public void putProcedureParameters(String catalog, String schema, String procedure, Parameter2[] parameters)
    {
        put("PARAMETERS", parameters, catalog, schema, procedure);
    }

    public Procedure[] getFunctions(String catalog, String schema, String function) throws ConnectorException
    {
        return (Procedure[])get("FUNCTION", catalog, schema, function);
    }

    public void putFunctions(String catalog, String schema, String function, Procedure[] functions)
    {
        put("FUNCTION", functions, catalog, schema, function);
    }

    public Parameter2[] getFunctionParameters(String catalog, String schema, String function) throws ConnectorException
    {
        return (Parameter2[])get("FUNC_PARAMETERS", catalog, schema, function);
    }

    public void putFunctionParameters(String catalog, String schema, String function, Parameter2[] parameters)
    {
        put("FUNC_PARAMETERS", parameters, catalog, schema, function);
    }

    private Object get(String level, String catalog, String schema, String name, String... types) throws ConnectorException
    {
        if (!this.levels.contains(level))
        {
            throw CacheErrors.missingStructure(level);
        }
        Object entry = this.entries.get(key(level, catalog, schema, name, types));
        if (entry != null || name == null)
        {
            return entry;
        }
        // A broader entry (a listing put under no table name, as CachingMetadata widens its live
        // queries) answers for each table it holds.
        entry = this.entries.get(key(level, catalog, schema, null, types));
        if (entry == null)
        {
            entry = this.entries.get(key(level, null, null, null, types));
        }
        return entry == null ? null : narrow(entry, name);
    }

    /** The tables, or the columns, of a broader entry that belong to the named table. */
    private static Object narrow(Object entry, String name)
    {
        if (entry instanceof EntityMetadata[])
        {
            return Arrays.stream((EntityMetadata[])entry).filter(t -> name.equalsIgnoreCase(t.getName())).toArray(EntityMetadata[]::new);
        }
        if (entry instanceof ColumnSpec[])
        {
            return Arrays.stream((ColumnSpec[])entry).filter(c -> name.equalsIgnoreCase(c.getTableName())).toArray(ColumnSpec[]::new);
        }
        return null;
    }

    private void put(String level, Object value, String catalog, String schema, String name, String... types)
    {
        this.levels.add(level);
        String k = key(level, catalog, schema, name, types);
        if (value == null)
        {
            this.entries.remove(k);
        }
        else
        {
            this.entries.put(k, value);
        }
    }

    private static String key(String level, String catalog, String schema, String name, String... types)
    {
        StringBuilder sb = new StringBuilder(level);
        for (String part : new String[]{catalog, schema, name})
        {
            sb.append('\u0000').append(part == null ? "\u0001" : part);
        }
        if (types != null && types.length > 0)
        {
            String[] sorted = types.clone();
            Arrays.sort(sorted, (a, b) -> a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b)));
            sb.append('\u0000').append(String.join(",", sorted));
        }
        return sb.toString();
    }
}
