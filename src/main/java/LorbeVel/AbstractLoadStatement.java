package LorbeVel;

public abstract class AbstractLoadStatement extends Node
{
	protected AbstractLoadStatement( BaseSqlTransformer sctx )
	{
		super(sctx);
	}

	public abstract void setOrderItems( ColumnList<OrderByItem> query );
	public abstract ColumnList<OrderByItem> getOrderItems( );

	public ColumnList<Column> getColumns( ) { return createItems( ); }
	public ColumnList<Column> getSelectList( ) { return createItems( ); }
	public ColumnList<OrderByItem> getOrderBy( ) { return getOrderItems( ); }
	public ColumnList<Expression2> getGroupBy( ) { return getGroupByItems( ); }
	public Expression getFrom( ) { return getSchema( ); }
	public Expression getTable( ) { return getSchema( ); }
	public String getTableName( ) { return getName( ); }

	/** The joins of the FROM clause, in order: each join's table carries the next join. */
	public ColumnList<Join> getJoins( )
	{
		ColumnList<Join> joins = new ColumnList<Join>();
		// The walk stops at a null table or at a table with no join, so a statement with no joins
		// yields an empty list.
		for( Expression from = getSchema( ); from != null && from.getPredicate( ) != null; from = from.getPredicate( ).getTable( ) )
			joins.add( from.getPredicate( ) );
		return joins;
	}

	public boolean isDistinct( )
	{
		return false;
	}

	public void setFlag( boolean flag )
	{
	}

	public ColumnList<Join> getSortItems( )
	{
		return new ColumnList<Join>();
	}

	public ColumnList<Expression2> getGroupByItems( )
	{
		return new ColumnList<Expression2>();
	}

	public boolean hasSort( )
	{
		return false;
	}

	public void setDistinct( boolean boolValue )
	{
		this.distinct = boolValue;
	}

	public boolean isDistinctSet( )
	{
		return this.distinct;
	}

	public void setUpperBound( Expression2 expUpper )
	{
		this.upperBound = expUpper;
	}

	public Expression2 getUpperBound( )
	{
		return this.upperBound;
	}

	public void setLowerBound( Expression2 expLower )
	{
		this.lowerBound = expLower;
	}

	public Expression2 getLowerBound( )
	{
		return this.lowerBound;
	}

	public void setLimit( Expression2 expLimit )
	{
		this.lowerBound = expLimit;
	}

	public Expression2 getLimit( )
	{
		return this.lowerBound;
	}

	/** Returns the evaluated upper bound, or -1 if it is missing or cannot be evaluated. */
	public int getUpperValue( )
	{
		// Any exception from evaluate is swallowed here, so a bound that fails at run time reads
		// the same as a missing one. A bound that evaluates to -1 is also indistinguishable from a
		// missing one.
		int upper = -1;

		try {
			if( this.upperBound == null )
				return upper;

			upper = this.upperBound.evaluate( ).getInt( -1 );
		}
		catch( Exception e ) {
		}

		return upper;
	}

	/** Returns the evaluated lower bound, or -1 if it is missing or cannot be evaluated. */
	public int getLowerValue( )
	{
		int lower = -1;

		try {
			if( this.lowerBound == null )
				return lower;

			lower = this.lowerBound.evaluate( ).getInt( -1 );
		}
		catch( Exception e ) {
		}

		return lower;
	}

	public SettingsBundle getWindow( )
	{
		return this.window;
	}

	public void setWindow( SettingsBundle sbHandler )
	{
		this.window = sbHandler;
	}

	/**
	 * Whether the query runs asynchronously, or its result is computed by the engine rather than
	 * read as written; no query of the parser is either, so both are false unless a query says so.
	 */
	public boolean isAsync( )
	{
		return false;
	}

	public boolean isComputed( )
	{
		return false;
	}

	public boolean hasBody( )
	{
		// True only when createItems yields at least one item.
		return TokenParser.hasItems( createItems( ) );
	}

	public void setSortSpec(ExecutionState2 list)
	{
		this.sortSpec = list;
	}

	public ExecutionState2 getSortSpec( )
	{
		return this.sortSpec;
	}

	@Override
	protected void copyFrom( Node node )
	{
		super.copyFrom( node );

		// Throws ClassCastException unless the source is an AbstractLoadStatement.
		AbstractLoadStatement source = (AbstractLoadStatement)node;

		// The bounds and window are shared with the source, but the body is cloned, so editing the
		// copy's body leaves the source untouched.
		this.lowerBound = source.lowerBound;
		this.upperBound = source.upperBound;
		this.bodyExpression = (Expression2)( source.bodyExpression == null ? null : source.bodyExpression.clone( ) );
		this.distinct = source.distinct;
		this.window = source.window;
	}

	protected Expression2 lowerBound;
	protected Expression2 upperBound;
	protected Expression2 bodyExpression;
	protected boolean distinct;
	protected SettingsBundle window;
	protected ExecutionState2 sortSpec;
}
