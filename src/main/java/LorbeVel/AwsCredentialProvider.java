package LorbeVel;

import java.util.ArrayList;

/**
 * Gets temporary AWS credentials from STS and holds the keys, session token and expiration it
 * returns.
 */
public abstract class AwsCredentialProvider {

  private String serviceName;
  protected String accessKeyId,
    secretAccessKey,
    sessionToken,
    expiration;
  protected HttpRequest request;
  protected String region;
  protected DateTimeValue requestDate;

  /**
   * Retrieves the credentials through the STS service.
   *
   * @param connection the connection
   * @param settings the connection settings
   *
   * @throws ODataException on failure
   */
  public abstract void signRequest( Connection2 connection, Parameters settings ) throws ConnectorException;

  /**
   * Must run before sending; it sets up the request, region, STS endpoint and request date header.
   */
  public void prepareRequest( Connection2 connection, Parameters settings ) throws ODataException {
    Parameters awsSettings = ConfigFactory.createEmpty();
    // STS answers errors as <ErrorResponse><Error><Code/><Message/></Error></ErrorResponse>.
    StringUtils.registerErrorPaths( awsSettings, new String[] { "/ErrorResponse/Error/Message" }, new String[] { "/ErrorResponse/Error/Code" } );

    request = new HttpRequest( settings, connection.getLogger() );
    request.setContentType( "application/xml" );
    request.setContentType( "application/x-www-form-urlencoded; charset=utf-8" );
    request.applyRetrySettings( awsSettings );
    // Keeps URL parameters, response bodies and credential fields out of logs.
    addSensitiveParams( request );

    // Region may resolve to empty; the STS endpoint is then built from an empty region.
    region = StringUtils.defaultIfEmpty( getRegion( settings ), "" );
    request.setUrl( getStsEndpoint( settings, region ) );
    requestDate = DateTimeValue.now();
    request.addHeader( "x-amz-date", requestDate.format( "yyyyMMdd'T'HHmmssZ" ) );
  }

  public void addSensitiveParams( HttpRequest request ) {
    request.setEncodingSensitivePostData(true);
    request.setEncodingSensitiveAttributes(true);
    request.getSensitiveResponseAttributes().add( "AccessKeyId" );
    request.getSensitiveResponseAttributes().add("SecretAccessKey");
    request.getSensitiveResponseAttributes().add( "SessionToken" );
  }

  public String sendRequest( HttpRequest request, String method, String accessKeyId, ArrayList<String> parameters, boolean parseCredentials )
      throws ODataException {

    HttpRequestExecutor executor = null;

    try {
      executor = new HttpRequestExecutor( request );

      if ( !StringUtils.isEmpty( accessKeyId )) {
        executor.setBody( accessKeyId );
      }

      if ( parameters != null ) {

        // Parameters are flat name, value pairs, so the list needs an even size; pairs with an
        // empty value are left out.
        for ( int i = 0; i < parameters.size(); i += 2 ) {
          String name = parameters.get( i ),
            value = parameters.get( i + 1 );

          if ( !StringUtils.isEmpty( value )) {
            executor.addParameter( name, value );
          }
        }
      }
      // POST is used when no method is given.
      String response = new FrameDispatcher().sendRequest( executor, StringUtils.defaultIfEmpty( method, "POST" ));

      if ( parseCredentials ) {
        parseCredentials( response );
      }
      return response;
    } finally {

      // The executor is released even when sending or parsing fails.
      if ( executor != null ) {
        executor.releaseResources();
      }
    }
  }

  private void parseCredentials( String request ) throws ODataException {

    // With no service name the response is read as JSON; otherwise as XML under the service's
    // Response/Result/Credentials path.
    if ( StringUtils.isEmpty( serviceName )) {
      JsonReaderWrapper reader = new JsonReaderWrapper();
      reader.setStrict( true );
      reader.setRoot( request );
      reader.finish();
      String resource = "/json/";

      // A Code and Message pair in the JSON is an error response and is thrown with the code as
      // detail.
      if ( reader.hasProperty( resource + "Code" )
             && reader.hasProperty( resource + "Message" )) {
        String code = extractValue( reader, resource + "Code", null ),
          description = extractValue( reader, resource + "Message", null );

        DataSourceException.Builder build = new DataSourceException.Builder().
            setMessage( description )
            .addDetail( "exception.code", code );
        throw ErrorFactory2.wrap( build.build());
      }
      accessKeyId = extractValue( reader, resource + "AccessKeyId", "Unable to retrieve the AccessKeyID." );
      secretAccessKey = extractValue( reader, resource + "SecretAccessKey", "Unable to retrieve the SecretAccessKey." );
      expiration = extractValue( reader, resource + "Expiration", "Unable to retrieve the Expiration time." );
      // The token may come as SessionToken or Token; it is an error when both are empty.
      sessionToken = StringUtils.defaultIfEmpty( extractValue( reader, resource + "SessionToken", null ),
                                                 extractValue( reader, resource + "Token", null ));

      if ( StringUtils.isEmpty( sessionToken )) {
        throw DynamoMessages.createException( "Unable to retrieve the SessionToken." );
      }
    } else {
      DbWrapper wrapper = new DbWrapper();
      wrapper.setOptionB( true );
      wrapper.setDirectory( request );

      String resource = "/" + serviceName + "Response/"
                            + serviceName + "Result/"
                            + "Credentials/";
      accessKeyId = extractValue( wrapper, resource + "AccessKeyId", "Unable to retrieve the AccessKeyID." );
      secretAccessKey = extractValue( wrapper, resource + "SecretAccessKey", "Unable to retrieve the SecretAccessKey." );
      sessionToken = extractValue( wrapper, resource + "SessionToken", "Unable to retrieve the SessionToken." );
      expiration = extractValue( wrapper, resource + "Expiration", "Unable to retrieve the Expiration time." );
    }
  }

  /**
   * Returns the trimmed value at the path; when it is absent, throws the given error, or returns
   * empty when none is given.
   */
  protected static String extractValue( Object searcher, String resourcePath, String error ) throws ODataException {

    if ( searcher instanceof DbWrapper ) {
      DbWrapper wrapper = (DbWrapper) searcher;

      if ( wrapper.isReserved( resourcePath ) ) {
        wrapper.setPattern( resourcePath );
        return StringUtils.trimValue( wrapper.getDescription(), true );
      }
    } else if ( searcher instanceof JsonReaderWrapper ) {
      JsonReaderWrapper reader = (JsonReaderWrapper) searcher;

      if ( reader.hasProperty( resourcePath ) ) {
        reader.setText( resourcePath );
        return StringUtils.trimValue( reader.getTextValue(), true );
      }
    }

    if ( !StringUtils.isEmpty( error )) {
      throw ErrorFactory2.wrap( new DataSourceException.Builder()
                                    .setMessage( error )
                                    .build());
    }
    return "";
  }

  public static String getRegion( Parameters settings ) throws ODataException {
    String region = settings.getProperty( "Region" );

    // When Region is not a known region name, it is resolved as an endpoint instead.
    if( StringUtils.isEmpty( AwsV4Signer.getRegionName( region )) ) {
      region =  AwsV4Signer.getEndpoint(region);
    }

    return region;
  }

  public static String getStsEndpoint( Parameters settings, String region ) throws ODataException {
    // STSEndpointOverride, when set, replaces the regional endpoint.
    return StringUtils.defaultIfEmpty( settings.getProperty( "STSEndpointOverride" ),
          "https://sts." + AwsV4Signer.getRegionDisplayName( region ) + "/" );
  }

  public static String getSessionName( Parameters settings ) throws ODataException {
    // Without a configured session name, a generated one is used for each call.
    return StringUtils.defaultIfEmpty(  settings.getProperty( "_role_session_name" ),
                                        "Acme_" + StringUtils.generateId());
  }

  public void setServiceName( String serviceName ) {
    this.serviceName = serviceName ;
  }

  public String getAccessKeyId() {
    return accessKeyId;
  }

  public String getSecretAccessKey() {
    return secretAccessKey;
  }

  public String getSessionToken() {
    return sessionToken;
  }

  public String getExpiration() {
    return expiration;
  }
}
