package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Builds batched change requests from rows selected by the current UPDATE, INSERT, DELETE or
 * UPSERT statement, sending them in groups of up to batchSize.
 */
public class BatchPayloadBuilder extends ODataPayloadBuilder implements Authenticator
{
	protected AbstractDatabaseCatalog currentStatement;
	
	protected boolean inChangeset = false;
	/**
	 * Cleared only for DELETE, so delete operations carry no body and no Content-Type or accept
	 * header.
	 */
	protected boolean hasPayload = true;
	protected int batchSize = 0;
	protected Hashtable<String, ColumnMetadata2> fieldMappings = new Hashtable<String, ColumnMetadata2>();
	protected Hashtable<String, String> fieldValues = new Hashtable<String, String>();
	protected StringPair typeMapper = new StringPair();
	protected EntityMetadata entityMetadata;
	private int etagIndex = -1;
	private boolean httpTestMode;
	private String baseUri;
	
	/**
	 * Zero means no cap; subclasses set a positive value to limit batchSize.
	 */
	protected int maxBatchSize = 0;

	@Override
	public void configure(ConfigSession sourceDataSession)
			throws ODataException
	{
		this.initialize(sourceDataSession);
		onConfigure(sourceDataSession);
	}

	// Hook for subclasses, called after initialization.
	public void onConfigure(ConfigSession sourceDataSession)
			throws ODataException {
	}

	/**
	 * Picks the statement for the action and loads the entity metadata it targets; any other
	 * action throws.
	 */
	protected void initStatement(ConfigSession sourceDataSession, Action action) throws ODataException {
		context = sourceDataSession;
		ExprParser clause = (ExprParser) sourceDataSession.getObject("query");

		if (action == Action.UPDATE)
		{
			currentStatement = clause.getUpdateStatement();
		}
		else if (action == Action.INSERT)
		{
			currentStatement = clause.getInsertStatement();
		}
		else if (action == Action.DELETE)
		{
			currentStatement = clause.getDeleteStatement();
			hasPayload = false;
		}
		else if (action == Action.UPSERT)
		{
			currentStatement = clause.getUpsertStatement();
		}
		else
			throw Messages.sqlError("Statement type not supported.");
		
		// Resolved before the metadata lookup so the size is known before any rows are sent.
		batchSize = resolveBatchSize();
		entityMetadata = resolveTableInfo(connection, context, properties, 
				currentStatement.getSchema().getPrefix(), 
				currentStatement.getSchema().getSuffix(),
				currentStatement.getName(), true);
	}
	
	/**
	 * With maxBatchSize 100, a setting of 0 or 250 becomes 100 and a setting of 40 stays 40. Only
	 * the too-large case is logged. With no cap, 0 is returned and means unbounded batches.
	 */
	protected int resolveBatchSize() {
		int result = connection.getInt("batchsize", 0);
		if (maxBatchSize > 0 && (result == 0 || result > maxBatchSize)) {
			Logger4 logger = connection.getLogger();
			if (logger!=null && result > maxBatchSize) {
				logger.log(1, LogCategory.DEFAULT, "The value '" + result + "' provided for BatchSize exceeds the maximum allowed. Reverting to " + maxBatchSize + ".");
			}
			
			result = maxBatchSize;
		}
		return result;
	}

	/**
	 * httpTestMode and baseUri must be set here, before any batch request is created, because
	 * newBatchRequest reads both.
	 */
	protected void executeBatch(ConfigSession sourceDataSession) throws ODataException {
		httpTestMode = !StringUtils.isNullOrEmpty(connection.getProperty("HTTPTestFile"));
		
		// An explicit batch_tablehref property wins over the table href from the metadata.
		baseUri = 
			StringUtils.coalesce(
					properties.getProperty("batch_tablehref"), 
					entityMetadata.getAttribute("other:TableHref")
					);
		
		String entityProperties = entityMetadata.getEntityProperties();	

		final BulkRowsManager dataView = connection.getBulkRowsManager();
		
		Cursor2 cursor = executeQuery(dataView);

		try {
			KeyMap keyMap = createRowSet(cursor);

			// Runs its own query and cursor, so the cursor opened above is still positioned before the
			// first row.
			prepareKeyFields(entityProperties, sourceDataSession, fieldMappings, fieldValues, typeMapper, dataView);

			processRows(dataView, cursor, keyMap);
		} finally {
			cursor.close();
		}
	}

	private Cursor2 executeQuery(final BulkRowsManager dataView) throws ODataException {
		try {
			return dataView.openCursor(Expression.builder(ConfigLoader.toSelectStatement(currentStatement)).build());
		} catch (Exception ex) {
			throw ErrorFactory2.wrap((Throwable) ex);
		}
	}

	private KeyMap createRowSet(Cursor2 cursor) throws ODataException {
		try {
			Expression from = currentStatement.getSchema();

			ColumnArrayMetadata requestedColumns = ConfigLoader.loadColumns(connection, from.getPrefix(), from.getSuffix(), from.getName());

			if (isSupported())
			{
				hasTableOps = ODataFormatter.isOpenType(connection, entityMetadata, from, requestedColumns);
			}

			if (currentStatement instanceof NestedQuery)
				return new KeyMap(cursor, String.valueOf(((NestedQuery)currentStatement).getWhere()), String.valueOf(((NestedQuery)currentStatement).getWhere()), from, requestedColumns, connection, false, hasTableOps);
			else if (currentStatement instanceof InsertStatement)
				return new KeyMap(cursor, String.valueOf(((InsertStatement)currentStatement).getSource()), currentStatement.toString(), from, requestedColumns, connection, false, hasTableOps);
			else
				return new KeyMap(cursor, String.valueOf(((SubqueryTable)currentStatement).getWhere()), currentStatement.toString(), from, requestedColumns, connection, false, hasTableOps);
		
		} catch (Exception ex) {
			throw ErrorFactory2.wrap((Throwable) ex);
		}
	}

	/**
	 * Checks the first row for every field in fieldValues. If any field is absent or empty, the
	 * key set replaces fieldValues with column-to-name pairs for the key fields. An empty result
	 * leaves fieldValues as loaded.
	 */
	protected void prepareKeyFields(String entityProperties, ConfigSession sourceDataSession, 
			Hashtable<String, ColumnMetadata2> fieldMappings, 
			Hashtable<String, String> fieldValues, StringPair typeMapper, 
			final BulkRowsManager dataView) throws ODataException {
		super.loadEntityMetadata(entityProperties, sourceDataSession, fieldMappings, fieldValues, typeMapper);
		
		Cursor2 cursor = executeQuery(dataView);

		KeyMap keyMap = createRowSet(cursor);
		
		// No rows means nothing to check.
		if (!cursor.next())
		{
			cursor.close();
			return;
		}

		// Set when any field is missing from the row or has an empty value.
		boolean hasMissingValue = false;

		Enumeration fieldNames = StringUtils.keys(fieldValues);
		while (fieldNames.hasMoreElements())
		{
			int index = cursor.findColumn((String)fieldNames.nextElement());
			if (index >= 0 && !StringUtils.isNullOrEmpty(cursor.getString(index)))
			{
				continue;
			}
			hasMissingValue = true;
		}

		if (!hasMissingValue)
		{
			cursor.close();
			return;
		}

		
		String[] keys = createPropertiesWithKeys(sourceDataSession, cursor, keyMap).getNames();

		// An empty key list keeps the original fieldValues rather than clearing them.
		if (keys.length > 0)
		{
			fieldValues.clear();
			for (String key : keys)
			{
				ColumnMetadata2 fieldMapping = fieldMappings.get(key);
				if (fieldMapping != null)
					fieldValues.put(fieldMapping.columnName, fieldMapping.name);
			}
		}

		cursor.close();
	}

	/**
	 * Sends one batch each time batchSize rows have been added, and a last batch when the cursor
	 * runs out. A batchSize of 0 puts every row in a single batch.
	 */
	private void processRows(BulkRowsManager dataView, Cursor2 cursor, KeyMap keyMap) throws ODataException
	{
		int index = 0;
		boolean more = true;

		String payloadType = getContentTypeFor(resolveTableInfo(connection, context, this.properties, currentStatement.getSchema().getPrefix(), currentStatement.getSchema().getSuffix(), this.currentStatement.getName(), true));
		BatchRequestBuilder2 batchRequest = newBatchRequest();
		
		// The outer loop only consumes the first row. After that the inner loop advances the
		// cursor and exits with break once rows run out.
		while (cursor.next())
		{
			while (more)
			{
				addOperation(index, payloadType, batchRequest, cursor, keyMap, "");
				index += 1;

				// With batchSize 3, index reaches 3 after the third row, more becomes false, and
				// the batch is sent with index reset to 0.
				more = index < this.batchSize || this.batchSize == 0; 

				// A full batch that is also the last one is sent here, which avoids sending an
				// empty batch afterwards.
				if (!cursor.next())
				{
					this.sendBatch(context, dataView, batchRequest);
					batchRequest = null;
					break;
				}
				if (!more)
				{
					this.sendBatch(context, dataView, batchRequest);
					batchRequest = newBatchRequest();
					more = true;
					index = 0;
				}
			}
		}

		// Runs after the cursor is exhausted. Values whose lowercase form contains "#temp" past
		// position 0 are treated as temp table names and dropped.
		for (int i = 0; i < keyMap.keyNames.length; i++)
		{
			String tempName = cursor.getString(keyMap.keyColumnIndexes[i]);
			if (tempName != null && tempName.toLowerCase().indexOf("#temp") > 0)
				try {
					TableResolver.dropTempTable(connection.getBulkRowsManager(), tempName);
				} catch (Exception e) {
					throw ErrorFactory2.wrap((Throwable) e);
				}
		}
	}

	protected String getRequestPath() throws ODataException
	{
		return "";
	}

	protected void flushBatch(final BulkRowsManager dataView, final Parameters[] responses)
		throws ODataException
	{
		writeBatchRows(this.context, dataView, fieldValues, responses, null);
	}

	/**
	 * Content-ID is index + 1, so numbering restarts at 1 in every batch.
	 */
	protected void addOperation(int index, String payloadType, BatchRequestBuilder2 batchRequest, Cursor2 cursor, KeyMap keyMap, String path)
			throws ODataException {
		  String data = "";
		  if (hasPayload)
		    data = buildPayload(payloadType, cursor, keyMap);

		  ArrayList<Header> headers = buildHeaders(index, payloadType, batchRequest.getHost());

		  if (this.useEtags) {
		    // The etag column is looked up only on the first operation of a batch. The index found
		    // is kept for the following rows.
		    if (index == 0 && cursor.findColumn("etag") > -1) {
		      this.etagIndex = cursor.findColumn("etag");
		    }
		    String etag = "";
		    if (this.etagIndex > -1) {
		      etag = cursor.getString(this.etagIndex);
		    }
		    etag = normalizeEtag(etag);

		    // An empty or missing etag becomes "*", which matches any version under If-Match.
		    etag = StringUtils.isNullOrEmpty(etag) ? "*" : etag;

		    Header etagHeader = new Header("If-Match", etag);
		    // Skips adding If-Match when an equal header is already present, for example one from
		    // the custom headers.
		    if (headers.indexOf(etagHeader) == -1) {
		      headers.add(etagHeader);
		    }
		  }

		  batchRequest.appendRequest(index, data, path, headers);
	}

	protected ArrayList<Header> buildHeaders(int index, String payloadType, String host) {
		ArrayList<Header> headers = new ArrayList<Header>();
		headers.add(new Header("Host", host));
		headers.add(new Header("Accept-Encoding", "gzip, deflate"));
		if (hasPayload) {
			headers.add(new Header("Content-Type", payloadType));
		}
		headers.add(new Header("Content-ID", StringUtils.valueOf(index + 1)));
		if (this.useCsrfToken) {
			headers.add(new Header("Cookie", this.connection.getProperty("_sapcookie")));
			headers.add(new Header("X-CSRF-Token", this.connection.getProperty("_sapcsrftoken")));
		}

		if (hasPayload) {
			if (payloadType.equals("application/atom+xml"))
				headers.add(new Header("accept", "application/atom+xml,application/atomsvc+xml,application/xml"));
			else{
				headers.add(new Header("accept", "application/json"));
				
			}
		}
		applyCustomHeaders(headers);
		return headers;
	}

	/**
	 * Headers from the "customheaders" property replace an equal existing header in place, or else
	 * are appended.
	 */
	protected void applyCustomHeaders(ArrayList<Header> headers) {
		ArrayList<String[]> customHeaders = ConfigLoader.parseHeaders(this.connection.getProperty("customheaders"));
		for (int i = 0; i < customHeaders.size(); i++) {
			Header header = new Header(customHeaders.get(i)[0], customHeaders.get(i)[1]);
			int pos = headers.indexOf(header);
			if (pos > -1)
				headers.set(pos, header);
			else
				headers.add(header);
		}
	}

	protected String buildPayload(String payloadType, Cursor2 cursor, KeyMap keyMap) throws ODataException {
		return buildPayloadWithFlag(payloadType, cursor, keyMap, false);
	}

	/**
	 * Only UPDATE (SubqueryTable) and INSERT get a request method. Other statements pass an empty
	 * one.
	 */
	protected String buildPayloadWithFlag(String payloadType, Cursor2 cursor, KeyMap keyMap, boolean shouldXble) throws ODataException {
		String requestMethod = "";
		if (this.currentStatement instanceof SubqueryTable)
			requestMethod = "update";
		else if (this.currentStatement instanceof InsertStatement)
			requestMethod = "insert";

		String data = buildLinkPart(cursor, payloadType, getServiceVersion(), this.typeMapper, this.fieldMappings, this.fieldValues, keyMap, "", "", requestMethod, shouldXble);
		// The XML declaration is added only to non-empty XML payloads.
		if (!StringUtils.isNullOrEmpty(data) && payloadType.contains("xml"))
			data = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n"
														+ data;
		return data;
	}

	protected void sendBatch(ConfigSession sourceDataSession, final BulkRowsManager dataView, BatchRequestBuilder2 batchRequest) throws ODataException
	{
		
		properties.setProperty("batchid", batchRequest.getBatchBoundary());
		properties.setProperty("postdata", batchRequest.toString());
		// Outside a changeset, continue-on-error is always forced to "true". Inside one, the
		// connection's ContinueOnError setting applies.
		properties.setProperty("continueonerror",
				inChangeset ? connection.getProperty("ContinueOnError") : "true");
		addVersionHeader(properties);
		properties.setProperty("parentType", "Singleton");

		beforeChangeset();
		// Responses are passed to flushBatch to write the result rows for this batch.
		Parameters[] responses = sourceDataSession.listItems(new SessionTask(), properties);
		flushBatch(dataView, responses);
	}

	private BatchRequestBuilder2 newBatchRequest() throws ODataException {
		BatchRequestBuilder2 batchRequest = new BatchRequestBuilder2(httpTestMode);
		batchRequest.setBaseUri(baseUri);
		batchRequest.setMethod(getRequestPath());

		batchRequest.setInChangeset(inChangeset);
		
		return batchRequest;
	}
	
	protected void beforeChangeset() throws ODataException {
	}

	/**
	 * Builds and sends the requests of the statement; each action's command (insert, update,
	 * delete) implements it after initialize.
	 */
	public void prepareRequest(ConfigSession context) throws ODataException {
	}

	/**
	 * Runs the statement of an initialized command: its requests are prepared and sent.
	 */
	public void execute(ConfigSession context) throws ODataException {
		prepareRequest(context);
	}

	@Override
	public String getAuthUrl() {
		return null;
	}
}
