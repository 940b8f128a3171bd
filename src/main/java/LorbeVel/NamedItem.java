package LorbeVel;

/**
 * A function expression that carries a tag.
 */
public class NamedItem extends FunctionExpression
{

    public NamedItem(String cfrom, ColumnList<Expression2> ccolumns, WindowSpec cpredicate2, String mcgnamed)
    {
        super(cfrom, ccolumns, cpredicate2);
        this.tag = mcgnamed;
    }

    public NamedItem(String cmodifier, String cfrom, ColumnList<Expression2> ccolumns, boolean cin_terms, WindowSpec cpredicate2, String mcgnamed)
    {
        super(cmodifier, cfrom, ccolumns, cin_terms, cpredicate2);
        this.tag = mcgnamed;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone()
    {
        // The copy gets the same tag, then copyFrom brings over the remaining state.
        NamedItem theRetVal = new NamedItem(getName(), getAlias(), getArguments(), isAliased(), getDefaultValue(), tag);
        theRetVal.copyFrom(this);

        return theRetVal;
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
