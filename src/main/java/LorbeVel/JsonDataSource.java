package LorbeVel;

public class JsonDataSource  extends JsonBaseTable implements Authenticator, RequestConfigurer {

	String baseCatalogName;
	String baseSchemaName;

	@Override
	public String getAuthUrl() {
		return "";
	}

	@Override
	public void configure(ConfigSession context) throws ConnectorException {

		// init must run before connection and properties are read below.
		init(context);

		//save the base connection catalog/schema
		baseCatalogName = connection.getCatalogName();
		// Saved here so that configure(Parameters) can persist them later.
		baseSchemaName = connection.getSchemaName();


		//if legacy mode is enabled, use previous method to determine the proper JSONPath
		if (StringUtils.toBoolean(
				properties.getProperty("BackwardsCompatibilityMode"), 
				false)) {
			// Legacy mode treats each ';'-separated jsonpath entry as a numbered repeatelement and
			// hands off to the XML row schema reader.
			configureLegacyMetadata(context);
		} else {
			configureMetadataDiscovery(context);
		}

	}


	public void configureLegacyMetadata(ConfigSession context)
			throws ConnectorException {
		//this is a configuration run	
		properties.setProperty("getallrepeatelementtags","TRUE");

		//could have a set of pushed down attributes that represent our repeat elements
		if (!StringUtils.isEmpty(properties.getProperty("jsonpath"))) {
			int counter = 0;

			String[] paths = StringUtils.split(properties.getProperty("jsonpath"), 
					true, ";");

			for (String s : paths) {
				properties.setValueAt("repeatelement", s, counter);
				counter++;
			}
		}

		//if file uri, resolve it
		if (FileUriUtils.isLocal(properties.getProperty("URI"))) {
			String altPath = PathUtils.resolveUri(this.context, properties, "JSON,TXT", this.context.getProperty("tablename"));
			
			if (!StringUtils.isEmpty(altPath))
				properties.setProperty("URI", altPath);                    	
		}


		//now just do the default xml metadata process  
		this.context.addItemWith(new XmlRowSchemaReader(), properties, this);
	}


	public void configureMetadataDiscovery(ConfigSession context)
			throws ConnectorException {

		//this is a configuration run  
		String tablename = StringUtils.defaultString(properties.getProperty("tablename"), "");
		// JSONROWS format needs explicit row and column paths. These come from table metadata or
		// from prefixed jsonpath entries.
		boolean allJsonRows = StringUtils.defaultString(properties.getProperty("JSONFormat"), "JSON").toUpperCase().equals("JSONROWS");

		if (allJsonRows) {
			if (StringUtils.isEmpty(properties.getProperty("JSONPath"))) {
				throw ErrorFactory2.wrap(new DataSourceException(ErrorCategory.METADATA, 327683, "A JSONPath value must be specified when using the " + properties.getProperty("JSONFormat").toUpperCase() + " JSONFormat."));
			}

			try {
				EntityMetadata em = this.connection.getTables(null, null, tablename)[0];
				properties.setProperty("jsonformat", em.getProperty("jsonformat"));
				properties.setProperty("columnspath", em.getProperty("columnspath"));
				properties.setProperty("columnnamepath", em.getProperty("columnnamepath"));
				properties.setProperty("rowspath", em.getProperty("rowspath"));
				properties.setProperty("rowvaluepath", em.getProperty("rowvaluepath"));

			} catch (Exception e) {}

			//allow JSONPath values to be passed in as well
			if (StringUtils.isEmpty(properties.getProperty("columnspath"))) {
				String[] paths = StringUtils.splitTokens(properties.getProperty("jsonpath"), ";");

				for (String s : paths) {
					// Each prefix is cut off by its own length: "column:" is 7, "columnname:" is
					// 11, "row:" is 4 and "rowvalue:" is 9. Entries with no prefix become
					// rowspath, and a later one overrides an earlier one.
					if (s.startsWith("column:"))
						properties.setProperty("columnspath", s.substring(7));
					else if (s.startsWith("columnname:"))
						properties.setProperty("columnnamepath", s.substring(11));
					else if (s.startsWith("row:"))
						properties.setProperty("rowspath", s.substring(4));
					else if (s.startsWith("rowvalue:"))
						properties.setProperty("rowvaluepath", s.substring(9));
					else
						//default to setting as rowspath
						properties.setProperty("rowspath", s);
				}

			}

			properties.setProperty("jsonformat", "JSONROWS");

			//now just do the default json metadata process  
			this.context.addItemWith(new JsonSchemaGenerator(), properties, this);
			return;
		}


		//first, read the uri from the properties, it may get overridden
		//by the table metadata
		String uri = properties.getProperty("MetadataDiscoveryURI");
		String jsonPath = null;
		// Any DataModel value other than RELATIONAL, including an unset one, is treated as
		// single-document mode.
		boolean singleDocumentMode = (StringUtils.defaultString(this.connection.getProperty("DataModel"), "DOCUMENT").toUpperCase().equals("RELATIONAL")) ? false : true;
		boolean overrideTable = false;

		if (!singleDocumentMode) 
		{
			String baseTableName = "";
			String baseSchemaName = null;
			String baseFQN = null;
			String nestedTableName = "";
			String remaining = "";
			String fqn = "";

			// For a name like "a.b.c": the nested table is "c", the base table is "a", remaining
			// is "b.c" and fqn is "b". With a single dot, fqn stays empty.
			int periodIndex = tablename.lastIndexOf('.');

			if (periodIndex > 0)
			{
				//Determine the rootName
				nestedTableName = tablename.substring(periodIndex + 1);

				//get the base table's name
				periodIndex = tablename.indexOf('.');					

				baseTableName = tablename.substring(0, periodIndex);
				remaining = tablename.substring(periodIndex + 1);

				if (periodIndex < tablename.lastIndexOf('.')) 
					fqn = tablename.substring(periodIndex + 1, tablename.lastIndexOf('.'));
			} 

			try
			{
				// The nested table's own metadata is tried first. If it loads, overrideTable is
				// set and the base-table flattening below can be skipped.
				EntityMetadata em = this.connection.getTables(null, null, StringUtils.isEmpty(nestedTableName) ? tablename : nestedTableName)[0];

				uri = em.getProperty("MetadataDiscoveryURI");
				// The result is discarded, so this call has no effect on the configuration.
				StringUtils.toBoolean(em.getProperty("pusherrorsinresultset"),false);
				jsonPath = em.getProperty("jsonpath");				
				
				String excludePaths = em.getProperty("excludepaths");
				String parentTableName = em.getProperty("parenttablename");
				String parentTablePath = em.getProperty("parenttablepath");

				properties.setProperty("repeatelement", jsonPath);
				

				if (!StringUtils.isEmpty(excludePaths)) {
					String[] xpaths = StringUtils.splitTokens(excludePaths, ";");

					for (int zi = 0; zi < xpaths.length; zi++) {
						properties.setValueAt("excludecolumnpaths", xpaths[zi], zi);
					}
				}
				
				properties.setProperty("parenttablename", parentTableName);
				properties.setProperty("parenttablepath", parentTablePath);

				overrideTable = true;					
			} catch (Exception e) {}


			// With no jsonpath from the nested metadata, the base table's metadata or the
			// connection jsonpath is used. Without either of those, an error is thrown.
			if (StringUtils.isEmpty(jsonPath) && !StringUtils.isEmpty(baseTableName))
			{
				try {
					//read the metadata of the base table
					
					EntityMetadata em = this.connection.getTables(null, null, baseTableName)[0];					
					uri = em.getProperty("MetadataDiscoveryURI");
					StringUtils.toBoolean(em.getProperty("pusherrorsinresultset"),false);
					jsonPath = em.getProperty("jsonpath");					
				} catch (Exception e) {
					//ignore					
				}

				if (StringUtils.isEmpty(jsonPath))
					jsonPath = properties.getProperty("jsonpath");


				//if we have a jsonpath
				//vertically flatten it
				if (!StringUtils.isEmpty(jsonPath))
				{
					if (StringUtils.isEmpty(uri))
					{
						resolveUris(this.context, properties);	
						uri = properties.getValue("uri", 0);
					} 

					String realTableName = getRootTableName(properties, uri);

					jsonPath = applyVerticalTable(properties, jsonPath, realTableName, baseTableName, remaining, StringUtils.defaultString(this.connection.getProperty("DataModel"), "DOCUMENT"));
					
					//set the parenttablepath
					
					String parentPath = jsonPath;
					
					if (!StringUtils.isEmpty(fqn)) {
						parentPath += "." + fqn;
					}
					
					properties.setProperty("parenttablepath", parentPath);
				} 
				else 
				{
					throw ErrorFactory2.wrap(new DataSourceException(ErrorCategory.METADATA, "Vertically flattening tables defined in RSD files is not permitted.  A JSONPath must be specified to vertically flatten this table."));
				}

			} else {
				//return early unless the table's own metadata was loaded
				if (!overrideTable)
					return;
			}

		} 
		else {
			//data is represented as a single document

			String baseTableName = "";
			String remaining = "";

			int periodIndex = tablename.indexOf('.');

			if (periodIndex > 0)
			{
				baseTableName = tablename.substring(0, periodIndex);
				remaining = tablename.substring(periodIndex + 1);
			} 

			try {
				EntityMetadata em = this.connection.getTables(null, null, StringUtils.isEmpty(baseTableName) ? tablename : baseTableName)[0];

				uri = em.getProperty("MetadataDiscoveryURI");
				StringUtils.toBoolean(em.getProperty("pusherrorsinresultset"),false);
				jsonPath = em.getProperty("jsonpath");

			} catch (Exception e) {}


			if (StringUtils.isEmpty(jsonPath))
				jsonPath = properties.getProperty("jsonpath");

			if (StringUtils.isEmpty(uri)) {
				resolveUris(this.context, properties);	
				uri = properties.getValue("uri", 0);
			}

			String realTableName = getRootTableName(properties, uri);

			applyVerticalTable(properties, jsonPath, realTableName, baseTableName, remaining, StringUtils.defaultString(this.connection.getProperty("DataModel"), "DOCUMENT"));			
		}


		// A repeatelement count of 0 means no table path could be derived, so discovery cannot
		// continue.
		if (properties.count("repeatelement") == 0) {
			throw ErrorFactory2.wrap(new DataSourceException(ErrorCategory.METADATA, "Unable to identify table.  Ensure that the table name and JSONPath are set correctly."));
		} else {
			if (StringUtils.isEmpty(uri)) {
				resolveUris(this.context, properties);	
				uri = properties.getValue("uri", 0);
			}
			else
			{
				//need to erase the filelocation attribute, as we already have the URI set
				properties.setProperty("filelocation", (String)null);
			}

			PathUtils.setUriAndType(properties, uri);											

			properties.setProperty("getallrepeatelementtags","TRUE");

			//now just do the default json metadata process  
			this.context.addItemWith(new JsonSchemaGenerator(), properties, this);
		}

	}


	@Override
	public void configure(ConnectionProperties parameters) throws ODataException {
		// Store the base connection catalog/schema
		context.setProperty("BaseCatalogName", baseCatalogName);
		context.setProperty("BaseSchemaName", baseSchemaName);
		context.save();
	}

}
