package LorbeVel;

/**
 * A catalog read from a database's metadata, by name only.
 */
public class CatalogInfo extends Catalog
{
    public CatalogInfo(String name)
    {
        super(name, null);
    }

    public static CatalogInfo[] fromNames(String[] names)
    {
        CatalogInfo[] catalogs = new CatalogInfo[names.length];
        for (int i = 0; i < names.length; i++)
        {
            catalogs[i] = new CatalogInfo(names[i]);
        }
        return catalogs;
    }
}
