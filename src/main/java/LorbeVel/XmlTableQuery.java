package LorbeVel;

import java.sql.DatabaseMetaData;
import java.util.Vector;

public class XmlTableQuery extends XmlQueryBase implements Authenticator, RequestConfigurer {
    private boolean selectOnly;

    @Override
    public String getAuthUrl() {
        return "";
    }



    @Override
    public void configure(ConfigSession context) throws ConnectorException {
        // BackwardsCompatibilityMode chooses the legacy path; absent or unparsable means false.
        initialize(context);

        if (StringUtils.toBoolean(properties.get("BackwardsCompatibilityMode"), false))
        {
        	runLegacy(context);
        } else
        {
        	runDefault(context);
        }

    }
    
    public void runLegacy(ConfigSession context) throws ConnectorException
     {
		// prefix the iterator id with "XML-"
        String iteratorId = "XML-" + ConfigLoader.createIteratorId(context, properties); 
        properties.set("iteratorid", iteratorId);
        // Paging defaults on only for non-SELECT, non-SELECTINTO, non-procedure queries; an
        // explicit enablepaging overrides it.
        batched = query != null &&
            query.getType() != QueryType.SELECT &&
            query.getType() != QueryType.SELECTINTO &&
            !query.isProcedure();
            
        // if enablePaging property set explicitly, use that setting instead
        batched = StringUtils.toBoolean(properties.get("enablepaging"), batched);

        ContextRegistry stateStore = (ContextRegistry) context.getAttribute("statestore");
        // A stored iterator under this id means a later call of an earlier query; it continues
        // paging or closes when no pages remain.
        IteratorHolder state = (IteratorHolder) stateStore.lookup(iteratorId);
        iterator = state != null ? state.reader : null;

        if (iterator != null && !batched) {
            if(!iterator.isClosed()) {
                fetchPages(this.context, properties, iterator);
            } else {
                iterator.close();
            }
        } else {
			//use vector of objects
        	properties.set( "usevectoritems", "TRUE" );
        	
			// Each xpath separated by ";" becomes its own indexed repeatelement, but only when
			// none were set.
			properties.set( "getallrepeatelementtags", StringUtils.ifEmpty( properties.get( "getallrepeatelementtags" ), "FALSE" ) );

			if ( batched )
				properties.set( "pushrowsnext", "FALSE" );
			else
				properties.set( "pushrowsnext", "TRUE" );
			
			// split the xpath property into one repeat element per path
			if ( properties.count( "repeatelement" ) == 0    &&
				 StringUtils.isEmpty( properties.get( "xpath" ) )==false )
			{
				// PArse out all the xpath's into their own repeat elements
				String[] xpaths = StringUtils.split( properties.get( "xpath" ) , true , ";" );
				int xpathIdx = 0;
				for ( String xpath : xpaths )
				{
					properties.setValueAt( "repeatelement" , xpath , xpathIdx );
					xpathIdx++;
				}
			}			        	

            // Without a query, the uris are processed directly, as in the default path.
            if (query == null) {
                XmlDataSource jarFile = new XmlDataSource();
                jarFile.setUris( uris );
                this.context.process(jarFile, properties, this);
            }
            else if (query.isProcedure()) {
                ResultMetadataAdapter columnSource = loadProcedureColumns();
                setAggregateSplits( properties , columnSource );
                executeSingleTable(this.context, columnSource, properties, this, !batched);
            }
            else {
                TableName table = query.getTable();
                String tableUri = table.getName();
                
                String fileuri = properties.get("uri"); 
                // Local uris may be swapped for an entry resolved from the table name; an empty
                // result keeps the configured uri.
                if(FileUriUtils.isLocal(fileuri)) {
                	String newFileUri = PathUtils.getUriOrEntry(this.context, tableUri);
	                if(!StringUtils.isEmpty(newFileUri)) {
	                	properties.set("uri", newFileUri);
	                }
                }
                
                ColumnSpec[] columnSpec = ConfigLoader.loadColumns(
                    (SchemaAccess)connection, table.getCatalog(), table.getSchema(), table.getName()).getColumns();
                
                ResultMetadataAdapter columnSource = new ResultMetadataAdapter(columnSpec);
                setAggregateSplits(properties, columnSource);
                
                properties.set("query:table", table.getName());
                // Only INSERT, UPDATE, UPSERT and DELETE clear selectOnly; these then push one row
                // with @affectedrows 1.
                selectOnly = (
                    query.getType() == QueryType.INSERT ||
                    query.getType() == QueryType.UPDATE ||
                    query.getType() == QueryType.UPSERT ||
                    query.getType() == QueryType.DELETE
                    ) == false;

                executeSingleTable(this.context, columnSource, properties, this, !batched);

                if (!selectOnly) {
                    this.context.setOutput("@affectedrows", "1");
                    this.context.pushRow();
                }             
            }

        }
    }
    
    /**
     * With several aggregate columns, each put replaces the last, so only the last such column is
     * kept, both values lower-cased.
     */
    private void setAggregateSplits( Parameters properties , ResultMetadataAdapter columnSource ) throws ConnectorException
    {
		// will we need the aggregate column setting?
	    int numCols = columnSource.getColumnCount();
	    for ( int colIdx = 0 ; colIdx < numCols ; colIdx++ )
	    {
	    	String valueFormat = StringUtils.ifEmpty( columnSource.getColumnProperty( colIdx , "other:valueformat" ) , "" );
	    	
	    	if ( valueFormat.toLowerCase().equals( "aggregate" ) )
	    	{
	    		String xpath = StringUtils.ifEmpty( columnSource.getColumnProperty( colIdx, "other:xPath" ) , "" );
	    		xpath = xpath.toLowerCase();
	    		
	    		String colName = columnSource.getColumnName( colIdx );
	    		
	    		// save the column path for parser
	    		properties.put("splitaggregatepath", xpath );
	    		properties.put("splitaggregatename", colName.toLowerCase() );
	    	}
	    	
	    }
    }
    
     
    public void runDefault(ConfigSession context) throws ConnectorException
     {
		// prefix the iterator id with "XML-"
        String iteratorId = "XML-" + ConfigLoader.createIteratorId(context, properties); 
        properties.set("iteratorid", iteratorId);
        batched = query != null &&
            query.getType() != QueryType.SELECT &&
            query.getType() != QueryType.SELECTINTO &&
            !query.isProcedure();
            
        // if enablePaging property set explicitly, use that setting instead
        batched = StringUtils.toBoolean(properties.get("enablepaging"), batched);

        ContextRegistry stateStore = (ContextRegistry) context.getAttribute("statestore");
        IteratorHolder state = (IteratorHolder) stateStore.lookup(iteratorId);
        iterator = state != null ? state.reader : null;

        if (iterator != null && !batched) {
            if (!iterator.isClosed()) {
                fetchPages(this.context, properties, iterator);
            } else {
            	iterator.close();
				// After closing, error info of the stored data source is written when it exists.
				XmlDataSource jar = state.dataSource;
				if (jar != null) {
					writeErrorInfo(jar);
				}            	
            } 
        } else {
			if ( batched )
				properties.set( "pushrowsnext", "FALSE" );
			else
			{
				properties.set( "pushrowsnext", "TRUE" );
				// Without paging, resolved uris make errors appear as rows in the result.
				if (resolveUris(this.context, properties))
					properties.set("pusherrorsinresultset", "TRUE");
			}
			
            // We don't have a query
            if(query == null) {
            	// Without a query, the uris are processed directly.
            	XmlDataSource jarFile = new XmlDataSource();
            	jarFile.setUris( uris );
                this.context.process(jarFile, properties, this);
            } else { 
            	if (query.isProcedure()) {
        			// split the xpath property into one repeat element per path
        			if ( properties.count( "repeatelement" ) == 0    &&
        				 StringUtils.isEmpty( properties.get( "xpath" ) )==false )
        			{
        				// PArse out all the xpath's into their own repeat elements
        				String[] xpaths = StringUtils.split( properties.get( "xpath" ) , true , ";" );
        				int xpathIdx = 0;
        				for ( String xpath : xpaths )
        				{
        					properties.setValueAt( "repeatelement" , xpath , xpathIdx );
        					xpathIdx++;
        				}
        			}
                    ResultMetadataAdapter columnSource = loadProcedureColumns();
                    setAggregateSplits( properties , columnSource );
                    executeSingleTable(this.context, columnSource, properties, this, !batched);
                } else {
                	String dataModel = DOCUMENT_MODEL;
                	boolean hierarchicalDataModel = false;
                	if( !StringUtils.isEmpty( properties.get( "datamodel" ) ) ) {
                		// A datamodel property wins over the connection DataModel; the RELATIONAL
                		// value sets hierarchicalDataModel.
                		dataModel=StringUtils.ifEmpty(properties.get("datamodel"), DOCUMENT_MODEL);
                		hierarchicalDataModel = dataModel.toUpperCase().equals(RELATIONAL_MODEL);
                	} else {
                		dataModel = StringUtils.ifEmpty(connection.getProperty("DataModel"), DOCUMENT_MODEL);
                		hierarchicalDataModel = dataModel.toUpperCase().equals(RELATIONAL_MODEL);
                	}
                	
                	String parent = "";
                    String child = "";
                    String parentElement = ""; 
                    String path = "";
                    
                    TableName table = query.getTable();
                    properties.set("query:table", table.getName());

                    // XMLTable format
                    if( StringUtils.ifEmpty( properties.get("xmlformat") , "XML" ).toUpperCase().equals( "XMLTABLE" ) )
                    {
                    	// parse the xpaths arrays from the metadata into a properties.
                        EntityMetadata resource = null;
                        try {
                        	resource = ConfigLoader.loadTableMetadata((SchemaAccess)connection, null, null, table.getName(), false, true);
                        } catch (Exception e) {
                        	throw ErrorFactory2.wrap(e);
                        }
                        parseColumnPaths(properties, resource);
                    }
                    else
                    {                	
	                	// if HierarchicalModel
	                	if(hierarchicalDataModel) {
	                		// For "a.b.c": child "c", parent "a", parentElement "b.c", path "b";
	                		// for "a.c" path stays empty.
	                		if( table.getName().lastIndexOf( '.' ) > 0 ) {
		                		child = table.getName().substring( table.getName().lastIndexOf( '.' )+1 );
		                		parent = table.getName().substring( 0, table.getName().indexOf( '.' ) );
		                		parentElement = table.getName().substring( table.getName().indexOf( '.' )+1 );
		                		if( table.getName().indexOf( '.' ) < table.getName().lastIndexOf( '.' ) ) {
		                			path = table.getName().substring( table.getName().indexOf( '.' )+1, table.getName().lastIndexOf( '.' ) );
		                		}
	                		}
	
							// Try to find a resource for the child table.
	                        String resourcePath = null;
	                        String ppath = null;
	                        try {
		                        EntityMetadata resource = ConfigLoader.loadTableMetadata((SchemaAccess)connection, null, null, !StringUtils.isEmpty(child) ? child : table.getName(), false, true);
		                        resourcePath = resource.get("xpath");
		                        ppath = resource.get("parenttablepath");
		                        if( resourcePath != null ) {
			                        // A child resource whose xpath ends with the child name is not
			                        // flattened under a parent.
			                        if( !StringUtils.isEmpty( child ) && resourcePath.endsWith( child ) ) {
			                        	parent = parentElement = "";
			                        }
		                        }
	                        } catch (Exception ex) {
	                        	//no resource found
	                        }
	                        
	                        // Without a child resource, the parent's xpath or the xpath property
	                        // must be found, else vertical flattening is refused.
	                        if ( !StringUtils.isEmpty( parent ) && StringUtils.isEmpty( resourcePath ) )
	                        {
								String parentPath = ""; 
		                        try {
		                        	EntityMetadata resource = ConfigLoader.loadTableMetadata((SchemaAccess)connection, null, null, parent, false, false);
		                        	parentPath = resource.get("xpath");
		                        } catch (Exception ex) {
		                        	//no resource found
		                        }
		                        
		                        if( StringUtils.isEmpty( parentPath ) ) { 
			                    	parentPath = properties.get( "xpath" );	                        	
		                        }
		                        
		                        if( StringUtils.isEmpty( parentPath ) ) {
		                        	throw ErrorFactory2.create(new DataSourceException( "Vertically flattening tables defined in RSD files is not permitted.  A XPath must be specified to vertically flatten this table." ));	                        		
		                        }
		                        
		                        parent = resolveVerticalPath(properties, parentPath, parent, parentElement, dataModel);
		                        // The middle path, when present, is appended after the resolved
		                        // parent with a dot.
		                        properties.set("parenttablepath", StringUtils.isEmpty( path ) ? parent : parent +"."+ path );
	                        } else {
	                        	if( StringUtils.isEmpty( resourcePath ) ) { 
			                    	resourcePath = properties.get( "xpath" );
		                        }
	
								if( !StringUtils.isEmpty( ppath ) )
									properties.set("parenttablepath", ppath);	
								resolveVerticalPath(properties, resourcePath, parent, parentElement, dataModel);
	                        }
	                	} else {
	                		// Flat model: "a.b" gives parent "a" and parentElement "b".
	                		if( table.getName().indexOf( '.' ) > 0 ) {
	                		 	parent = table.getName().substring( 0, table.getName().indexOf( '.' ) );
	                		 	parentElement = table.getName().substring( table.getName().indexOf( '.' )+1 );
	                		}
	
	                        String parentPath = null;
	                        boolean foundPath = false;
							try 
							{
								EntityMetadata resource = ConfigLoader.loadTableMetadata( (SchemaAccess)connection , null , null , !StringUtils.isEmpty(parent) ? parent : table.getName() , false , false );
								parentPath = resource.get( "xpath" );
								foundPath=true;
							}
							catch( Exception e )
							{
								// Could not find metadata file, use xpath instead
							}
	                        if( StringUtils.isEmpty( parentPath ) ) 
		                    	parentPath = properties.get( "xpath" );
	                        if (!StringUtils.isEmpty(parent)) {
	                        	// The message depends on whether the parent resource itself was
	                        	// found.
	                        	if(!foundPath && StringUtils.isEmpty(parentPath)) {
	                        		throw ErrorFactory2.create(new DataSourceException( "Invalid vertical table specified for the provided XPaths.  The vertical table must start with the last element in the XPath." ));
	                        	} else if(StringUtils.isEmpty(parentPath)) {
	                        		throw ErrorFactory2.create(new DataSourceException( "Vertically flattening tables defined in RSD files is not permitted.  A XPath must be specified to vertically flatten this table." ));	                        		
	                        	}
	                        }
	                        resolveVerticalPath(properties, parentPath, parent, parentElement, dataModel);
	                	}	                		
                	}


                    Vector<String> selected = new Vector<String>();
                    // Only dotted column names of a SELECT are passed on as selected.
                    if( query.getType() == QueryType.SELECT ) {
    	                for( Column column : ( ( SelectNode )query.getNode() ).getColumns() )
    						if(column.getName().indexOf('.')>0)
    							selected.add(column.getName());
                    }

                    selectOnly = (
                        query.getType() == QueryType.INSERT ||
                        query.getType() == QueryType.UPDATE ||
                        query.getType() == QueryType.UPSERT ||
                        query.getType() == QueryType.DELETE
                        ) == false;

                    ColumnSpec[] columns = ConfigLoader.loadColumns(
                        (SchemaAccess)connection, table.getCatalog(), table.getSchema(), table.getName()).getColumns();

                    executeTable(this.context, selected, new ResultMetadataAdapter(columns), properties, this, !batched);

                    if (!selectOnly) {
                        this.context.setOutput("@affectedrows", "1");
                        this.context.pushRow();
                    }             
                }
            }
        }
    }    
    private ResultMetadataAdapter loadProcedureColumns() throws ConnectorException {
        TableName table = null;
        try {
            table = query.getTable();
        } catch (Exception e) {
            throw ErrorFactory2.wrap(e);
        }
        
        if (table == null)
            throw ErrorFactory2.create(new DataSourceException(
                ErrorCategory.METADATA, "Could not determine result columns for stored procedure"));
        
        ResultMetadataAdapter sourceTable = null;
        
        ProcedureParameters parameters;
        try {
            parameters = new ProcedureParameters(connection.getProcedureParameters(table.getCatalog(), table.getSchema(), table.getName()));
        } catch (Exception e) {
            throw ErrorFactory2.wrap(e);
        }
        
        // keep only the result columns
        int i = 0;
        // i advances only when a column is kept, since removal shifts later columns down.
        while (i < parameters.getCount()) {
            if (parameters.getDirection(i) != DatabaseMetaData.procedureColumnResult) {
                parameters.removeColumn(parameters.getColumnName(i));
                continue;
            }
            i++;
        }
        
        sourceTable = new ResultMetadataAdapter(parameters);
            
        return sourceTable;
    }

    @Override
    public void configure(ConnectionProperties updateParams) throws ODataException {
        // Paging values are applied only while paging and when the helper matches.
        if (batched && pagingHelper != null && pagingHelper.hasNextPage(updateParams))
            pagingHelper.advancePage(updateParams);

        if (!selectOnly) {
            // A write with no @affectedrows gets one row reporting 1; the parameters are copied
            // out and back around the push so that row does not keep them.
            if (StringUtils.isEmpty(updateParams.get("@affectedrows"))) {
                Parameters clone = context.createParameters();

                if (updateParams.isReadOnly())
                    clone.setReadOnly(true);

                StringUtils.copyParameters(updateParams, clone, false);

                context.setOutput("@affectedrows", "1");
                context.pushRow();

                StringUtils.copyParameters(clone, context.getSettings(), false);
            }

            // The affected-rows row is produced once per query.
            selectOnly = true;
        }

        context.pushRow();
    }

}
