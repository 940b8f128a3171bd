package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ODataUpdateCommand extends BatchPayloadBuilder
{
    protected String entityName = "";
    protected String schemaName = "";
    protected String httpMethod = "";
    protected Vector keyRows = new Vector();
    protected boolean isSingleton;

    Hashtable<String, ColumnSpec> columnMap = new Hashtable<String, ColumnSpec>();

    public ODataUpdateCommand()
    {
    }

    @Override
    public String getAuthUrl()
    {
        return "";
    }

    @Override
    public void prepareRequest(ConfigSession context) throws ODataException
    {
        initStatement(context, Action.UPDATE);

        isSingleton = (currentStatement == null || ((SubqueryTable)currentStatement).getQuery() != null);

        if (!isSingleton)
        {
            // Store the resolved HTTP method and build the request from the where clause
            try
            {
                properties.set("httpmethod", getRequestPath());
                prepareSingletonRequest(context, columnMap, new HttpMethodStep(), schemaName, "", entityName, "update", ((SubqueryTable)currentStatement).getWhere());
            }
            catch ( ODataException ex )
            {
                // Known "not found" responses are reported as data source errors
                String errorText = StringUtils.messageOf(ex);
                if ( errorText.contains("Resource not found for the segment") ||
                     errorText.contains("The specified entity does not exist.") ||
                     errorText.contains("Resource could not be discovered.") ||
                     errorText.contains("Id is malformed.") )
                    throw ErrorFactory2.createWithCause(ex, Messages.messageBuilder(StringUtils.messageOf(ex)).category(ErrorCategory.DATA_SOURCE).build());
                else
                    // Unexpected response - rethrow it
                    throw ex;
            }
        }
        else
            executeBatch(context);
    }

    @Override
    protected String getRequestPath() throws ODataException
    {
        // if a custom httpmethod has been specified, use that
        // otherwise if the default UpdateHTTPMethod setting has been specified, use that
        // otherwise for a singleton without a method yet, use PATCH from service version 3.0 on and PUT before
        if (!StringUtils.isEmpty(properties.get("httpmethod")))
            httpMethod = properties.get("httpmethod");
        else if (!StringUtils.isEmpty(connection.getProperty("UpdateHTTPMethod")))
            httpMethod = StringUtils.normalize(connection.getProperty("UpdateHTTPMethod"));
        else if (isSingleton && StringUtils.isEmpty(httpMethod))
            httpMethod = (getServiceVersion() >= 3.0 ? "PATCH" : "PUT");

        return httpMethod;
    }

    @Override
    protected void flushBatch(BulkRowsManager results, Parameters[] batch) throws ODataException
    {
        super.writeBatchRows(context, results, fieldValues, batch, keyRows);
    }

    @Override
    protected void addOperation(int operationId, String operationType, BatchRequestBuilder2 batch, Cursor2 query, KeyMap mappings, String parentOperationId)
            throws ODataException
    {
        // Get the property keys
        Parameters keyProperties = createPropertiesWithKeys(context, query, mappings);

    	// Write the key string into the path
        String keys = buildKeyPredicateForTable( fieldMappings, entityMetadata, getServiceVersion(), false, keyProperties, "");

        super.addOperation(operationId, operationType, batch, query, mappings, StringUtils.combinePath(parentOperationId, keys + getDefaultPath()));

        // Lookup and populate the values used - the key parts
        Hashtable keyMap = new Hashtable();
        Enumeration fields = fieldValues.keys();
        while (fields.hasMoreElements())
        {
            String thisKey = (String) fields.nextElement();
            String thisEntry = fieldValues.get(thisKey);

            // Lookup the thisEntry in the row passed in
            if (query.findColumn(thisEntry.toLowerCase()) > -1)
            {
                String thisResult = query.getString(query.findColumn(thisEntry.toLowerCase()));
                if (thisResult != null)
                {
                    keyMap.put(thisEntry, thisResult);
                }
            }
        }

        keyRows.add(keyMap);
    }
}
