package LorbeVel;

import java.util.Map;

/**
 * A stored procedure or function as the database metadata describes it, with the extra
 * properties the driver keeps for it.
 */
public class Procedure extends FunctionInfo
{
    private final String specificName;
    private final boolean function;
    private final Map<String, String> other;

    public Procedure(String catalog, String schema, String name, String specificName, String type, boolean function,
            String remarks, Map<String, String> other)
    {
        super(catalog, schema, name, type, remarks, null);
        this.specificName = specificName;
        this.function = function;
        this.other = other;
    }

    /** The name that tells overloads apart. */
    public String getSpecificName()
    {
        return this.specificName;
    }

    /** True for a function, false for a procedure. */
    public boolean isFunction()
    {
        return this.function;
    }

    /** The extra properties, or null. */
    public Map<String, String> getOther()
    {
        return this.other;
    }

    public String getProperty(String name)
    {
        return this.other == null ? null : this.other.get(name);
    }
}
