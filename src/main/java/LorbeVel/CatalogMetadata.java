package LorbeVel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One catalog in a MetadataStore: the catalog itself, its schemas and, per schema, the
 * MetaDataStore of its tables, procedures and functions. state tells how far the schema listing
 * is filled (see FillState); schema names are kept normalized (MetadataCache.normalizeName).
 */
class CatalogMetadata
{
    FillState state = FillState.Empty;
    Catalog catalog;
    private final Scope2 settings;
    private Map<String, Schema> schemas = Collections.synchronizedMap(new LinkedHashMap<String, Schema>());
    private Map<String, MetaDataStore> stores = Collections.synchronizedMap(new LinkedHashMap<String, MetaDataStore>());

    CatalogMetadata(Catalog catalog, Scope2 settings)
    {
        this.catalog = catalog;
        this.settings = settings;
    }

    void putSchema(String name, Schema schema)
    {
        schemas.put(MetadataCache.normalizeName(name), schema);
    }

    /** The schemas listed so far, in the order they were added. */
    List<Schema> getSchemas()
    {
        synchronized (schemas)
        {
            return new ArrayList<Schema>(schemas.values());
        }
    }

    /** The store of the schema; made on first use when create is set, else null when there is none. */
    MetaDataStore store(String schema, boolean create)
    {
        String key = MetadataCache.normalizeName(schema);
        synchronized (stores)
        {
            MetaDataStore store = stores.get(key);
            if (store == null && create)
            {
                store = new MetaDataStore(schemas.get(key), settings);
                stores.put(key, store);
            }
            return store;
        }
    }

    /** The stores of the schema, or of every schema when schema is null. */
    List<MetaDataStore> stores(String schema, boolean create)
    {
        if (schema != null)
        {
            MetaDataStore store = store(schema, create);
            List<MetaDataStore> list = new ArrayList<MetaDataStore>();
            if (store != null)
                list.add(store);
            return list;
        }
        synchronized (stores)
        {
            return new ArrayList<MetaDataStore>(stores.values());
        }
    }

    /** Forgets the schemas and what they hold. */
    void clearSchemas()
    {
        schemas.clear();
        stores.clear();
        state = FillState.Empty;
    }

    void applyTableMode(String schema, String[] types, FillState state)
    {
        for (MetaDataStore store : stores(schema, true))
            store.setState(MetadataType.Tables, state, types);
    }

    void setProcedureMode(String schema, FillState state)
    {
        for (MetaDataStore store : stores(schema, true))
            store.setState(MetadataType.Procedures, state, null);
    }

    void setFunctionMode(String schema, FillState state)
    {
        for (MetaDataStore store : stores(schema, true))
            store.setState(MetadataType.Functions, state, null);
    }

    CatalogMetadata copy()
    {
        CatalogMetadata copy = new CatalogMetadata(catalog, settings);
        copy.state = state;
        synchronized (schemas)
        {
            copy.schemas.putAll(schemas);
        }
        synchronized (stores)
        {
            for (Map.Entry<String, MetaDataStore> store : stores.entrySet())
                copy.stores.put(store.getKey(), store.getValue().copy());
        }
        return copy;
    }
}
