package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Parses a result data and makes it relational. 
 */
public class ResultDataHandler extends DataRequest implements Authenticator, ParameterValidator, SessionListener2 {
	ConfigSession params;
	boolean pushRowsNext;
	boolean pushErrors;
	ArrayList<String> errorUris;
	ArrayList<String> errorMessages;
	ArrayList<String> currencyNames;
	boolean includeResourceColumns;
	String currentUri;
	String[] reflectedNames;
	String[] reflectedValues;
	int[] reflectedIndexes;
	String[] pushHeaders;
	String[] pushCookies;
	Logger4 connection;
	List<String> uris;
	int rowCount;

	public ResultDataHandler() {
		pushRowsNext = false;
		pushErrors = false;
		errorUris = new ArrayList<String>();
		errorMessages = new ArrayList<String>();
		includeResourceColumns = false;
		currentUri = null;
		reflectedNames = null;
		reflectedValues = null;
		reflectedIndexes = null;
		pushHeaders = null;
		pushCookies = null;
		rowCount = 0;
	}
	
	@Override
	public String getAuthUrl() {
		return "";
	}

	@Override
	public void configure(ConfigSession params) throws ODataException {
		this.params = params;
		
		connection = ((SchemaAccess)this.params.getObject("connection")).getLogger();

		if (uris == null) {
			uris = loadUris();
		}
		
		if (!StringUtils.parseBoolean(params.getProperty("parsedata"), true)) {
			// With parsing turned off, only the first URI is processed and none of the options
			// below take effect; an empty URI list fails here.
			runRequest(params, uris.get(0));
		}
		else {
			boolean pageIdColumns = StringUtils.parseBoolean(params.getProperty("pageidcolumns"), false);
			pushErrors = StringUtils.parseBoolean(params.getProperty("pusherrorsinresultset"), false);
			includeResourceColumns = StringUtils.parseBoolean(params.getProperty("includeresourcecolumns"), false);

			// Check for column paging support
			SavedIndexes savedIndexes = null;
			QueryRegistry registry = null;
			// Saved indexes are read from the state store only when column paging is on; registry
			// stays null otherwise, which skips the store-back at the end.
			if (pageIdColumns) {
				registry = (QueryRegistry)params.getObject("statestore");
				savedIndexes = (SavedIndexes)registry.lookup("jsonsavedindexes");
			}
			
			// Check for response header filters
			int pushHeaderCount = params.getIntProperty("pushresponseheader");
			if (pushHeaderCount > 0) {
				pushHeaders = new String[pushHeaderCount];
				for (int idx = 0;idx < pushHeaderCount;idx++) {
					// Header names are lowercased here so they match the keys used when headers
					// are read back in processRow.
					String header = params.getPropertyOr("pushresponseheader", idx).toLowerCase();
					pushHeaders[idx] = header;
				}
			}
			
			// Check for cookie filters
			int pushCookieCount = params.getIntProperty("pushresponsecookie");
			if (pushCookieCount > 0) {
				pushCookies = new String[pushCookieCount];
				for (int idx = 0;idx < pushCookieCount;idx++) {
					String cookie = params.getPropertyOr("pushresponsecookie", idx);
					pushCookies[idx] = cookie;
				}
			}
			
			// Create parsing options
			pushRowsNext = StringUtils.parseBoolean(params.getProperty("pushrowsnext"), false);
			String parentTablePath = params.getProperty("parenttablepath");
			
			// The default collection mode is the end mode; only the value PUSHEACHENTRY, compared
			// without regard to case, switches to the start mode.
			int collectionMode = JsonStreamReader.endMode;
			if (StringUtils.getString(params.getProperty("collectionmode"), "DELIMITED").toUpperCase().equals("PUSHEACHENTRY"))
				collectionMode = JsonStreamReader.startMode;
			
			Hashtable elementMap = new Hashtable();
			// Paths and names are paired by index, so both lists must have the same count or the
			// pairing would shift.
			if (params.getIntProperty("elementmappath") != params.getIntProperty("elementmapname")) {
				throw ExceptionWrapper.wrap(new DataSourceException("You must specify an elementmappath for each elementmapname, and vice versa."));
			}
			
			for (int idx = 0;idx < params.getConfig().count("elementmappath");idx++) { 
				elementMap.put(params.getPropertyOr("elementmappath", idx), params.getPropertyOr("elementmapname", idx));
			}

			// The result-code, success-code and error-message paths are added to the element map
			// under their own property names, which is how processRow finds them in the row
			// settings.
			if (!StringUtils.isBlank(params.getProperty("resultcodexpath"))) {
				elementMap.put(params.getProperty("resultcodexpath"), "resultcodexpath");
			}
			
			if (!StringUtils.isBlank(params.getProperty("resultsuccesscode"))) {
				elementMap.put(params.getProperty("resultsuccesscode"), "resultsuccesscode");
			}
			
			if (!StringUtils.isBlank(params.getProperty("errormsgxpath"))) {
				elementMap.put(params.getProperty("errormsgxpath"), "errormsgxpath");
			}
			
			// Check for reflected columns
			if (params.getIntProperty("reflectedelementname") > 0) {
				if (params.getIntProperty("reflectedelementname") != params.getIntProperty("reflectedelementvalue")) {
					throw ExceptionWrapper.wrap(new DataSourceException("You must specify an reflectedelementvalue for each reflectedelementname, and vice versa."));
				}
				
				int reflectedCount = params.getConfig().count("reflectedelementname"); 
				reflectedNames = new String[reflectedCount];
				reflectedValues = new String[reflectedCount];
				for (int idx = 0;idx < reflectedCount;idx++) {
					reflectedNames[idx] = params.getPropertyOr("reflectedelementname", idx);
					reflectedValues[idx] = params.getPropertyOr("reflectedelementvalue", idx);
				}
			}
			
			// currencyNames stays null when no currency names are configured, which lets
			// processRow skip the normalizing loop.
			for (int idx = 0;idx < params.getConfig().count("currencyname");idx++) { 
				if (currencyNames == null) {
					currencyNames = new ArrayList<String>();
				}
				
				currencyNames.add(params.getPropertyOr("currencyname", idx));
			}
			
			// Establish mode
			int formatType = 0;
			String jsonFormat = StringUtils.getString(params.getProperty("JSONFormat"), "JSON").toUpperCase();
			// Format 0 is JSON, 1 is JSONROWS and 2 is LDJSON; any other value fails before a
			// parser is created.
			if (jsonFormat.equals("JSON"))
					formatType = 0;
			else if (jsonFormat.equals("JSONROWS"))
				formatType = 1;
			else if (jsonFormat.equals("LDJSON"))
				formatType = 2;
			else throw ExceptionWrapper.wrap(new DataSourceException(327683, "Invalid JSONFormat specified: " + jsonFormat));

			// JSONROWS uses the row-stream parser with its own column and row paths; the other two
			// formats share the element-based handler below.
			if (formatType == 1) {
				resultHandler = new JsonStreamRow(this.params);
				resultHandler.setRowHandler(this);
				resultHandler.setColumnMap(elementMap);
				resultHandler.setColumnRepeatPath(params.getProperty("columnspath"));
				resultHandler.setColumnPath(params.getProperty("columnnamepath"));
				resultHandler.setNestedPath(params.getProperty("rowvaluepath"));
				resultHandler.setRowPath(params.getProperty("rowspath"));
				resultHandler.setArrayFlag(false);
				
				resultHandler.setObjectFlag(StringUtils.getBoolean(params.getProperty("sortjsonobjects"), false));
				resultHandler.addStringValue(StringUtils.getString(params.getProperty("qualifycolumns"), "none"));
				resultHandler.addIntValue(StringUtils.getInt(params.getProperty("dropprefixcount"), 0));
				resultHandler.addNumberValue(StringUtils.getInt(params.getProperty("flattenrowlimit"), 0));
				
				Hashtable rowColumnMap = new Hashtable();
				if (params.getIntProperty("rowcolumnmapname") != params.getIntProperty("rowcolumnmapalias")) {
					throw ExceptionWrapper.wrap(new DataSourceException("You must specify an rowcolumnmapname for each rowcolumnmapalias, and vice versa."));
				}
				
				for (int idx = 0;idx < params.getConfig().count("rowcolumnmapname");idx++) { 
					rowColumnMap.put(params.getPropertyOr("rowcolumnmapname", idx), params.getPropertyOr("rowcolumnmapalias", idx));
				}
				
				resultHandler.setNameMap(rowColumnMap);

				resultHandler.initParser();
			}
			else {
				responseHandler = new JsonRowHandler(this.params);
				responseHandler.setListener(this);
				responseHandler.setRepeatAll(StringUtils.parseBoolean(params.getProperty("getallrepeatelementtags"), false));
				responseHandler.setContainerMode(collectionMode);
				responseHandler.setSeparator(StringUtils.getString(params.getProperty("pathdelimiter"), ".").charAt(0));
				responseHandler.setAcceptContentType(StringUtils.getString(params.getProperty("acceptcontenttype"), ""));
				responseHandler.setDelimiter(StringUtils.getString(params.getProperty("valuedelimiter"), ","));
				responseHandler.setQualifyColumns(StringUtils.getString(params.getProperty("qualifycolumns"), "none"));
				responseHandler.setDropPrefixCount(StringUtils.getInt(params.getProperty("dropprefixcount"), 0));
				responseHandler.setLimit(StringUtils.getInt(params.getProperty("flattenrowlimit"), 0));
				responseHandler.setWrapOuterValues(StringUtils.parseBoolean(params.getProperty("pushoutervaluerow"), false));
				responseHandler.setAutoEmit(StringUtils.parseBoolean(params.getProperty("pushrowsfornullrepeat"), true));
				responseHandler.setTrimText(StringUtils.getBoolean(params.getProperty("escapexpathcharacters"), false));
				
				((JsonRowHandler)responseHandler).setDataModel(StringUtils.getString(params.getProperty("datamodel"), ""));
				((JsonRowHandler)responseHandler).setSkipNulls(false);
				((JsonRowHandler)responseHandler).setNullHandling(NullHandlingMode.EMPTY_AGGREGATE);
				((JsonRowHandler)responseHandler).setSortJsonObjects(StringUtils.getBoolean(params.getProperty("sortjsonobjects"), false));
				((JsonRowHandler)responseHandler).setPreferInnermostAggregate(StringUtils.parseBoolean(params.getProperty("preferinnermostrowaggregate"), false));
				((JsonRowHandler)responseHandler).setPushKeyColumn(StringUtils.parseBoolean(params.getProperty("pushkeycolumn"), true));
				((JsonRowHandler)responseHandler).setKeyColumnName(StringUtils.getString(params.getProperty("keycolumnname"), ""));
				((JsonRowHandler)responseHandler).setKeyColumnDelimiter(StringUtils.getString(params.getProperty("keycolumntabledelimiter"), ":"));
				((JsonRowHandler)responseHandler).setParentTableName(StringUtils.getString(params.getProperty("parenttablename"), ""));
				((JsonRowHandler)responseHandler).setParentPath(parentTablePath);
				
				if (formatType == 2) {
					responseHandler.setFormat("LDJSON");
				}
				
				if (savedIndexes != null) {
					((JsonRowHandler)responseHandler).setSavedIndexes(savedIndexes.indexes);
				}
				
				if (!StringUtils.isBlank(params.getProperty("errormsgxpath"))) {
					((JsonRowHandler)responseHandler).setErrorCollection(true);
				}
				
				Hashtable repeatNameMap = new Hashtable();
				if (params.getIntProperty("repeatnameelementmappath") != params.getIntProperty("repeatnameelementmapname")) {
					throw ExceptionWrapper.wrap(new DataSourceException("You must specify an repeatnameelementmappath for each repeatnameelementmapname, and vice versa."));
				}
				
				for (int idx = 0;idx < params.getConfig().count("repeatnameelementmappath");idx++) { 
					repeatNameMap.put(params.getPropertyOr("repeatnameelementmappath", idx), params.getPropertyOr("repeatnameelementmapname", idx));
				}
				
				ArrayList repeatList = new ArrayList();
				for (int idx = 0;idx < params.getConfig().count("repeatelement");idx++) { 
					repeatList.add(params.getPropertyOr("repeatelement", idx));
				}
				
				// A parent table path is also treated as a repeat element so that its rows get
				// pushed.
				if (!StringUtils.isBlank(parentTablePath)) {
					repeatList.add(parentTablePath);
				}
				
				responseHandler.setPathValues(elementMap);
				responseHandler.setNameElements(repeatNameMap);
				responseHandler.initPaths(repeatList);
			}

			errorUris.clear();
			errorMessages.clear();
			
			// Get the data
			int size = uris.size();
			// With more than one URI, handler wrapping is turned off before any URI is processed.
			if (size > 1)
				wrapHandlers = false;

			try {
				for (int idx = 0;idx < size;idx++) {
					try {
						// The handler is reset before each URI so state from the previous document
						// does not carry over.
						if (responseHandler != null)
							responseHandler.resetParser();
						
						currentUri = uris.get(idx);
						runRequest(params, currentUri);
						// A pending error from a URI is recorded against that URI and cleared, so
						// it does not stop the remaining URIs.
						if (pushErrors && pendingError != null) {
							errorUris.add(currentUri);
							errorMessages.add(pendingError.getMessage());
							pendingError = null;
						}
					}
					catch (ODataException ex) {
						// Without pusherrorsinresultset the first failing URI aborts the loop,
						// though finish still runs.
						if (!pushErrors)
							throw ex;
						
						errorUris.add(currentUri);
						errorMessages.add(ex.getMessage());
						pendingError = null;
					}
				}
			}
			finally {
				finish();
			}

			// Any error still pending after finish, and not recorded per URI, is rethrown here.
			if (pendingError != null) {
				throw pendingError;
			}
			
			// Store off the indexes
			 if (registry != null && responseHandler != null) {
				 SavedIndexes newIndexes = new SavedIndexes();
				 newIndexes.indexes = ((JsonRowHandler)responseHandler).getSavedIndexes();
				 registry.register("jsonsavedindexes", newIndexes);
			 }
		}
	}
	
	@Override
	public void onCommand(ConfigSession p) throws ODataException {
    	processRow(p);
	}
	
	@Override
	public void onOpen(ConfigSession p) throws ODataException {
    	// Nothing
	}
	
	@Override
	public void onClose(ConfigSession p) throws ODataException {
    	processRow(p);
	}
	
	/**
	 * Called for each completed row; rowCount counts rows across every URI handled by this
	 * instance.
	 */
	private void processRow(ConfigSession p) throws ODataException {
		rowCount++;
    	Parameters settings = p.getSettings();
    	// The result code and error message are checked only on the first row. A code that differs
    	// from the success code, ignoring case, or an error-message path present without a
    	// result-code path, fails with the message value.
    	if (rowCount == 1) {
    		if (settings.getMap().containsKey("resultcodexpath")) {
    			if (!settings.getValueAt("resultcodexpath", 0).toLowerCase().equals(p.getProperty("resultsuccesscode").toLowerCase())) {
    				throw ExceptionWrapper.wrap(new DataSourceException(327685, settings.getValueAt("errormsgxpath", 0)));
    			}
    		}
    		else if (settings.getMap().containsKey("errormsgxpath")) {
				throw ExceptionWrapper.wrap(new DataSourceException(327685, settings.getValueAt("errormsgxpath", 0)));
    		}
    	}
    	
    	if (pushRowsNext) {
    		// rows@next holds the running row count, for example "3" on the third row.
    		settings.setValue("rows@next", StringUtils.intToString(rowCount));
    	}
    	
    	// Place in headers and cookies if asked for
    	if (pushHeaders != null && reader != null) {
    		Hashtable headers = reader.getResponseHeaders();
    		for (String name : pushHeaders) {
    			// A header that is missing from the response is set as a null value.
    			settings.setValue("header:" + name, (String)headers.get(name));
    		}
    	}
    	
    	if (pushCookies != null && reader != null) {
    		Hashtable cookies = reader.getCookies();
    		for (String name : pushCookies) {
    			settings.setValue("cookie:" + name, (String)cookies.get(name));
    		}
    	}
    	
    	// When enabled, each row records the URI it came from.
    	if (includeResourceColumns)
			settings.setValue(JsonSchemaGenerator.resourceColumnName.toLowerCase(), currentUri);
    	
    	if (reflectedValues != null) {
    		// On the first row the reflected values are set by name and their column positions are
    		// saved. Later rows write them by position, and the name array is released.
    		if (rowCount == 1) {
    			reflectedIndexes = new int[reflectedValues.length];
            	for (int idx = 0;idx < reflectedNames.length;idx++) { 
    	    		settings.setValue(reflectedNames[idx], reflectedValues[idx]);
    				reflectedIndexes[idx] = settings.getInt(ItemUtils.normalize(reflectedNames[idx]));
        		}
    		}
    		else {
    			reflectedNames = null;
            	for (int idx = 0;idx < reflectedValues.length;idx++) { 
    				settings.setValueAt(reflectedIndexes[idx], reflectedValues[idx]);
    			}
    		}
    	}
    	
    	if (currencyNames != null) {
    		for (String currency : currencyNames) {
    			String value = settings.getValue(currency);
    			if (!StringUtils.isBlank(value)) {
    				// Only non-blank currency values are normalized; blank ones are left as they
    				// are.
    				settings.setValue(currency, StringUtils.normalize(value));
    			}
    		}
    	}
    	
    	// The row is saved only after all extra columns have been set.
    	p.save();
	}
	
	public ArrayList<String> getErrorUris() {
		return errorUris;
	}
	
	public ArrayList<String> getErrorMessages() {
		return errorMessages;
	}
	
	public void setUris(ArrayList<String> uris) {
		this.uris = uris;
	}
	
	private List<String> loadUris() throws ODataException {
		// Reads the URIs configured under "uri" in order; a count of zero gives an empty list.
		List uriList = new ArrayList();
		int count = params.getIntProperty("uri");
		for (int idx = 0;idx < count;idx++) { 
			uriList.add(params.getPropertyOr("uri", idx));
		}
		
		return uriList;
	}
}
