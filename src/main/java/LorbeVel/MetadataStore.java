package LorbeVel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The catalog hierarchy of a MetadataCache: catalogs, their schemas, and the tables, procedures
 * and functions of each schema. mode tells how far the catalog listing is filled. find answers
 * from what was put, or null when the store does not know the whole answer (see FillState).
 */
class MetadataStore
{
    FillState mode = FillState.Empty;
    private final Scope2 settings;
    private Map<String, CatalogMetadata> catalogs = Collections.synchronizedMap(new LinkedHashMap<String, CatalogMetadata>());
    /** When something was last put; isCurrent measures the age from it. */
    private long timestamp;

    MetadataStore(Scope2 settings)
    {
        this.settings = settings;
    }

    /** The entry of the catalog, or null. */
    CatalogMetadata entry(String catalog)
    {
        return catalogs.get(MetadataCache.normalizeName(catalog));
    }

    /** The entries of every catalog, in the order they were added. */
    List<CatalogMetadata> entries()
    {
        synchronized (catalogs)
        {
            return new ArrayList<CatalogMetadata>(catalogs.values());
        }
    }

    private CatalogMetadata entryOrNew(String catalog)
    {
        String key = MetadataCache.normalizeName(catalog);
        synchronized (catalogs)
        {
            CatalogMetadata entry = catalogs.get(key);
            if (entry == null)
            {
                entry = new CatalogMetadata(null, settings);
                catalogs.put(key, entry);
            }
            return entry;
        }
    }

    private List<CatalogMetadata> entries(String catalog)
    {
        if (catalog == null)
            return entries();
        List<CatalogMetadata> list = new ArrayList<CatalogMetadata>();
        CatalogMetadata entry = entry(catalog);
        if (entry != null)
            list.add(entry);
        return list;
    }

    /**
     * Stores one item: for Catalogs value is the catalog's entry, for Schemas the Schema, for
     * Tables, Procedures and Functions the item of that name in the catalog's schema.
     */
    void put(MetadataType type, String catalog, String schema, String name, Object value)
    {
        timestamp = System.currentTimeMillis();
        if (type == MetadataType.Catalogs)
        {
            CatalogMetadata given = (CatalogMetadata) value;
            CatalogMetadata entry = entryOrNew(catalog);
            entry.catalog = given.catalog;
        }
        else if (type == MetadataType.Schemas)
        {
            entryOrNew(catalog).putSchema(name, (Schema) value);
        }
        else
        {
            entryOrNew(catalog).store(schema, true).putEntry(type, name, value);
        }
    }

    /**
     * The items of the type within the catalog and schema (null for every one) with the name
     * (null for all) and, for tables, of the types; null when the store does not know them all.
     */
    List find(MetadataType type, String catalog, String schema, String name, String[] types)
    {
        List<Object> result = new ArrayList<Object>();
        if (type == MetadataType.Catalogs)
        {
            for (CatalogMetadata entry : entries())
                if (entry.catalog != null && (name == null || MetadataCache.normalizeName(name).equals(MetadataCache.normalizeName(entry.catalog.getName()))))
                    result.add(entry.catalog);
            return mode == FillState.Full || (name != null && result.size() > 0) ? result : null;
        }
        List<CatalogMetadata> entries = entries(catalog);
        if (entries.isEmpty())
            return null;
        for (CatalogMetadata entry : entries)
        {
            if (type == MetadataType.Schemas)
            {
                if (entry.state != FillState.Full)
                    return null;
                for (Object item : entry.getSchemas())
                    if (name == null || MetadataCache.normalizeName(name).equals(MetadataCache.normalizeName(((Schema) item).getName())))
                        result.add(item);
                continue;
            }
            List<MetaDataStore> stores = entry.stores(schema, false);
            if (stores.isEmpty())
                return null;
            for (MetaDataStore store : stores)
            {
                List<Object> items = store.getEntries(type, name, types);
                if (items == null)
                    return null;
                result.addAll(items);
            }
        }
        return result;
    }

    /**
     * Drops what is stored for the type: the catalogs, the schemas of a catalog, or a schema's
     * items of the type (every catalog or schema where it is null).
     */
    void remove(MetadataType type, String catalog, String schema, String name)
    {
        if (type == MetadataType.Catalogs)
        {
            clear();
            return;
        }
        for (CatalogMetadata entry : entries(catalog))
        {
            if (type == MetadataType.Schemas)
                entry.clearSchemas();
            else
                for (MetaDataStore store : entry.stores(schema, false))
                    store.invalidate(type, name);
        }
    }

    void clear()
    {
        catalogs.clear();
        mode = FillState.Empty;
    }

    /** Whether what was put is younger than maxAge seconds; a negative maxAge never ages. */
    boolean isCurrent(int maxAge)
    {
        return maxAge < 0 || System.currentTimeMillis() - timestamp < maxAge * 1000L;
    }

    MetadataStore copy()
    {
        MetadataStore copy = new MetadataStore(settings);
        copy.mode = mode;
        copy.timestamp = timestamp;
        synchronized (catalogs)
        {
            for (Map.Entry<String, CatalogMetadata> entry : catalogs.entrySet())
                copy.catalogs.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }
}
