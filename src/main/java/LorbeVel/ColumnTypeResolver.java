package LorbeVel;

public class ColumnTypeResolver extends LateBindingInterpreter
{
    /**
     * -99 marks the type as not yet resolved. getType computes it once and returns the cached
     * value from then on.
     */
    private int returnType = -99;

    public ColumnTypeResolver(
        ExpressionNode contextParent,
        Column column,
        QueryContext3 context
    )
    {
        super(
            contextParent,
            column,
            context
        );
    }

    /**
     * This method resolves the long value from the "ValueBase",
     * the expression parameter. By default it calls
     * ValueBase.getLongValue(). Subclasses can override that as appropriate.
     * @param expression the expression
     * @return the long value
     */
    protected long readLong(ValueBase expression)
    {
        return expression.getLongValue();
    }

    /**
     * This method reads the actual value from the row by calling
     * Row.getValue(). Subclasses can override this method, as appropriate
     * @param base the current row that contains the current column value.
     * @return the actual value
     */
    protected Object readObject(Row base)
    {
        return base.getValue();
    }

    /**
     * Looks up the row for the expression and sets the expression's value
     * from that row.
     * @param expression The original expression
     * @return the same expression but with the corresponding typed value.
     * @throws Exception On error
     */
    @Override
    protected Row evaluate(ValueBase expression)
    throws Exception
    {
    	// Only an unevaluated expression is looked up. A null or already evaluated expression is
    	// returned unchanged, so a row is never read twice for it.
    	if ((expression != null) && (!expression.isEvaluated()))
    	{
	        // The expression's own long value serves as the row offset for the lookup.
	        long rowOffset = readLong(expression);
	        Row row = RowLookup.findRow(expression, rowOffset);
	        // The expression is updated in place, and the same object is returned.
	        expression.setValue(readObject(row));

	        return expression;
    	}
    	else
    	{
    	    // Just return the value.
    	    return expression;
    	}
    }

    @Override
    public int getType()
    {
        if (returnType != -99)
        {
            return returnType;
        }

        // Type 3 from the base is kept as is; every other base type is reported as 8.
        returnType = (super.getType() == 3) ? 3 : 8;
        return returnType;
    }



}
