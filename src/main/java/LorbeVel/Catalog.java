package LorbeVel;

import java.util.List;

/**
 * A catalog as the data source lists it, with the values of its listing row.
 */
public class Catalog implements MetadataObject
{
    private final String name;
    private final List<String> values;

    public Catalog(String name, List<String> values)
    {
        this.name = name;
        this.values = values;
    }

    public String getName()
    {
        return this.name;
    }

    /** The other values of the listing row, or null. */
    public List<String> getValues()
    {
        return this.values;
    }
}
