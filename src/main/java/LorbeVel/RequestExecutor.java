package LorbeVel;

import java.util.HashMap;
import java.util.Hashtable;

class RequestExecutor
{
  private HttpRequestExecutor connection;

  /**
   * Sends a request with no body; the content length passed on is -1.
   */
  public String executeRequest(DataSession args, String uri, String verb, HashMap headers)
    throws ODataException
  {
    return executeRequestWithBody(args, uri, verb, headers, (byte[]) null);
  }
  
  public String executeRequestWithBody(DataSession args, String uri, String verb, HashMap headers, byte[] body)
    throws ODataException
  {
    // A content length of -1 marks a request with no body.
    HttpRequest request = StorageAuthHelper.createRequest(args, uri, verb, headers, body != null ? body.length : -1);

    // Each call replaces the stored executor, so getResponseHeaders, close and interrupt act on
    // the latest request only.
    connection = new HttpRequestExecutor(request);
    if (body != null)
      connection.setBodyBytes(body);

    try
    {
      return new FrameDispatcher().sendRequest(connection, verb);
    }
    catch (ODataException ex)
    {
      throw translateError(args.getConnection(), ex);
    }
    finally
    {
      // The connection is always disconnected, even after a successful read, yet the executor
      // stays stored so its response headers can still be read.
      connection.disconnect();
    }
  }

  public void streamRequest(DataSession args, HttpResponseHandler2 sec, String uri, String verb, HashMap headers)
    throws ODataException
  {
    HttpRequest request = StorageAuthHelper.createRequest(args, uri, verb, headers, -1);
    
    // Setup the connection.
    connection = new HttpRequestExecutor(request);

    // The listener sees the built request before it is sent.
    if (sec != null)
      sec.setRequestState(request.buildHttpRequest(verb));
    
    // Set the connection listener before sending the request.
    connection.setListener(sec);

    try
    {
      // Invoke the request and load the response.
      connection.sendRequest(verb);
    }
    catch (ODataException ex)
    {
      throw translateError(args.getConnection(), ex);
    }
    finally
    {
      connection.disconnect();
    }
  }

  /**
   * A 401 is rewritten as an unauthorized error only under OAuth; a 403 only when the message
   * names a permission mismatch. Anything else comes back unchanged.
   */
  public static ODataException translateError(SchemaAccess args, ODataException ex)
    throws ODataException
  {
    String code = ExceptionWrapper.getStatusCode(ex);
    String msg = StringUtils.getMessage(ex);
    if ("401".equals(code))
    {
      if (StorageAuthHelper.isOAuth(args))
      {
        ErrorBuilder err = ErrorBuilder.fromException(ex);
        return ExceptionWrapper.unauthorized(err.build(), ex);
      }
      // Otherwise leave as-is...
    }
    else if ("403".equals(code)
      && StringUtils.containsAny(msg, false, new String[] { "AuthorizationPermissionMismatch", "InsufficientAccountPermissions" }))
    {
      // For 403 errors, if the authorization permission is mismatched, then
      // we can raise an access denied error.
      ErrorBuilder err = ErrorBuilder.fromException(ex).withCategory(ErrorCode.ACCESS_DENIED);
      return ExceptionWrapper.wrapCause(ex, err.build());
    }
    
    return ex;
  }

  public Hashtable getResponseHeaders()
  {
    if (connection != null)
       return connection.getResponseHeaders();
    
    return null;
  }

  public void close()
  {
    if (connection != null)
      connection.disconnect();
  }
  
  public void interrupt()
  {
    if (connection != null)
      connection.interrupt();
  }
}
