package LorbeVel;

/**
 * Visitor rewrites SQL model applying mapper and handling Vendor specific support.
 * 
 *
 */
public class DialectRewriter extends IdentifierQualifyingRewriter
{
	private int columnIndex = -1;
	private boolean keepDefaults = false;

	public DialectRewriter(AbstractRealDbDataAccess handler, int wordLimit, boolean enableCase, boolean enableKeywords)
	{
		super(handler, enableCase, enableKeywords);
		// The word limit passed in is stored as the truncation length for table names.
		this.columnIndex = wordLimit;
	}

	/**
	 * Set true to not clear the default collations for columns
	 * 
	 * @param flag
	 */
	public void setKeepDefaults(boolean flag)
	{
		this.keepDefaults = flag;
	}

	/**
	 * Rewrite the column name and functions if qualifying
	 * 
	 * @param expr
	 *            Column object instance to inspect
	 * @return Column object instance with the qualifying rules applied
	 */
	@Override
	protected Column rewriteExpression(Column expr) throws Exception
	{
		if(expr instanceof ColumnRef && expr.getTable() != null)
		{
			Expression table = expr.getTable();
			table = AbstractRealDbDataAccess.truncateTableName(table, columnIndex);

			// A new column is built only when truncation returned a different table object,
			// preserving the column's alias and value.
			if(table != expr.getTable())
			{
				if(expr instanceof WildcardMatcher2)
					expr = new WildcardMatcher2(table);
				else if(expr.isAliased())
					expr = new ColumnRef(table, expr.getName(), expr.getAlias(), expr.getExpression());
				else
					expr = new ColumnRef(table, expr.getName(), expr.getExpression());
			}
		}
		else if(expr instanceof FunctionExpression)
		{
			FunctionExpression func = (FunctionExpression)expr;

			if(StringUtils.isEqual(func.getName(), "INDEXOF"))
			{
				ColumnList<Expression2> args = func.getArguments();
				boolean dist = func.isAliased();
				WindowSpec deflt = func.getDefaultValue();

				// INDEXOF becomes INSTR minus 1; e.g. a match at the first character gives INSTR
				// 1, so the result is 0.
				func = new FunctionExpression("INSTR", func.getAlias(), args, dist, deflt);

				// Wrapped here, so in column context the subtraction stays grouped as one
				// expression.
				return new WrappedExpression(new ArithmeticExpression(Operator.MINUS, func, new ColumnExpression(ValueType.NUMBER, "1")));
			}
		}
		return super.rewriteExpression(expr);
	}

	/**
	 * Rewrite the table name mapping only truncating the table.
	 * 
	 * @param table
	 *            Expression object instance to inspect
	 * @return Expression with the qualifying rules applied
	 */
	@Override
	protected Expression rewriteFromClause(Expression table) throws Exception
	{
		// Truncate the name as per configuration.
		Expression table_out = AbstractRealDbDataAccess.truncateTableName(table, columnIndex);
		if(table_out != table)
			return super.rewriteFromClause(table_out);

		return super.rewriteFromClause(table);
	}

	/**
	 * Rewrite the name as per the qualifying rules and identifier mapping rules
	 * 
	 * @param value
	 *            Expression2 object instance to inspect
	 * @return Expression2 object instance with the qualifying rules applied
	 */
	@Override
	protected Expression2 rewriteValue(Expression2 value) throws Exception
	{
		if(value instanceof FunctionExpression)
		{
			FunctionExpression func = (FunctionExpression)value;

			if(StringUtils.isEqual(func.getName(), "INDEXOF"))
			{
				ColumnList<Expression2> args = func.getArguments();
				boolean dist = func.isAliased();
				WindowSpec deflt = func.getDefaultValue();

				func = new FunctionExpression("INSTR", func.getAlias(), args, dist, deflt);

				return new ArithmeticExpression(Operator.MINUS, func, new ColumnExpression(ValueType.NUMBER, "1"));
			}
		}
		return super.rewriteValue(value);
	}

	/**
	 * Rewrite the column properties as per the mapping scheme
	 * 
	 * @param col
	 *            Column definition for the table field
	 * @return Column definition for the table field
	 * @throws Exception
	 *             Upon error
	 */
	@Override
	protected ColumnDefinition rewriteHeader(ColumnDefinition col) throws Exception
	{
		if(! this.keepDefaults)
		{
			// Collations are cleared unless defaults are kept.
			if(! StringUtils.isNullOrEmpty(col.collation))
				col.collation = "";
		}

		// For bit columns a text value of "true" or "false" stored in the comment is turned into 1
		// or 0.
		if(! StringUtils.isNullOrEmpty(col.sqlType) && StringUtils.isEqual(col.sqlType, "bit"))
		{
			if(StringUtils.isEqual(col.comment, "true"))
				col.comment = "1";
			else if(StringUtils.isEqual(col.comment, "false"))
				col.comment = "0";
		}
		return super.rewriteHeader(col);
	}
}
