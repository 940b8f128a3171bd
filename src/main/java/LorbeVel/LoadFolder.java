package LorbeVel;

public class LoadFolder extends Node
{
	private ColumnList<Assignment> options = new ColumnList<Assignment>();
    private ColumnList<Column> projections = new ColumnList<Column>();
	private ColumnList<ColumnDefinition> extraOptions = new ColumnList<ColumnDefinition>();

	public LoadFolder( BaseSqlTransformer sctx )
	{
		super(sctx);
	}

	public LoadFolder( ConnectionWrapper3 ituple, BaseSqlTransformer sctx ) throws Exception
	{
		super(sctx);

	// Skip the statement keyword.

		ituple.getFirstItem( );

		if (ituple.getFirstItem().matches( "INTO" )) {
			this.schema = TokenParser.parseTableName(ituple, sctx);
			this.name = this.schema.getName( );
		}

		if( ituple.getFirstItem( ).matches( "WITH" ) )
		{
			ituple.getFirstItem();
			parseOptions(this.options, ituple);
        }
	}

	private void parseOptions(ColumnList<Assignment> optionList, ConnectionWrapper3 ituple) throws Exception
	{
		ColumnSet option = null;
		String optionName = null;

		do {
			option = ituple.getFirstItem();
			optionName = option.text;
			ituple.setPath( "=" );	
			Expression2 optionValue = TokenParser.parseExpression( ituple, this );
				
			// OnModified must evaluate to a string equal to APPEND or UPSERT, matched
			// case-sensitively.
			if(optionName.equals( "OnModified" )) {
				String val = (String)optionValue.evaluate().getObject( );
				if(!val.equals( "APPEND" ) && !val.equals( "UPSERT" )) {
					throw ituple.getError( "Wrong value for OnModified: '" + val + "'. " +
						"Allowed values are " + "UPSERT" + " and " + "APPEND" );
				}
			}

			// The option is stored before the checks below, so Projection is re-added by
			// setProjections, and an unsupported option throws after being stored.
			Assignment oe = new Assignment(optionName, optionValue);
			optionList.add( oe );

			if(optionName.equals("Projection")) {
				String expString = (String)optionValue.evaluate( ).getObject( );	
				setProjections(parseProjections(expString));
			}
			    if(optionName.equals("OnSuccessFolder") || optionName.equals("OnErrorFolder") ||
			    	 optionName.equals("OnSuccess") || optionName.equals("OnError")) {
					throw Messages2.createException("Option " + optionName + " not supported yet.", "");
				} 

			// Parsing continues only while a comma follows an option.
			if( !ituple.getNextItem( ).matches( "," ) )
				break;

			ituple.getFirstItem( );
		} while( true );
	}

	/** Replaces the projections and regenerates the Projection option from them.
	 */
	public void setProjections(ColumnList<Column> projections) throws Exception
	{
		this.projections = projections;	

		// remove the existing Projection option.
		for (int j=0; j<options.size(); j++) {
			Assignment oe = options.get(j);
			if(StringUtils.equalsIgnoreCase(oe.getName(), "Projection")) {
				options.remove(oe);
				break;
			}
		}

		// add the new projections as a string expression.
		if (projections != null && projections.size() > 0) {
			Expression2 expression = new ColumnExpression( ValueType.STRING, Database.createDefault().buildSelectSql(projections) );
			Assignment oe = new Assignment( "Projection", expression );
			options.add( oe );
		}
	}
	
	private ColumnList<Column> parseProjections( String string ) throws Exception
	{
		ConnectionWrapper3 ituple = new ConnectionWrapper3( string );
		ColumnList list = new ColumnList<>();

		// Each projection takes three tokens: the path, one skipped token, then the alias. The
		// pair becomes ColumnRef(path, alias).
		do {
			ColumnSet path = ituple.getFirstItem();

			// Skip the token between the name and the alias.
			ituple.getFirstItem( );

			String resname = ituple.getFirstItem( ).text;
			ColumnRef ref = new ColumnRef( path.text, resname );
			list.add( ref );

			if( !ituple.getNextItem( ).matches( "," ) )
				return list;

			ituple.getFirstItem( );
		} while( true );
	}

	public ColumnList<Assignment> getOptions( )
	{
		return this.options;
	}

	public String getStatementType( )
	{
		return "LOADFOLDER";
	}


	@Override
	public void execute( NodeVisitor2 runner ) throws Exception
	{
	}

	@Override
	public Object clone( )
	{
		// The copy has a null transformer. copyFrom then clones the three lists.
		LoadFolder cke = new LoadFolder( null );
		cke.copyFrom( this );
		return cke;
	}

	@Override
	protected void copyFrom( Node node )
	{
		super.copyFrom( node );
		LoadFolder flp = (LoadFolder)node;

		this.extraOptions = flp.extraOptions == null ? null : (ColumnList<ColumnDefinition>)flp.extraOptions.clone();
		this.projections = flp.projections == null ? null : (ColumnList<Column>)flp.projections.clone();
		this.options = flp.options == null ? null : (ColumnList<Assignment>)flp.options.clone();
	}
}
