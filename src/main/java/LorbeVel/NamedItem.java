package LorbeVel;

/**
 * A function expression that carries a tag.
 */
public class NamedItem extends FunctionExpression
{

    public NamedItem(String functionName, ColumnList<Expression2> arguments, WindowSpec defaultValue, String tag)
    {
        super(functionName, arguments, defaultValue);
        this.tag = tag;
    }

    public NamedItem(String functionName, String alias, ColumnList<Expression2> arguments, boolean isAliased, WindowSpec defaultValue, String tag)
    {
        super(functionName, alias, arguments, isAliased, defaultValue);
        this.tag = tag;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone()
    {
        // The copy gets the same tag, then copyFrom brings over the remaining state.
        NamedItem copy = new NamedItem(getName(), getAlias(), getArguments(), isAliased(), getDefaultValue(), tag);
        copy.copyFrom(this);

        return copy;
    }

    /** @return The tag. */
    public String getTag()
    {
        return tag;
    }

    /** @return Whether the tag equals "IGNORE". */
    public boolean isIgnored()
    {
        // The comparison ignores case; a null tag is never ignored.
        return StringUtils.equalsIgnoreCase("IGNORE", tag);
    }

    private final String tag;


}
