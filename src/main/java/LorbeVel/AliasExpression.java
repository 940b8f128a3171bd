package LorbeVel;

/**
 * A call of a function (or of CASE) by name with its argument expressions, optionally aliased.
 */
public class AliasExpression extends Expression2
{
    private final String functionName;
    private final RowList<Expression2> arguments;

    public AliasExpression(String functionName, RowList<Expression2> arguments)
    {
        super(functionName, null, false);
        this.functionName = functionName;
        this.arguments = arguments == null ? new RowList<Expression2>() : arguments;
    }

    public AliasExpression(String functionName, String alias, RowList<Expression2> arguments)
    {
        super(functionName, alias, alias != null);
        this.functionName = functionName;
        this.arguments = arguments == null ? new RowList<Expression2>() : arguments;
    }

    public String getFunctionName()
    {
        return this.functionName;
    }

    public RowList<Expression2> getArguments()
    {
        return this.arguments;
    }

    public String getColumnName()
    {
        return this.getName();
    }

    public String getLabel()
    {
        return this.getAlias();
    }

    @Override
    public boolean isConstant()
    {
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object clone()
    {
        AliasExpression copy = new AliasExpression(this.functionName, this.hasAlias() ? this.getAlias() : null,
                (RowList<Expression2>) this.arguments.clone());
        copy.copyStateFrom(this);
        return copy;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(this.functionName).append('(');
        for (int i = 0; i < this.arguments.size(); i++)
        {
            if (i > 0)
                sb.append(", ");
            sb.append(this.arguments.get(i));
        }
        return sb.append(')').toString();
    }
}
