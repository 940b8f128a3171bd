package LorbeVel;

import java.util.Locale;

/**
 * The value of a literal written in a SQL statement, with the type it was written as.
 */
public class LiteralValue extends Value
{
    private static final LiteralValue NULL_VALUE = new LiteralValue(ValueType.NULL, "NULL");
    private static final LiteralValue TRUE_VALUE = new LiteralValue(ValueType.BOOLEAN, "TRUE");

    public LiteralValue(ValueType type, String text)
    {
        super(type, text);
    }

    public LiteralValue(ValueType type, String text, Locale locale)
    {
        super(type, text, locale);
    }

    public LiteralValue(int sqlType, Object value, DateFormats dateFormat)
    {
        super(sqlType, value, dateFormat);
    }

    public static LiteralValue nullValue()
    {
        return NULL_VALUE;
    }

    public static LiteralValue trueValue()
    {
        return TRUE_VALUE;
    }
}
