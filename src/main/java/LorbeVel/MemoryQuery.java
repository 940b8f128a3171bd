package LorbeVel;

class MemoryQuery extends BaseStatement2
{
	MemoryQuery( )
	{
	}

	@Override
	public void prepare( ) throws Exception
	{
		super.prepare( );
		if( profiling ) profile( 128, "MEMORYQUERY" );
	}

	/** Execute the query.
	 */
	@Override
	public ResultSet2 executeStatement( ) throws Exception
	{
		Connection3 cnx = this.session.getConnection(false);
		// The stored query text is parsed again as a SELECT and run on the session's connection
		// with no options.
		QueryRef queryRef = new QueryRef(new ExprParser(statementNode.getQuery().getText(), null, QueryType.SELECT), AbstractStatement.QUERY);
		this.statement = cnx.prepareQuery(queryRef);

		return cnx.executeQuery( this.statement, this.parameters, 0 );
	}
}
