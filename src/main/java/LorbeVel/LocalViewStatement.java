package LorbeVel;

class LocalViewStatement extends Executor
{
	LocalViewStatement( )
	{
	}

	@Override
	public void prepare( ) throws Exception
	{
		super.prepare( );

		if( traceEnabled )
		{
			String mode;

			// The mode is only used for the trace text. Any statement other than CREATE or DROP
			// LOCAL VIEW traces as Unknown.
			if( this.statement.getNode( ) instanceof CreateViewStatement )
				mode = "CREATE " + "LOCAL VIEW";
			else if( this.statement.getDropTable( ) != null && StringUtils.equalsIgnoreCase( this.statement.getDropTable().getTableType(), "LOCAL VIEW" ) )
				mode = "DROP " + "LOCAL VIEW";
			else 
				mode = "Unknown";

			trace( 4096, mode );
		}
	}

	/** Execute the local view.
	 */
	@Override
	public ResultSet2 execute( ) throws Exception
	{
		QueryRef qref = new QueryRef( this.statement, this.flags, null, null );
		Connection3 cnx = this.connection.getSourceMetadata( );

		// The view runs on the source metadata connection, and the prepared command is kept on
		// this executor.
		this.command = cnx.prepareQuery( qref );

		return cnx.executeQuery( this.command, this.parameters, this.options );
	}
}
