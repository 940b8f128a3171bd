package LorbeVel;

/**
 * A Parameter of a function or action in OData metadata: its name, Edm type, facets and mode.
 */
public class OperationParameter
{
    public String name;
    public String type;
    public int maxLength = -1;
    public boolean nullable = true;
    public int precision = -1;
    public int scale = -1;
    public int srid = -1;
    /** In, Out or InOut; null when not given. */
    public String mode;
}
