package LorbeVel;

/**
 * A CROSS APPLY output column that an applied table-valued function gives: the function's value for
 * the column its WITH clause defines, as text.
 */
class FunctionColumnAccessor implements CrossApplyAccessor
{
    private final int position;
    private final Handler function;
    private final ColumnDefinition definition;
    private final String alias;

    FunctionColumnAccessor(int position, Handler function, ColumnDefinition definition, String alias)
    {
        this.position = position;
        this.function = function;
        this.definition = definition;
        this.alias = alias;
    }

    @Override
    public ColumnSpec getColumn() throws Exception
    {
        int size = StringUtils.toInt(definition.label, 0);
        return new ColumnSpec(position, null, null, definition.name, alias, SqlTypes.getTypeCode(definition.sqlType), size);
    }

    @Override
    public Object getValue(ResultSet2 source) throws Exception
    {
        return function.transform(definition.name);
    }
}
