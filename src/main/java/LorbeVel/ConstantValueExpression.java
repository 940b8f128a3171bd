package LorbeVel;

public final class ConstantValueExpression extends ValueExpression
{
    private final String value;

    public ConstantValueExpression(String value)
    {
        this.value = value;
    }

    @Override
    public Object getValue(ColumnType resolveContext, CacheResultSet searchContext) throws Exception
    {
        return this.value;
    }

    @Override
    public ResolvedType getTypeInfo(ColumnType resolveContext) throws Exception
    {
        return null;
    }

    @Override
    public boolean isConstant() throws Exception
    {
        return true;
    }
}
