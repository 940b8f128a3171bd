/*
 * Turns connection settings and column metadata into repeat-element paths and element-map entries
 * for a JSON reader, then runs that reader as a stream or as a paged row iterator kept in a state
 * store. init copies the connection, query, parameters and root properties out of a ConfigSession,
 * and the execute methods depend on those fields, so init has to run first. Static helpers derive
 * the root table name, reject nested JSONPaths under the Document model, and rewrite repeat
 * elements for a vertical table. resolveUris fills the shared uris list that executeMapped passes
 * to the select filter and the result handler, and writeMetadata records per-URI errors in an
 * ErrorInfo cache table.
 */
package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base JSON request handler.
 */
public class JsonBaseTable {
	
	/**
	 * Starts as a comma but init replaces it with the uriseparator property; resolveUris uses it
	 * with wildcard to split and match data sources.
	 */
	protected String uriSeparator     = ",";
	protected char wildcard           = '*';
	/**
	 * Its name is the result-cache table that clearErrors drops and writeMetadata recreates.
	 */
	protected static final TableName errorInfoKey = TableName.builder("ErrorInfo").build();
	
	protected Vector values = new Vector();
	
	protected ConfigSession context   = null;
    protected ConnectionProperties properties  = null;
    protected Connection2 connection           = null;
	protected Sql query;
	protected ColumnList parameters;
	protected RowReader iterator;
	protected ArrayList<String> uris;

	/**
	 * When true, both execute paths call executeStreaming and set paging parameters; when false,
	 * they build a RowReader and fetch a first page.
	 */
	protected boolean streaming = false;
	/**
	 * Built lazily on the first streaming run that has array metadata, then reused by later runs
	 * on this instance.
	 */
	protected PagingHandler pathBuilder;

	/**
	 * Caches the session objects in fields, merges the session config into the root properties and
	 * applies defaults before the execute methods read them.
	 */
	protected void init(ConfigSession context) throws ConnectorException {
		
		this.context    = context;
		this.connection = (Connection2)context.getObject("connection");
		this.query      = (Sql)context.getObject("query");
		this.parameters = (ColumnList)context.getObject("parameters");
        this.properties = (ConnectionProperties) context.getRootConfig();
		
		// --- update config structure
        StringUtils.mergeProperties(context.getConfig(), properties, false);
        ConnectionDefaults.applyDefaults(context, properties);
		
        // Read only after the merge and defaults, so the separator reflects both.
        this.uriSeparator = properties.getValue("uriseparator");
	}
	
	/**
	 * Converts the list to an array and delegates to the array overload.
	 */
	protected static void validateNestedPaths(ArrayList<String> uris, String dataModel) throws ConnectorException {
	
		validateNestedPaths(uris.toArray(new String[0]), dataModel);
	}
	
	/**
	 * Checks only under the DOCUMENT model (case-insensitive) with two or more paths; each path is
	 * compared with previous by length and plain string prefix, and previous is replaced only when
	 * the current path is shorter. Example: ["$.a", "$.a.b"] gives 3 < 5 and "$.a.b" starts with
	 * "$.a", so it throws; paths of equal length are never compared.
	 */
	protected static void validateNestedPaths(String[] uris, String dataModel) throws ConnectorException {
		
		if (dataModel.toUpperCase().equals("DOCUMENT") && uris.length > 1) {
			
			String previous = "";
			for (int i=0; i<uris.length; i++) {
				
				if (i == 0) previous = uris[i];
				else {
					
					int uriLength     = previous.length();
					int currentLength = uris[i].length();
					
					if (uriLength != currentLength) {
						if (uriLength < currentLength) {
							if (uris[i].startsWith(previous)) 
								throw ExceptionWrapper.wrap(new ErrorBuilder("Nested JSONPaths cannot be specified when using the Document Data Model."));
						}
						else {
							if (previous.startsWith(uris[i])) 
								throw ExceptionWrapper.wrap(new ErrorBuilder("Nested JSONPaths cannot be specified when using the Document Data Model."));
							previous = uris[i];
						}
					}
				}
			}
		}
	}
	
	/**
	 * Prefers MetadataDiscoveryURI and falls back to the first uri value; the result can still be
	 * empty when neither is set.
	 */
	protected static String getMetadataUri(ConnectionProperties config) throws ConnectorException {
		
		String url = config.getValue("MetadataDiscoveryURI");
		if (StringUtils.isEmpty(url) && config.getCount("uri") > 0) {
			url = config.getValue("uri", 0);
		}
		return url;
	}

	/**
	 * Example: uri "C:\data\people.json" with no roottablename becomes "C:/data/people.json", last
	 * element "people.json", table "people". HTTP(S) URIs, empty URIs or an explicit roottablename
	 * skip derivation, and an empty result falls back to "JSONData".
	 */
	protected static String getRootTableName(ConnectionProperties config, String uri) throws ConnectorException {

		if (StringUtils.isEmpty(uri)) uri = getMetadataUri(config);
		String rootTableName = config.getValue("roottablename");
		if (!(StringUtils.isEmpty(uri) || 
			  uri.toLowerCase().startsWith("http://") ||
			  uri.toLowerCase().startsWith("https://") ||
			  !StringUtils.isEmpty(rootTableName))) {
			
			String[] elements = StringUtils.split(uri.replace("\\", "/"), '/');
			
			if (elements.length > 0) {
				String filename = elements[elements.length-1];
				// lastIndexOf strips only the final extension, so "a.b.json" yields "a.b".
				int idx = filename.lastIndexOf('.');
				if (idx >= 0) rootTableName = filename.substring(0, idx);
				else          rootTableName = filename;
			}
		}
		
		return StringUtils.valueOrDefault(rootTableName, "JSONData");
	}

	/**
	 * Appends element to the repeat path ending in the vertical table's name and returns that
	 * matched path, or "" when none matched. Existing repeatelement entries are used first; only
	 * when there are none is rootUri split on ";". When the table is the root table, the path "$."
	 * also matches.
	 */
	protected static String applyVerticalTable(ConnectionProperties config, String rootUri, String rootTableName, String tableName, 
			                                   String element, String dataModel) throws ConnectorException {

		String foundPath = "";
		boolean relational       = dataModel.toUpperCase().equals("RELATIONAL");
		boolean verticalTable    = !StringUtils.isEmpty(element);
		boolean verticalTableSub = false;
		
		if (verticalTable) verticalTableSub = tableName.equalsIgnoreCase(rootTableName);
		
    	// Each entry may hold several ";"-separated paths. With a vertical table, only paths
    	// ending in ".table" or "/table" are kept, each extended by element: path "$.store.book",
    	// table "book", element "authors" gives "$.store.book.authors"; without one every path is
    	// kept.
    	int numRepeaters = config.getCount("repeatelement");
    	if (numRepeaters > 0) {
    		
    		ArrayList<String> paths = new ArrayList();
    		for (int i=0; i<numRepeaters; i++) {
    	    	String currentRepeaterValue = StringUtils.valueOrDefault(config.getValue("repeatelement", i), "");
    	    	int namespaceTerminatorOffset = currentRepeaterValue.indexOf(";");
	    	    
    	    	// A ";" at offset 0 does not count, so such a value takes the single-path branch.
    	    	if (namespaceTerminatorOffset > 0) {
	    	    	
    	    		String[] namespacedPaths = StringUtils.split(currentRepeaterValue, true, ";");
	    	    	for (String nsPath : namespacedPaths) {
	    	    		if (verticalTable) {
	    	    			if (nsPath.endsWith("." + tableName) ||
	    	    				nsPath.endsWith("/" + tableName) ||
		    	    		   (verticalTableSub && nsPath.equals("$."))) {
	    	    				
	    	    				foundPath = nsPath;
		    	    			paths.add(nsPath + ((nsPath.endsWith(".") || nsPath.endsWith("/")) ? "" : ".") + element);
		    	    		}
	    	    		}
	    	    		else {
	    	    			paths.add(nsPath);
	    	    		}
	    	    	}
	    	    }
	    	    else {
	    	    	String nsPath = config.getValue("repeatelement", i);
	    	    	if (verticalTable) {
		    	    	if (nsPath.endsWith("." + tableName) ||
		    	    		nsPath.endsWith("/" + tableName) ||
		    	    		(verticalTableSub && nsPath.equals("$."))) {
		    	    		
		    	    		foundPath = nsPath;
		    	    		paths.add(nsPath + ((nsPath.endsWith(".") || nsPath.endsWith("/")) ? "" : ".") + element);
		    	    	}
	    	    	}
	    	    	else {
	    	    		paths.add(nsPath);
	    	    	}
	    	    }
	    	}
    		
    		// Validation runs on the rewritten paths; removing repeatelement before writing from
    		// index 0 leaves exactly paths.size() entries.
    		validateNestedPaths(paths, dataModel);
    		config.remove("repeatelement");
    		for (int i=0; i<paths.size(); i++) config.setValueAt("repeatelement", paths.get(i), i);
    		paths.clear();
    	}
    	else if (!StringUtils.isEmpty(rootUri)) {
    		// Validation here uses the raw paths, before element is appended.
    		String[] uris = StringUtils.split(rootUri, true, ";");
    		
    		validateNestedPaths(uris, dataModel);
    		String rootPath = "";
	    	// The first matching URI becomes foundPath, and rootPath is that URI with element
	    	// appended.
	    	if (verticalTable) {
	    		for (String uri : uris) {
	    			if (uri.endsWith("." + tableName) ||
	    		    	uri.endsWith("/" + tableName) ||
	    		       (verticalTableSub && uri.equals("$."))) {

	    				foundPath = uri;
	    				rootPath += uri + ((uri.endsWith(".") || uri.endsWith("/")) ? "" : ".") + element;
		    	    	break;
	    		    }
	    		}
	    	}
    		
	    	int numPaths = 0;
    		// Surviving paths are written to consecutive indexes. Example (non-relational): table
    		// "a", element "x", uris "$.a;$.a.b" gives "$.a.x", while "$.a.b" is dropped because
    		// it does not start with "$.a.x"; under RELATIONAL every non-matching path is dropped.
    		for (String uri : uris) {
    			String newUri = uri;
    			if (verticalTable) {
	    	    	if (uri.equals(foundPath)) {
	    	    		newUri += ((uri.endsWith(".") || uri.endsWith("/")) ? "" : ".") + element;
	    	    	}
	    	    	else if (relational || !newUri.startsWith(rootPath)) {
	    	    		newUri = null;
	    	    	}
    			}
	    	    if (newUri != null) {
	    	    	config.setValueAt("repeatelement", newUri, numPaths);
	    	    	++numPaths;
	    	    }
    		}
    		
    		// Without an element every URI is written, so this fires only when a vertical table
    		// matched nothing.
    		if (numPaths == 0 && !StringUtils.isEmpty(element)) 
    			throw ExceptionWrapper.wrap(new ErrorBuilder("Invalid vertical table specified for the provided JSONPaths.  The vertical table must start with the last element in the JSONPath."));
    	}
    	
    	return foundPath;
	}


	/**
	 * Maps each metadata column to an XPath-style path under the first repeat element and runs an
	 * XmlDataSource2 either streamed or paged.
	 */
	public void executeSimple(ConfigSession context, ResultMetadataAdapter metadata, ConnectionProperties config, 
							  RequestConfigurer configurer) throws ConnectorException {

	    // Copies non-empty RepeatElement values into repeatelement at the same index.
	    for (int i=0; i<config.getCount("RepeatElement"); i++) {
	    	String currentRepeaterValue = StringUtils.valueOrDefault(config.getValue("RepeatElement", i), "");
    		if (!StringUtils.isEmpty(currentRepeaterValue)) {
	    		config.setValueAt("repeatelement", currentRepeaterValue, i);
	    	}
	    }
		
		String repeatingElement = StringUtils.valueOrDefault(config.getValue("RepeatElement", 0), "");
		// True means a "/" must be inserted between the repeat element and a relative path.
		boolean slashed = !repeatingElement.endsWith("/");

	    // Drops one trailing "/" from each SubRepeatElement and stores it under numbered keys from
	    // 1, so "/root/item/" is saved as subrepeatelement#1 = "/root/item".
	    for (int i=0; i<config.getCount("SubRepeatElement"); i++) {
	    	String currentSubRepeaterValue = StringUtils.valueOrDefault(config.getValue("SubRepeatElement", i), "");
	    		if (!StringUtils.isEmpty(currentSubRepeaterValue) &&
	    			currentSubRepeaterValue.lastIndexOf("/") == currentSubRepeaterValue.length()-1) {
	    			
	    			currentSubRepeaterValue = currentSubRepeaterValue.substring(0, currentSubRepeaterValue.length()-1);
	    	}
	    	config.putValue("subrepeatelement#"+(i+1), currentSubRepeaterValue);
	    }
		
		int numColumns = metadata.getColumnCount();
		
		for (int i=0; i<numColumns; i++) {
			
			String xPath = StringUtils.valueOrDefault(metadata.getColumnProperty(i, "other:xPath"), "");
			// Node indexing is on when indexxpathnodes is unset or true.
			if (StringUtils.isEmpty(config.getValue("indexxpathnodes")) || 
				StringUtils.toBoolean(config.getValue("indexxpathnodes"), true)) {
				
				int leftBrackPos  = xPath.indexOf('[');
				int rightBrackPos = xPath.indexOf(']');
				// Only the first bracket pair is examined; "/a/b[2]/c" or "/a/b[i]" sets
				// indexparentnodes.
				if (leftBrackPos > 0 && leftBrackPos < rightBrackPos) {
					String index = xPath.substring(leftBrackPos+1, rightBrackPos);
					if (StringUtils.isInteger(index) ||
						index.toLowerCase().equals("i")) {
						
						config.putValue("indexparentnodes", "TRUE");
					}
				}
				else if (leftBrackPos == 0 &&
						 xPath.length() > 2 &&
						 StringUtils.isNumeric(xPath.substring(1, 2))) {
					
					// A path such as "[0]..." turns off slash insertion for this and every later
					// column.
					slashed = false;
				}
			}
			
			String elementName = metadata.getColumnName(i);
			
			if (xPath.length() > 0) {
				// A leading "{key}" is replaced by that config value: "{subrepeatelement#1}/title"
				// becomes "/root/item/title", and a bare "{subrepeatelement#1}" becomes
				// "/root/item/" plus the column name. An empty value leaves the path unchanged.
				int leftBrackPos  = xPath.indexOf('{');
				int rightBrackPos = xPath.indexOf('}');
				if (leftBrackPos == 0 && leftBrackPos < rightBrackPos) {
					String parentName = config.getValue(xPath.substring(leftBrackPos+1, rightBrackPos));
					if (!StringUtils.isEmpty(parentName)) {
						if (rightBrackPos != xPath.length()-1) {
							xPath = parentName + xPath.substring(rightBrackPos+1);
						}
						else {
							if (!parentName.endsWith("/")) parentName += "/";
							xPath = parentName + elementName;
						}
					}
				}
				else {
					// Relative paths go under the repeat element; paths starting with "/" are kept
					// as given.
					if (!xPath.startsWith("/")) xPath = repeatingElement + (slashed ? "/" : "") + xPath;
				}
			}
			else {
				xPath = repeatingElement + (slashed ? "/" : "") + elementName;
			}

			// The value format decides which key family receives the path and name for this
			// column.
			String groupRepeat = StringUtils.valueOrDefault(metadata.getColumnProperty(i, "other:valueformat"), "").toLowerCase();
	    	if (groupRepeat.equals("delimited")) {
	    		config.putValue("delimitedpath#", xPath);
	    		config.putValue("delimitedname#", elementName);
	    	}
	    	else if (groupRepeat.equals("aggregate")) {
	    		config.putValue("aggregatepath#", xPath);
	    		config.putValue("aggregatename#", elementName);
	    	}
	    	else {
	    		config.putValue("elementmappath#", xPath);
	    		config.putValue("elementmapname#", elementName);
	    	}
		}
		
		// Array metadata narrows the query through the select filter and, when streaming, sets
		// paging parameters.
		if (metadata.getArrayMetadata() != null) {
			
			JsonBodyUtils.applySelectFilter(query, metadata.getArrayMetadata(), config);
			if (streaming) {
				if (pathBuilder == null) this.pathBuilder = new PagingHandler(config, query);
				pathBuilder.applyParams(config, context);
			}
		}
		
		if (streaming) {
			context.executeStreaming(new XmlDataSource2(), config, configurer);
		}
		else {
			// The default page is 1000 rows, giving a fetch size of 5000; the timeout defaults to
			// 60.
			int pageSize = StringUtils.toInt(config.getValue("pagesize"), 1000);
	
			this.iterator = context.createReader(new XmlDataSource2(), config);
			iterator.setMaxRows(1);
			iterator.setTimeout(connection.getIntProperty("timeout", 60));
			iterator.setFetchSize(5*pageSize);
	
			ContextRegistry registry = (ContextRegistry)context.getObject("statestore");
			// Registered under iteratorid so later calls can find the reader; fetchRows
			// unregisters it on failure.
			registry.register(config.getValue("iteratorid"), new ResourceHolder(iterator));
	
			fetchRows(config, pageSize, registry);
		}
	}

	/**
	 * Same as executeMapped with no derived columns.
	 */
	public void execute(ConfigSession context, ResultMetadataAdapter metadata, ConnectionProperties config, 
						RequestConfigurer configurer) throws ConnectorException {
		
		executeMapped(context, null, metadata, config, configurer);
	}
	
	/**
	 * With jsonformat JSONROWS (default JSON), an empty path becomes the bare column name and
	 * mappings go to this.properties as rowcolumnmap entries; otherwise paths are built as in
	 * executeSimple and written to config.
	 */
	public void executeMapped(ConfigSession context, Vector<String> derivedColumns, ResultMetadataAdapter metadata, ConnectionProperties config, 
							  RequestConfigurer configurer) throws ConnectorException {
		
		boolean rowOutputMode = StringUtils.valueOrDefault(config.getValue("jsonformat"), "JSON").toUpperCase().equals("JSONROWS");
		
	    for (int i=0; i<config.getCount("RepeatElement"); i++) {
	    	String currentRepeaterValue = StringUtils.valueOrDefault(config.getValue("RepeatElement", i), "");
    		if (!StringUtils.isEmpty(currentRepeaterValue)) {
	    		config.setValueAt("repeatelement", currentRepeaterValue, i);
	    	}
	    }
		
		String repeatingElement = StringUtils.valueOrDefault(config.getValue("RepeatElement", 0), "");
		boolean slashed = !repeatingElement.endsWith("/");

		int numColumns = metadata.getColumnCount();
		// Keyed by the lower-cased column name; columns flagged pushElementName bypass this map
		// and are written at once.
		Hashtable paths = new Hashtable();
		for (int i=0; i<numColumns; i++) {
			
			String xPath = StringUtils.valueOrDefault(metadata.getColumnProperty(i, "other:xPath"), "");
			boolean pushElementName = StringUtils.toBoolean(metadata.getColumnProperty(i, "other:pushElementName"), false);
			String elementName = metadata.getColumnName(i);
						
			// type 3 marks a currency column
			if (metadata.getColumnType(i) == 3) {
				config.putValue("currencyname#", elementName);
			}
			
			if (rowOutputMode) {
				
				if (StringUtils.isEmpty(xPath)) xPath = elementName;
			}
			else {
				
				if (xPath.length() > 0) {
					int leftBrackPos  = xPath.indexOf('{');
					int rightBrackPos = xPath.indexOf('}');
					if (leftBrackPos == 0 && leftBrackPos < rightBrackPos) {
						String parentName = config.getValue(xPath.substring(leftBrackPos+1, rightBrackPos));
						if (!StringUtils.isEmpty(parentName)) {
							if (rightBrackPos != xPath.length()-1) {
								xPath = parentName + xPath.substring(rightBrackPos+1);
							}
							else {
								if (!parentName.endsWith("/")) parentName += "/";
								xPath = parentName + elementName;
							}
						}
					}
					else {
						if (!xPath.startsWith("/")) xPath = repeatingElement + (slashed ? "/" : "") + xPath;
					}
				}
				else {
					xPath = repeatingElement + (slashed ? "/" : "") + elementName;
				}
			}
			
	    	if (pushElementName) {
	    		config.putValue("repeatnameelementmappath#", xPath);
	    		config.putValue("repeatnameelementmapname#", elementName.toLowerCase());
	    	}
	    	else {
	    		paths.put(elementName.toLowerCase(), xPath);
	    	}
	    	
	    	// Each derived name under this column becomes a path suffix, integers as indexes:
	    	// column "addr" with path "/items/addr" and derived "addr.lines.0" gives
	    	// "/items/addr/lines[0]".
	    	if (derivedColumns != null) {
		    	for (String j : derivedColumns) {
		    		if (j.startsWith(elementName+".") && !paths.containsKey(j)) {
			    		String map = xPath;
		    			String[] parts = StringUtils.split(j, true, ".");
		    			for (int k=1; k<parts.length; k++) {
		    				if (StringUtils.isInteger(parts[k])) {
		    					map += "["+parts[k]+"]";
		    				}
		    				else {
		    					map += "/"+parts[k];
		    				}
		    			}
	    				paths.put(j.toLowerCase(), map);
		    		}
		    	}
	    	}
		}
		
		// Hashtable enumeration order is unspecified, so mappings need not follow column order.
		for (Enumeration e=paths.keys(); e.hasMoreElements();) {
			String rowColumnName = (String)e.nextElement();
	    	if (rowOutputMode) {
	    		this.properties.putValue("rowcolumnmapname#", (String)paths.get(rowColumnName));
	    		this.properties.putValue("rowcolumnmapalias#", rowColumnName);
	    	}
	    	else {
	    		config.putValue("elementmappath#", (String)paths.get(rowColumnName));
	    		config.putValue("elementmapname#", rowColumnName);
	    	}
		}
		
		if (metadata.getArrayMetadata() != null) {
			
			// Uses the uris list filled by resolveUris.
			JsonBodyUtils.applySelectFilter(query, metadata.getArrayMetadata(), config, uris);
			if (streaming) {
				if (pathBuilder == null) this.pathBuilder = new PagingHandler(config, query);
				if (rowOutputMode) pathBuilder.applyTokenPagingParams(config, context, rowOutputMode, this.properties);
				else               pathBuilder.applyPagingParams(config, context, rowOutputMode);
			}
		}
		
		// The handler gets the same resolved URIs, so resolveUris must run before this for them to
		// be set.
		ResultDataHandler handler = new ResultDataHandler();
		handler.setUris(this.uris);

		if (streaming) {
			context.executeStreaming(handler, config, configurer);
		}
		else {
			int pageSize = StringUtils.toInt(config.getValue("pagesize"), 1000);
	
			this.iterator = context.createReader(handler, config);
			iterator.setMaxRows(1);
			iterator.setFetchSize(5*pageSize);
			iterator.setTimeout(connection.getIntProperty("timeout", 60));
	
			ContextRegistry registry = (ContextRegistry)context.getObject("statestore");
			// Registering the handler under "getop" lets fetchRows unregister it together with the
			// reader on failure.
			ReleasingHolder holder = new ReleasingHolder(handler);
			registry.register(config.getValue("iteratorid"), new ResourceHolder(iterator));
			registry.register("getop", holder);
	
			fetchRows(config, pageSize, registry);
		}
	}
	
	/**
	 * Fetches up to a page of rows and returns how many were read.
	 */
	public int fetchRows(ConnectionProperties config, int pageSize) throws ConnectorException {

		return fetchRows(config, pageSize, null);
	}

	/**
	 * Reads rows until pageSize is reached or the reader closes, then returns the count. The fetch
	 * argument is -1 on the first call and after every empty poll, and 0 while rows keep arriving;
	 * each empty poll sleeps 1 ms. An interrupt logs and returns the rows so far; a
	 * ConnectorException unregisters iteratorid and "getop" when a registry and id are given, then
	 * rethrows.
	 */
	public int fetchRows(ConnectionProperties config, int pageSize, ContextRegistry registry) throws ConnectorException {
		
		int rows = 0;

		boolean init = true;
		try {
			for ( ; ; ) {
				
				boolean hasRow = iterator.fetchRow(init ? -1 : 0);
				if (hasRow) {
					rows++;
					// open is called once per fetched row.
					iterator.open(context);
					init = false;
					if (rows < pageSize && !iterator.isClosed()) continue;
				}
				
				try {
					Thread.sleep(1);
				}			
				catch (InterruptedException e) {
					ErrorLogger.log(e);
					break;
				}
				
				// When the page is full, the loop leaves here after one last sleep instead of
				// continuing.
				if (rows >= pageSize || iterator.isClosed()) break;
				init = true;
			}
		}
		catch (ConnectorException e) {
			final String iteratorId = config.getValue("iteratorid");
			if (registry != null && !StringUtils.isEmpty(iteratorId)) {
				registry.unregister(iteratorId);
				registry.unregister("getop");
			}
			throw e;
		}

		return rows;
	}
	
	/**
	 * Any failure from the cache is rethrown wrapped.
	 */
	public void clearErrors() throws ConnectorException {
		
		try {
			connection.getResultCache().dropTable(errorInfoKey.getName());
		}
		catch (Exception e) {
			throw ExceptionWrapper.wrap((Throwable) e);
		}
	}

	/**
	 * Clears first, so a null handler or an empty error list leaves no ErrorInfo table. Otherwise
	 * it creates two columns, URI and Description, and adds one row per error, pairing the i-th
	 * URI with the i-th message.
	 */
	public void writeMetadata(ResultDataHandler d) throws ConnectorException {

		try {
			
			// --- clear out previous error state
			clearErrors();
				
			if (d == null ||
				d.getErrorUris() == null || d.getErrorUris().size() == 0) return;
			
			// --- record any URIs that produced errors
			BulkRowsManager cache = connection.getResultCache();
			cache.createTable(errorInfoKey.getName(), 
							  new ColumnSpec[] {new ColumnSpec("URI", 12, 2000),
							  				new ColumnSpec("Description", 12, 2000)});
			for (int i=0; i<d.getErrorUris().size(); i++) {
				Vector row = new Vector();
				row.add(d.getErrorUris().get(i));
				row.add(d.getErrorMessages().get(i));
				cache.updateRows(errorInfoKey.getName(), row);
			}
		}
		catch (Exception e) {
			throw ExceptionWrapper.wrap((Throwable) e);
		}
	}

	/**
	 * Stores the resolved sources in uris for executeMapped, writes the first to uri index 0, and
	 * returns whether several files matched.
	 */
	public boolean resolveUris(ConfigSession context, ConnectionProperties config) throws ConnectorException {
		
        uris = PathUtils.resolveDataSources(context, config, uriSeparator, wildcard);
		boolean multipleFiles = PathUtils.hasMultipleFiles(config, uris, uriSeparator, wildcard);
		if (uris.size() > 0) config.setValueAt("uri", uris.get(0), 0);
		
		return multipleFiles;
	}
}
