package LorbeVel;

import java.util.Hashtable;

public class ODataEntryWriter
  extends BatchPayloadBuilder
{
  Hashtable<String, ColumnSpec> bindings = new Hashtable<>();
  protected String prefix = "";
  protected String suffix = "";
  protected boolean trailingSlash = true;
  protected String batchBase;
  protected String batchUrl;
  protected ExprParser queryOption;
  protected boolean batchMode;
  
  @Override
  public String getAuthUrl()
  {
    return "";
  }
  
  @Override
  protected String getRequestPath()
    throws ODataException
  {
    // The HTTP method comes from the httpmethod property and defaults to POST.
    return StringUtils.defaultIfEmpty(this.properties.getProperty("httpmethod"), "POST");
  }
  
  @Override
  public void prepareRequest(ConfigSession session)
    throws ODataException
  {
    this.queryOption = ((ExprParser)session.getObject("query"));
    
    initStatement(session, Action.INSERT);
    // An insert with a source, or no parsed statement, is sent as a batch; a plain insert is one
    // request.
    this.batchMode = ((this.currentStatement == null) || (((InsertStatement)this.currentStatement).getSource() != null));
    if (!this.batchMode)
    {
      prepareSingletonRequest(session, this.bindings, new HttpMethodStep(), this.suffix, this.prefix, "", "insert", null);
    }
    else
    {
      // batch_tablehref overrides the table href from the connection settings.
      this.batchUrl = StringUtils.defaultIfEmpty(this.properties.getProperty("batch_tablehref"), this.entityMetadata.getAttribute("other:TableHref"));
      this.inChangeset = true;
      executeBatch(session);
    }
  }
  
  @Override
  protected void addOperation(int index, String method, BatchRequestBuilder2 builder, Cursor2 cursor, KeyMap keys, String url)
    throws ODataException
  {
    String keySegment = getPath(cursor);
    
    // An explicit url wins; otherwise batchBase, or batchUrl when it is empty, is joined with the
    // key segment and an optional trailing slash.
    super.addOperation(index, method, builder, cursor, keys, StringUtils.defaultIfEmpty(url, (StringUtils.isNullOrEmpty(this.batchBase) ? this.batchUrl : this.batchBase) + keySegment + (this.trailingSlash ? "/" : "")));
  }
  
  @Override
  protected String buildPayload(String method, Cursor2 cursor, KeyMap keys)
    throws ODataException
  {
    // Every payload is built with the flag set to true.
    return buildPayloadWithFlag(method, cursor, keys, true);
  }
  
  // Atom/XML responses keep the entry values under /entry/content/properties
  @Override
  protected void beforeChangeset()
    throws ODataException
  {
    String format = getContentTypeFor(this.entityMetadata);
    if (format.contains("xml")) {
      this.properties.setProperty("RepeatPath", "/entry/content/properties");
    }
  }
}
