package LorbeVel;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The data providers of the MySQL-protocol server, by the key they serve under, and the catalogs
 * they serve, by database name (both matched without regard to case).
 */
class ProviderRegistry
{
    private final Hashtable<String, Catalog> catalogs = new Hashtable<String, Catalog>();

    private final Hashtable<String, ProviderEntry> providers = new Hashtable<String, ProviderEntry>();

    /** Registers a provider under the key, replacing one of the same key. */
    public void addProvider(String key, ProviderEntry provider)
    {
        providers.put(key.toLowerCase(Locale.ROOT), provider);
    }

    /** The provider registered under the key, or null. */
    public ProviderEntry getProvider(String key)
    {
        return key == null ? null : providers.get(key.toLowerCase(Locale.ROOT));
    }

    /** Registers a catalog under its name, replacing one of the same name. */
    public void addCatalog(Catalog catalog)
    {
        catalogs.put(catalog.getName().toLowerCase(Locale.ROOT), catalog);
    }

    /** The catalog served under the database name, or null when no provider serves it. */
    public Catalog getCatalog(String name)
    {
        return name == null ? null : catalogs.get(name.toLowerCase(Locale.ROOT));
    }
}
