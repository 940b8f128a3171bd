package LorbeVel;

import java.util.Collections;
import java.util.List;

/**
 * A function or procedure the data source lists: where it is, its name and kind, its remarks and
 * the names of its parameters. Parameters written {@code name=default} may be left out.
 */
public class FunctionInfo implements MetadataObject
{
    private final String catalog;
    private final String schema;
    private final String name;
    private final String type;
    private final String remarks;
    private final List<String> parameters;

    public FunctionInfo(String catalog, String schema, String name, String type, String remarks, List<String> parameters)
    {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.remarks = remarks;
        this.parameters = parameters == null ? Collections.<String>emptyList() : parameters;
    }

    public String getCatalog()
    {
        return this.catalog;
    }

    public String getSchema()
    {
        return this.schema;
    }

    public String getName()
    {
        return this.name;
    }

    public String getType()
    {
        return this.type;
    }

    public String getRemarks()
    {
        return this.remarks;
    }

    public String getComment()
    {
        return this.remarks;
    }

    public List<String> getParameters()
    {
        return this.parameters;
    }

    /**
     * The routine is listed by the data source, so it runs there.
     */
    public boolean isServerSide()
    {
        return true;
    }

    /** The number of parameters that must be given: those without a default. */
    public int getMinArgs()
    {
        int count = 0;
        for (String parameter : this.parameters)
            if (parameter == null || parameter.indexOf('=') < 0)
                count++;
        return count;
    }

    public int getMaxArgs()
    {
        return this.parameters.size();
    }
}
