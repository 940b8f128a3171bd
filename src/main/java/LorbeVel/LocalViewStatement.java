package LorbeVel;

class LocalViewStatement extends BaseStatement2
{
	LocalViewStatement( )
	{
	}

	@Override
	public void prepare( ) throws Exception
	{
		super.prepare( );

		if( profiling )
		{
			String mode;

			if( this.statementNode.getCreateView( ) != null )
				mode = "CREATE " + "LOCAL VIEW";
			else if( this.statementNode.getAlterView( ) != null )
				mode = "ALTER " + "LOCAL VIEW";
			else if( this.statementNode.getDrop( ) != null && StringUtils.equalsIgnoreCase( this.statementNode.getDrop().getObjectType(), "LOCAL VIEW" ) )
				mode = "DROP " + "LOCAL VIEW";
			else 
				mode = "Unknown";

			this.session.addProfile( 4096, mode );
		}
	}

	/** Execute the local view.
	 */
	@Override
	public ResultSet2 executeStatement( ) throws Exception
	{
		QueryRef qref = new QueryRef( this.statementNode, this.statementOptions, null, null );
		Connection3 cnx = openConnection( );

		this.statement = cnx.prepareQuery( qref );

		return cnx.executeQuery( this.statement, this.parameters, this.executionFlags );
	}
}
