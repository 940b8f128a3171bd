package LorbeVel;

/**
 * {@code CAST(operand AS type)} or {@code CONVERT(type, operand [, style])}: the operand's value
 * read as a value of the target type.
 */
public class CastExpression extends Expression2
{
    private final String targetType;
    private final Expression2 operand;
    private final String[] typeArguments;
    private final int style;

    public CastExpression(String targetType, Expression2 operand, String[] typeArguments, int style)
    {
        this.targetType = targetType;
        this.operand = operand;
        this.typeArguments = typeArguments;
        this.style = style;
    }

    /** The name of the target type, such as VARCHAR or DECIMAL. */
    public String getTargetType()
    {
        return this.targetType;
    }

    public Expression2 getOperand()
    {
        return this.operand;
    }

    /** The length, or precision and scale, given with the target type; null when none. */
    public String[] getTypeArguments()
    {
        return this.typeArguments;
    }

    /** The CONVERT style code; 0 when none was given. */
    public int getStyle()
    {
        return this.style;
    }

    @Override
    public boolean isConstant()
    {
        return this.operand != null && this.operand.isConstant();
    }

    /**
     * The operand's value as a value of the category of the target type; NULL stays NULL.
     */
    @Override
    public SqlValue evaluate()
    {
        SqlValue value = this.operand == null ? SqlValue.nullValue() : this.operand.evaluate();
        if (value == null || value.isNull())
            return Value.nullValue();
        ValueType type = valueTypeOf(this.targetType);
        if (type == ValueType.UNKNOWN || type == value.getValueType())
            return value;
        return new Value(type, value.getString(null));
    }

    /** The category of values of the named SQL type. */
    static ValueType valueTypeOf(String typeName)
    {
        if (typeName == null)
            return ValueType.UNKNOWN;
        String t = typeName.trim().toUpperCase();
        if (t.contains("CHAR") || t.contains("TEXT") || t.equals("STRING") || t.equals("UUID"))
            return ValueType.STRING;
        if (t.startsWith("BOOL") || t.equals("BIT"))
            return ValueType.BOOLEAN;
        if (t.contains("INT") || t.startsWith("DEC") || t.startsWith("NUM") || t.equals("FLOAT") || t.equals("REAL")
                || t.startsWith("DOUBLE") || t.equals("MONEY"))
            return ValueType.NUMBER;
        if (t.startsWith("DATE") || t.startsWith("TIME"))
            return ValueType.DATETIME;
        if (t.contains("BINARY") || t.contains("BLOB") || t.equals("BYTEA"))
            return ValueType.BINARY;
        return ValueType.UNKNOWN;
    }

    @Override
    public Object clone()
    {
        CastExpression copy = new CastExpression(this.targetType,
                this.operand == null ? null : (Expression2) this.operand.clone(), this.typeArguments, this.style);
        copy.copyStateFrom(this);
        return copy;
    }
}
