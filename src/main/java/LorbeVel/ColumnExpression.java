package LorbeVel;

/**
 * A constant in a SQL expression: a literal value, or a parameter or variable reference
 * (?, @name, @@name) whose value is set when it is bound.
 */
public class ColumnExpression extends Expression2
{
    private static final ColumnExpression NULL = new ColumnExpression(Value.nullValue());

    private SqlValue value;
    private final String identifier;
    private boolean isDefault;

    public ColumnExpression(SqlValue value)
    {
        this((String) null, value);
    }

    public ColumnExpression(String alias, SqlValue value)
    {
        super(null, alias, alias != null);
        this.value = value;
        this.identifier = null;
    }

    public ColumnExpression(ValueType type, String text)
    {
        this(new Value(type, text, null));
    }

    /**
     * A parameter or variable reference by name.
     */
    public ColumnExpression(String identifier)
    {
        super(identifier, null, false);
        this.identifier = identifier;
    }

    public static ColumnExpression nullLiteral()
    {
        return NULL;
    }

    public static ColumnExpression nullConstant()
    {
        return NULL;
    }

    public Value getValue()
    {
        if (this.value == null || this.value instanceof Value)
            return (Value) this.value;
        return new Value(this.value.getType(), this.value.getValue(), null);
    }

    public boolean hasValue()
    {
        return this.value != null;
    }

    /**
     * Binds a value to a parameter or variable reference.
     */
    public void setValue(SqlValue value)
    {
        this.value = value;
    }

    /**
     * The literal value, when it was given as one.
     */
    public LiteralValue getLiteral()
    {
        return this.value instanceof LiteralValue ? (LiteralValue) this.value : null;
    }

    public String getIdentifier()
    {
        return this.identifier;
    }

    /**
     * The parameter name without its '@' or ':' prefix; null for a positional or literal value.
     */
    public String getParameterName()
    {
        if (this.identifier == null || this.identifier.equals("?"))
            return null;
        if (this.identifier.startsWith("@") || this.identifier.startsWith(":"))
            return this.identifier.substring(1);
        return this.identifier;
    }

    public boolean isParameter()
    {
        return this.identifier != null && !this.identifier.startsWith("@@");
    }

    public boolean isVariable()
    {
        return this.identifier != null && this.identifier.startsWith("@");
    }

    /**
     * True for the DEFAULT keyword given in place of a value.
     */
    public boolean isDefault()
    {
        return this.isDefault;
    }

    public void setDefault(boolean isDefault)
    {
        this.isDefault = isDefault;
    }

    @Override
    public String getName()
    {
        return this.identifier != null ? this.identifier : super.getName();
    }

    public String getQuotedName(SqlDialect dialect)
    {
        String name = this.getName();
        return dialect == null ? name : dialect.quoteIdentifier(name);
    }

    /**
     * The JDBC type code of the value.
     */
    public int getSqlType()
    {
        return this.value == null ? java.sql.Types.NULL : this.value.getType();
    }

    public int getType()
    {
        return this.getSqlType();
    }

    /**
     * The value as text.
     */
    public String getText()
    {
        return this.value == null ? this.identifier : this.value.getString((String) null);
    }

    @Override
    public boolean isConstant()
    {
        return this.identifier == null && this.value != null;
    }

    @Override
    public SqlValue evaluate()
    {
        return this.value == null ? SqlValue.nullValue() : this.value;
    }

    @Override
    public String toString()
    {
        return this.identifier != null ? this.identifier : String.valueOf(this.getText());
    }
}
