package LorbeVel;

import java.util.Collections;
import java.util.List;

/**
 * A function or procedure the data source's own metadata scripts list, with the names of its
 * parameters. Parameters written {@code name=default} may be left out.
 */
public class FunctionInfo extends Procedure
{
    private final List<String> parameters;

    public FunctionInfo(String catalog, String schema, String name, String type, String remarks, List<String> parameters)
    {
        super(catalog, schema, name, name, type, "FUNCTION".equalsIgnoreCase(type), remarks, null);
        this.parameters = parameters == null ? Collections.<String>emptyList() : parameters;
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
