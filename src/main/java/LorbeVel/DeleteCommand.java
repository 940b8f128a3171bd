package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class DeleteCommand
  extends BatchPayloadBuilder
{
  protected String entityId = "";
  protected Vector batchResults = new Vector();
  
  @Override
  public String getAuthUrl()
  {
    return "";
  }
  
  @Override
  public void execute(ConfigSession configSession)
    throws ODataException
  {
    initialize(configSession);
    prepareRequest(configSession);
  }
  
  @Override
  public void prepareRequest(ConfigSession sess)
    throws ODataException
  {
    initStatement(sess, Action.DELETE);
    NestedQuery delete = (NestedQuery)this.currentStatement;
    // Deletes a single row by key only when the statement keeps its own WHERE clause (no query
    // was made to find the rows); anything else goes through the batch path.
    boolean hasKey = (delete != null) && (delete.getQuery() == null);
    if (hasKey)
    {
      this.properties.set("httpmethod", getRequestPath());
      try
      {
        // A preset entityId takes precedence over the key built from the WHERE clause.
        prepareSingletonRequest(sess, new Hashtable<String, ColumnSpec>(), new HttpMethodStep(), "", "", this.entityId, "delete", delete.getWhere());
      }
      catch (ODataException ex)
      {
        // These service messages are rethrown as data-source errors; all others propagate
        // unchanged.
        if ((StringUtils.errorText(ex).contains("Resource not found for the segment")) || 
          (StringUtils.errorText(ex).contains("The specified entity does not exist.")) || 
          (StringUtils.errorText(ex).contains("Resource could not be discovered.")) || 
          (StringUtils.errorText(ex).contains("Id is malformed.")))
        {
          ErrorBuilder.Builder msg = Messages.messageBuilder(StringUtils.errorText(ex)).withCategory(ErrorCategory.DATA_SOURCE);
          throw ErrorFactory2.wrap(ex, msg.build());
        }
        throw ex;
      }
      // A single-key delete always reports one affected row.
      sess.setProperty("@affectedrows", "1");
      
      sess.save();
    }
    else
    {
      executeBatch(sess);
    }
  }
  
  @Override
  protected String getRequestPath()
    throws ODataException
  {
    // Despite its name this returns the HTTP method, DELETE unless httpmethod is set.
    return StringUtils.defaultIfEmpty(this.properties.get("httpmethod"), "DELETE");
  }
  
  @Override
  protected void flushBatch(BulkRowsManager hbs, Parameters[] properties)
    throws ODataException
  {
    super.writeBatchRows(this.context, hbs, this.fieldValues, properties, this.batchResults);
  }
  
  @Override
  protected void addOperation(int rowNumber, String contentId, BatchRequestBuilder2 requestBuilder, Cursor2 rs, KeyMap metadata, String methodType)
    throws ODataException
  {
    Parameters properties = createPropertiesWithKeys(this.context, rs, metadata);
    String kv = buildKeyPredicateForTable(this.fieldMappings, this.entityMetadata, getServiceVersion(), false, properties, "");
    
    // Without an explicit methodType the target is the formatted key plus the URL suffix.
    super.addOperation(rowNumber, contentId, requestBuilder, rs, metadata, StringUtils.defaultIfEmpty(methodType, 
      kv + getDefaultPath()));
    
    Hashtable rv = new Hashtable();
    Enumeration ki = this.fieldValues.keys();
    while (ki.hasMoreElements())
    {
      String ip = (String)ki.nextElement();
      String field = this.fieldValues.get(ip);
      // Lookups use the lower-cased field name; null values are left out of the row result.
      if (rs.findColumn(field.toLowerCase()) > -1)
      {
        String value = rs.getString(rs.findColumn(field.toLowerCase()));
        if (value != null) {
          rv.put(field, value);
        }
      }
    }
    // Adds one entry per row, in the order operations were added, for flushBatch to report.
    this.batchResults.add(rv);
  }
}
