package LorbeVel;

/**
 * A literal constant of a SQL expression (string, number, date, boolean or NULL), or a named
 * parameter ('@name') standing for one.
 */
public class Literal extends ColumnExpression
{
    private static final Literal NULL = new Literal(Value.nullValue());
    private static final Literal FALSE = new Literal(ValueType.BOOLEAN, "false");
    private static final Literal UNKNOWN = new Literal(new Value(ValueType.UNKNOWN, null, null));

    public Literal(SqlValue value)
    {
        super(value);
    }

    public Literal(String alias, SqlValue value)
    {
        super(alias, value);
    }

    public Literal(ValueType type, String text)
    {
        super(type, text);
    }

    /**
     * A parameter when the text starts with '@', else a string literal.
     */
    public Literal(String text)
    {
        this(text != null && text.startsWith("@") ? null : new Value(ValueType.STRING, text, null), text);
    }

    private Literal(SqlValue value, String parameter)
    {
        super(value == null ? parameter : null);
        if (value != null)
            this.setValue(value);
    }

    public static Literal nullLiteral()
    {
        return NULL;
    }

    public static Literal falseLiteral()
    {
        return FALSE;
    }

    public static Literal unknownLiteral()
    {
        return UNKNOWN;
    }

    public boolean isNull()
    {
        return this.getValue() == null || this.getValue().getValueType() == ValueType.NULL;
    }

    public int getTypeCode()
    {
        return this.getSqlType();
    }
}
