package LorbeVel;

import java.sql.Types;

/**
 * The three truth values of an SQL condition as a row value: TRUE, FALSE and UNKNOWN (the
 * result of comparing with NULL, which reads as a null boolean).
 */
public final class TriState implements Row
{
    public static final TriState TRUE = new TriState(Boolean.TRUE);
    public static final TriState FALSE = new TriState(Boolean.FALSE);
    public static final TriState UNKNOWN = new TriState(null);

    private final Boolean value;

    private TriState(Boolean value)
    {
        this.value = value;
    }

    @Override
    public Object getValue()
    {
        return value;
    }

    @Override
    public boolean isNull()
    {
        return value == null;
    }

    @Override
    public int getTypeCode()
    {
        return Types.BOOLEAN;
    }

    @Override
    public String toString()
    {
        return value == null ? "UNKNOWN" : value.toString().toUpperCase();
    }
}
