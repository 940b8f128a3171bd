package LorbeVel;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The catalogs the data providers of the MySQL-protocol server serve, by database name (matched
 * without regard to case).
 */
class ProviderRegistry
{
    private final Hashtable<String, Catalog> catalogs = new Hashtable<String, Catalog>();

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
