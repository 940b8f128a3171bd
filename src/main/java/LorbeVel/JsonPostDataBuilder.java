package LorbeVel;

public class JsonPostDataBuilder
	extends JsonResultIterator
	implements Authenticator
{
	/**
	 * The post body is built only when constructPostData is true, otherwise any existing data
	 * attribute is kept.
	 */
	@Override
	public void configure( ConfigSession factory ) throws ConnectorException
	{
		super.prepare( factory );
		
		if ( TextHelper.toBoolean( attributes.get( "constructPostData" ), false ) )
			attributes.set( "data", buildResultColumns() );
		super.executeStandard( factory );
	}
	
	/**
	 * Builds a formatted JSON body under RootPath, which defaults to "/json", from script extras
	 * and then from either function input parameters or the query's columns.
	 */
	protected String buildResultColumns() throws ODataException
	{
		JsonBuilder oBuilder = new JsonBuilder();
		oBuilder.setFormatted( true );
		
		String sUnscopedName = query.getTable().getName();
		String sRootPath = StringUtils.orDefault( attributes.get( "RootPath" ),
											 "/json" );
		
		// Add in any additional fields from the script.
		if ( attributes.get( "JSON:ExtraXPath" ) != null )
		{
			// Each extra XPath needs a matching value and type at the same position, so the three
			// counts must be equal.
			if ( ( attributes.count( "JSON:ExtraXPath" ) != attributes.count( "JSON:ExtraValue" ) )
				 || ( attributes.count( "JSON:ExtraXPath" ) != attributes.count( "JSON:ExtraType" ) )
			)
				throw ErrorFactory2.wrap( new DataSourceException( "If your script specifies extra XPaths via JSON:ExtraXPath, each XPath must have one JSON:ExtraValue and JSON:ExtraType." ) );
			
			for ( int i = 0; i < attributes.count( "JSON:ExtraXPath" ); i++ )
			{
				String sPath = attributes.getAt( "JSON:ExtraXPath",
												   i );
				String sValue = attributes.getAt( "JSON:ExtraValue",
													i );
				int nDataType = SqlTypes.getTypeCode( attributes.getAt( "JSON:ExtraType",
													   i ) );
				
				addField( 	oBuilder,
							sRootPath,
							sValue,
							sPath,
							StringUtils.sameText( attributes.getAt( "JSON:ExtraType",
												   i ),
											"array" ),
							StringUtils.sameText( attributes.getAt( "JSON:ExtraType",
												   i ),
											"aggregate" ),
							nDataType );
			}
		}
		
		if ( query.isProcedure() )
		{
			// Build the body from the function parameters instead of the result columns.
			for ( Parameter2 oTempParam : MetadataService.getParameters( 	context,
																				   sUnscopedName ) )
			{
				// Only input parameters (direction 1) with a value that are not path parameters go
				// into the body.
				if ( oTempParam.getDirection() == 1
						&& !TextHelper.toBoolean( oTempParam.getProperty( "other:pathparam" ),
												   false ) )
				{
					String sValue = context.getParameter( oTempParam.getName() );
					if ( !TextHelper.isEmpty( sValue ) )
						addField( 	oBuilder,
									sRootPath,
									sValue,
									oTempParam.getProperty( "other:xPath" ),
									TextHelper.toBoolean( oTempParam.getProperty( "other:array" ),
													   false ),
									TextHelper.toBoolean( oTempParam.getProperty( "other:aggregate" ),
													   false ),
									oTempParam.getDataType() );
				}
			}
		}
		else
		{
			ColumnList oColumns = query.getStatement() instanceof SubqueryTable
					? ((SubqueryTable)query.getStatement()).getAssignments()
					: query.getStatement().createItems();
			ColumnArrayMetadata oInsertMetadata = MetadataService.loadColumns( 	connection,
																										sUnscopedName );
			
			if ( query.getQueryType() == QueryType.UPDATE )
			{
				// For updates, also write the columns flagged as required in the update body.
				for ( int i = 0; i < oInsertMetadata.size(); i++ )
				{
					ColumnSpec oCol = oInsertMetadata.get( i );
					
					if ( TextHelper.toBoolean( oCol.getProperty( "other:requiredInUpdateBody" ),
													false ) )
					{
						// The value comes from the query criteria, since the columns being updated
						// need not include these fields.
						String sValue = MetadataService.getConditionValue( 	(Expression2)query.getStatement()
																										.getParameters(),
																								 oCol.getName() );
						if ( !TextHelper.isEmpty( sValue ) )
							addField( 	oBuilder,
										sRootPath,
										sValue,
										!TextHelper.isEmpty( oCol.getProperty( "insertname" ) )
												? oCol.getProperty( "insertname" )
												: oCol.getProperty( "other:xPath" ),
										TextHelper.toBoolean( oCol.getProperty( "other:array" ),
														   false ),
										TextHelper.toBoolean( oCol.getProperty( "other:aggregate" ),
														   false ),
										oCol.getDataType() );
					}
				}
			}
			
			for ( Column oColumn : (ColumnList<Column>)oColumns )
			{
				String sColumnName = oColumn.getName();
				String sValue = MetadataService.findColumnValue( 	oColumns, sColumnName );
					
				final ColumnSpec oColumnMetadata = oInsertMetadata.find( 	sColumnName );
				// Read-only columns and path parameters are left out of the body; insertname takes
				// precedence over the xPath.
				if ( oColumnMetadata.isReadOnly()
						|| TextHelper.toBoolean( oColumnMetadata.getProperty( "other:pathparam" ),
												   false ) )
					continue;

				addField( 	oBuilder,
							sRootPath,
							sValue,
							!TextHelper.isEmpty( oColumnMetadata.getProperty( "insertname" ) )
									? oColumnMetadata.getProperty( "insertname" )
									: oColumnMetadata.getProperty( "other:xPath" ),
							TextHelper.toBoolean( oColumnMetadata.getProperty( "other:array" ),
											   false ),
							TextHelper.toBoolean( oColumnMetadata.getProperty( "other:aggregate" ),
											   false ),
							oColumnMetadata.getDataType() );
			}
		}
		
		return oBuilder.toString();
	}
	
	private void addField( 	JsonBuilder oBuilder,
							final String sRootPath,
							String sValue,
							final String sXPath,
							final boolean bIsArray,
							final boolean bIsAggregate,
							final int nDataType ) throws ODataException
	{
		if ( bIsArray )
		{
			// A non-empty value is wrapped in brackets only if it neither starts nor ends with
			// one, so "a,b" becomes "[a,b]".
			if ( !TextHelper.isEmpty( sValue )
					&& !TextHelper.startsWith( sValue,
												"[",
												true )
					&& !TextHelper.endsWith( sValue,
														"]",
														true ) )
			{
				sValue = "[" + sValue + "]";
			}
			
			oBuilder.put( 	sRootPath + "/" + sXPath,
											sValue,
											LocationType.ARRAY );
		}
		else
		{
			if ( bIsAggregate )
				oBuilder.putAggregate( sRootPath + "/" + sXPath,
														sValue );
			else
				oBuilder.put( sRootPath + "/" + sXPath,
														sValue,
														MetadataService.toLocationType( 	nDataType,
																										LocationType.DEFAULT ) );
		}
	}
	
}
