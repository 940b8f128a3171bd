package LorbeVel;

import java.util.Hashtable;

/**
 * Obtains a Google access token for the configured AuthScheme, optionally swaps it for an
 * impersonated service account token, and writes the result back into the credentials context.
 */
public class GoogleOAuthAuthenticator extends BaseAuthenticator implements AuthUrlAware {
  private boolean returnServiceAccount = false;
  private String serviceAccount;

  @Override
  public String getAuthUrl() {
    return null;
  }

  @Override
  public void configure(ConfigSession credsContext) throws ODataException {
    context = credsContext;

    Connection2 conn = (Connection2)context.getObject("connection");
    String authScheme = credsContext.getProperty("AuthScheme");
    // Read before dispatch because the fetch and impersonation helpers both consult this flag to
    // fill serviceAccount.
    returnServiceAccount = StringUtils.toBoolean(credsContext.getProperty("ReturnServiceAccount"), false);

    OAuthBuilder oauth;
    // AWS and Azure workload identity go through the STS token exchange; every other scheme,
    // including GCPInstanceAccount and OAuthPKCE, is handled by fetchOAuthToken.
    try {
      if (StringUtils.equalsIgnoreCase(authScheme, GOOGLE_AWS_WORKLOAD)) {
        oauth = fetchAwsWorkloadToken(credsContext, conn);
      }
      else if (StringUtils.equalsIgnoreCase(authScheme, GOOGLE_AZURE_WORKLOAD)) {
        oauth = fetchAzureWorkloadToken(credsContext, conn);
      }
      else {
        oauth = fetchOAuthToken(credsContext, conn, authScheme);
      }
    } catch (ODataException e) {
      throw e;
    } catch (ConnectorException e) {
      throw ExceptionWrapper.wrap(e);
    }

    // Impersonation runs after the base token is obtained because that token is sent as the Bearer
    // credential to the credentials endpoint.
    String principal = conn.getProperty("RequestingServiceAccount");
    if (!StringUtils.isEmpty(principal))
      impersonateServiceAccount(conn, oauth, principal);

    String accessToken = oauth.getAccessToken();
    String refreshToken = oauth.getRefreshToken();
    int expiredIn = oauth.getExpiresIn();

    // Empty values are not written, so a blank token never overwrites a stored one; expires_in is
    // written only when positive, which skips the -1 used for a missing or unparsable expiry.
    if (returnServiceAccount && !StringUtils.isEmpty(serviceAccount))
      credsContext.setProperty("service_account", serviceAccount);
    if (!StringUtils.isEmpty(accessToken))
      credsContext.setProperty("authtoken", accessToken);
    if (!StringUtils.isEmpty(refreshToken))
      credsContext.setProperty("refresh_token", refreshToken);
    if (expiredIn > 0)
      credsContext.setProperty("expires_in", "" + expiredIn);
    credsContext.save();
  }

  /**
   * Handles JWT (service account), GCP instance metadata and interactive/code OAuth flows. Client
   * id and secret are required only for the interactive flows.
   */
  private OAuthBuilder fetchOAuthToken(ConfigSession credsContext, Connection2 conn, String authScheme) throws ODataException {
    boolean gcpInstanceAccount = StringUtils.equalsIgnoreCase(authScheme, GOOGLE_GCP_INSTNAME);
    boolean requestJwt = StringUtils.toBoolean(credsContext.getProperty("oauth_use_jwt"), false);
    boolean pkce = StringUtils.equalsIgnoreCase(authScheme, "OAuthPKCE");
    // PKCE is dropped on a REFRESH grant, so refreshing does not demand a verifier.
    if (pkce && !StringUtils.equalsIgnoreCase(credsContext.getProperty("grant_type"), "REFRESH"))
      pkce = true;
    else
      pkce = false;

    boolean missingAppOAuthValues = StringUtils.isEmpty(credsContext.getProperty("client_id")) ||
                                    StringUtils.isEmpty(credsContext.getProperty("client_secret"));
    if (missingAppOAuthValues && !requestJwt && !gcpInstanceAccount)
      throw ErrorFactory2.create(
          ErrorMessages.errorBuilder("Both the OAuth Client Id and Client Secret must be specified.").category(ErrorCategory.OAUTH)
                            .code(196610).build());

    if (StringUtils.isTraceEnabled())
      StringUtils.logRequest(credsContext, (String[]) null);

    OAuthBuilder oauth = OAuthBuilder.create(context);
    oauth.setVersion("2.0");
    oauth.setSuccessMessage("Google Authorization Successful!");
    oauth.setFailureMessage("Google Authorization Failed!");

    // Request hiding defaults to on when the property is absent.
    if(StringUtils.toBoolean(credsContext.getProperty("hiderequestfromlogfile"), true))
       oauth.setHideRequestFromLog(Boolean.TRUE);

    if (requestJwt) {
      oauth.setJwtValidityTime(StringUtils.toInt(credsContext.getProperty("jwt_validity_time"), 3600));
      oauth.setJwtCertStorePassword(credsContext.getProperty("jwt_cert_store_password"));
      oauth.setJwtCertSubject(credsContext.getProperty("jwt_cert_subject"));

      oauth.setJwtSubject(credsContext.getProperty("jwt_subject"));
      if (StringUtils.isEmpty(conn.getProperty("PrivateEndpointNameAccessTokenUrl"))) {
        oauth.setTokenUrl("https://oauth2.googleapis.com/token");
      } else {
        oauth.setTokenUrl(conn.getProperty("PrivateEndpointNameAccessTokenUrl"));
      }

      if (StringUtils.isEmpty(conn.getProperty("OAuthJWTAudience"))) {
        oauth.setJwtAudience("https://oauth2.googleapis.com/token");
      } else {
        oauth.setJwtAudience(conn.getProperty("OAuthJWTAudience"));
      }

      oauth.setJwtAlgorithm("RSA-SHA256");

      oauth.setJwtTick((long) conn.getIntProperty("OfflineTestJWTTick", 0));

      String scope = credsContext.getProperty("scope");
      if (StringUtils.isEmpty(scope))
        scope = conn.getProperty("scope");

      // Impersonation needs the cloud-platform scope on the base token, so this overrides any
      // configured scope.
      if(!StringUtils.isEmpty(conn.getProperty("RequestingServiceAccount")))
        scope = "https://www.googleapis.com/auth/cloud-platform";

      if (!StringUtils.isEmpty(scope))
        oauth.setScope(scope);

      if (StringUtils.toBoolean(credsContext.getProperty("use_google_json_key"), false)) {
        boolean isPemKeyBlob = StringUtils.equalsIgnoreCase(credsContext.getProperty("jwt_cert_store_type"), "PEMKEY_BLOB");
        ServiceAccountKeyLoader loader = new ServiceAccountKeyLoader(oauth, credsContext.getProperty("jwt_cert_store"), isPemKeyBlob);
        loader.loadServiceAccountKey();
      }
      else {
        oauth.setJwtCertStoreType(credsContext.getProperty("jwt_cert_store_type"));
        oauth.setJwtCertStore(credsContext.getProperty("jwt_cert_store"));
      }

      // The JWT issuer, which is the service account when a Google JSON key was loaded, is
      // captured only after the key is set.
      if (returnServiceAccount)
        serviceAccount = oauth.getJwtIssuer();

      OAuthFlows.requestAccessToken(oauth, credsContext, true);
    } else if (gcpInstanceAccount) {

      // The metadata server issues the token directly, so this branch returns early and skips the
      // empty-token check below.
      JsonReaderWrapper reader = sendTokenRequest(credsContext, GCP_TOKEN_URL, true, "GET");

      reader.setText("/json/access_token");
      String accessToken = StringUtils.normalizeValue(reader.getTextValue(), true);

      reader.setText("/json/expires_in");
      String expiresIn = StringUtils.normalizeValue(reader.getTextValue(), true);

      oauth.setAccessToken(accessToken);
      // A missing expires_in becomes -1, which authenticate then declines to store.
      oauth.setExpiresIn(StringUtils.toInt(expiresIn, -1));

      if (returnServiceAccount) {
        HttpRequestExecutor httpRequest = buildHttpRequest(credsContext, GCP_EMAIL_ACCT_URL, true);
        try {
          serviceAccount = new FrameDispatcher().get(httpRequest);
        } finally {
          try {
            httpRequest.releaseResources();
          } catch (Exception ignore) {
          }
        }
      }
      return oauth;
    } else {

      if (StringUtils.isEmpty(conn.getProperty("PrivateEndpointNameAccessTokenUrl"))) {
        oauth.setTokenUrl("https://oauth2.googleapis.com/token");
      } else {
        oauth.setTokenUrl(conn.getProperty("PrivateEndpointNameAccessTokenUrl"));
      }
      String authMode = StringUtils.defaultIfEmpty(credsContext.getProperty("authmode"),
                                      "Web").toUpperCase();

      if (pkce) {
        oauth.setUsePkce(true);
        oauth.setPkceMethod("SHA256");

        String pkceVer = credsContext.getProperty("PKCEVerifier");
        if(!StringUtils.isEmpty(pkceVer))
          oauth.setPkceVerifier(pkceVer);
      }

      if (authMode.equals("APP")) {
        OAuthLoginHandler.buildAuthParams(oauth, credsContext);

        String cbUrl = credsContext.getProperty("callback_url");
        // Used when no callback_url is configured for the APP login flow.
        if (StringUtils.isEmpty(cbUrl))
          cbUrl = "http://127.0.0.1/";

        oauth.setRedirectUri(cbUrl);
        OAuthFlows.runGrantFlow(oauth, credsContext, true, 1);
      } else {
        oauth.setCode(credsContext.getProperty("code"));

        oauth.setRefreshToken(credsContext.getProperty("refresh_token"));
        oauth.setRedirectUri(credsContext.getProperty("redirect_uri"));

        // For PKCE the verifier must already be set, from PKCEVerifier, before the code is
        // exchanged.
        if (pkce) {
          if (StringUtils.isEmpty(oauth.getPkceVerifier())) {
            throw ErrorFactory2.create(
                ErrorMessages.errorBuilder("A PKCEVerifier is required when calling the GetOAuthAccessToken procedure with the OAuthPKCE AuthScheme.").category(ErrorCategory.OAUTH)
                                      .build());
          }
        }

        OAuthFlows.runGrantFlow(oauth, credsContext, true, 0);
      }
    }

    // Only the JWT flow reports an empty token here; the other flows return whatever runGrantFlow
    // produced.
    if (StringUtils.isEmpty(oauth.getAccessToken()) && requestJwt) {
      throw ErrorFactory2.create(
          ErrorMessages.errorBuilder("No access token received. Check that your scopes correct and space-separated. Current scopes: '{0}'", new Object[] {oauth.getScope()}).category(ErrorCategory.OAUTH)
                            .code(196612).build());
    }

    return oauth;
  }

  /**
   * Builds a signed AWS STS GetCallerIdentity request, serialised as JSON, and exchanges it at
   * Google STS for an access token.
   */
  private OAuthBuilder fetchAwsWorkloadToken(ConfigSession credsContext, Connection2 conn) throws ConnectorException {
    String projectNumber = MetadataService.requireProperty(conn, "WorkloadProjectId");
    String poolId = MetadataService.requireProperty(conn, "WorkloadPoolId");
    String provId = MetadataService.requireProperty(conn, "WorkloadProviderId");

    // The audience is the workload provider resource name with each id URL-encoded, e.g.
    // projects/123/.../workloadIdentityPools/p/providers/a.
    MetadataService.requireProperty(conn, GOOGLE_AWS_WORKLOAD_CONFIG);
    String audience = StringUtils.formatMessage(AUDIENCE_STR, new String[] {
                                    StringUtils.urlEncode(projectNumber),
                                    StringUtils.urlEncode(poolId), StringUtils.urlEncode(provId)});

    ConnectionProperties rootParams = (ConnectionProperties) credsContext.getRootConfig();
    ConnectionAuthConfig authConfig;
    try {
      authConfig = new ConnectionAuthConfig(conn, GOOGLE_AWS_WORKLOAD_CONFIG);
    } catch (Exception ex) {
      throw ErrorFactory2.wrap(ex,
                            (new DataSourceException.Builder()).message("Could not parse " + GOOGLE_AWS_WORKLOAD_CONFIG + ": "
          + StringUtils.errorText(ex)).build());
    }

    // When the config needs them, the original credentials are resolved and session credentials
    // refreshed first; the flag is then reset to false so the signing keys come from the resolved
    // session.
    if (CredentialsResolver.shouldUseInstanceCredentials(authConfig)) {
      rootParams.set("UseOriginalCredentials", "true");
      CredentialsResolver.resolveAuthConfig(rootParams, authConfig);
      CredentialsResolver.refreshSessionCredentials(credsContext, conn, rootParams, false);
    }

    rootParams.set("UseOriginalCredentials", "false");
    CredentialsResolver.resolveAuthConfig(rootParams, authConfig);

    String parameter = conn.getProperty("OfflineTestAWSSignatureTimestamp");
    DateTimeValue timestamp;
    // A fixed timestamp from OfflineTestAWSSignatureTimestamp makes the signature reproducible;
    // otherwise the current time is used.
    if (!StringUtils.isEmpty(parameter))
      timestamp = DateTimeValue.parse(parameter).toUtc();
    else
      timestamp = DateTimeValue.now();

    Hashtable<String,String> headers = new Hashtable<String, String>();

    String region = StringUtils.defaultIfEmpty(AwsCredentialProvider.getRegion(rootParams), "us-east-1");

    String baseStsEndpoint = AwsCredentialProvider.getStsEndpoint(rootParams, region);
    String domain;
    try {
      domain = (new UrlParser(baseStsEndpoint)).getHost();
    } catch(Exception ex) {
      throw ErrorFactory2.wrap(ex, (new DataSourceException.Builder()).message("Could not determine host of STS URL ["
          + baseStsEndpoint + "]: " + StringUtils.errorText(ex)).build());
    }

    // These headers are signed, so host, date and target resource must be set before
    // buildAuthorization is called.
    headers.put("host", domain);

    String timestampStr = timestamp.format(ISO_8061_FORMAT);
    headers.put("x-amz-date", timestampStr);
    headers.put("x-goog-cloud-target-resource", audience);

    String securityToken = rootParams.get("SecurityToken");
    if (!StringUtils.isEmpty(securityToken))
      headers.put("x-amz-security-token", securityToken);

    String url = baseStsEndpoint + "?Action=" + STS_ACTION + "&Version=" + STS_VERSION;
    String authorization = AwsV4Signer.buildAuthorization(STS_SERVICE,
                                                          rootParams.get("AccessKey"),
                                                          rootParams.get("SecretKey"),
                                                          timestamp,
                                                          region,
                                                          "POST",
                                                          url,
                                                          "",
                                                          headers);

    headers.put("Authorization", authorization);

    // The token is URL-encoded only after signing, so the signature covers the raw value.
    if (headers.containsKey("x-amz-security-token")) {
      headers.put("x-amz-security-token", StringUtils.urlEncode(securityToken));
    }

    JsonBuilder token = new JsonBuilder();
    token.setFormatted(false);

    token.put("/json/url", url, LocationType.JSON_STRING);
    token.put("/json/method", "POST", LocationType.JSON_STRING);

    // Headers become a key/value array in the JSON subject token sent to STS.
    String[] headerKeys = StringUtils.keyArray(headers);
    for (int i = 0; i < headerKeys.length; i++) {
      token.put("/json/headers[" + i + "]/key", headerKeys[i], LocationType.JSON_STRING);
      token.put("/json/headers[" + i + "]/value", headers.get(headerKeys[i]), LocationType.JSON_STRING);
    }

    return exchangeStsToken(credsContext, conn, audience, token.toString(), SUBJECT_TYPE_AWS);
  }

  /**
   * Requests an Azure token whose scope is the workload audience plus "/.default", then exchanges
   * that JWT at Google STS.
   */
  private OAuthBuilder fetchAzureWorkloadToken(ConfigSession credsContext, Connection2 conn) throws ConnectorException {
    String projectNumber = MetadataService.requireProperty(conn, "WorkloadProjectId");
    String poolId = MetadataService.requireProperty(conn, "WorkloadPoolId");
    String provId = MetadataService.requireProperty(conn, "WorkloadProviderId");

    MetadataService.requireProperty(conn, GOOGLE_AZURE_WORKLOAD_CONFIG);
    String audience = StringUtils.formatMessage(AUDIENCE_STR, new String[] {
                                    StringUtils.urlEncode(projectNumber),
                                    StringUtils.urlEncode(poolId), StringUtils.urlEncode(provId)});
    ConnectionAuthConfig authConfig;
    try {
      authConfig = new ConnectionAuthConfig(conn, GOOGLE_AZURE_WORKLOAD_CONFIG);
    } catch (Exception ex) {
      throw ErrorFactory2.wrap(ex,
                            (new DataSourceException.Builder()).message("Could not parse " + GOOGLE_AZURE_WORKLOAD_CONFIG + ": "
          + StringUtils.errorText(ex)).build());
    }
    authConfig.set("Scope", audience + "/.default");
    String jwt = (new OAuthAuthenticator()).authorizeFromSettings(authConfig, credsContext);

    // This changes authConfig only after the Azure token is fetched; the STS request takes its
    // scope from the connection.
    authConfig.set("Scope", "https://www.googleapis.com/auth/cloud-platform");
    return exchangeStsToken(credsContext, conn, audience, jwt, SUBJECT_TYPE_JWT);
  }

  /**
   * Performs the STS token exchange with all parameters in the query string. A private endpoint
   * replaces the default base, with /v1/token appended.
   */
  private OAuthBuilder exchangeStsToken(ConfigSession credsContext, Connection2 conn,
                                        String resource, String token, String tokenType) throws ODataException {
    OAuthBuilder oauth = new OAuthBuilder();

    String baseUrl = STS_EXCHANGE_URL;
    if (!StringUtils.isEmpty(conn.getProperty("PrivateEndpointNameSts"))) {
      baseUrl = conn.getProperty("PrivateEndpointNameSts");
      baseUrl = baseUrl + GGL_EXCHANGE_STS_TOKEN_URL_SUFFIX;
    }

    StringBuilder buffer = new StringBuilder(baseUrl);
    String scope;
    // Impersonation forces cloud-platform scope, as in the JWT flow; otherwise the connection
    // scope wins over the context scope.
    if(!StringUtils.isEmpty(conn.getProperty("RequestingServiceAccount"))) {
      scope = "https://www.googleapis.com/auth/cloud-platform";
    } else {
      scope = conn.getProperty("scope");
      if (StringUtils.isEmpty(scope))
        scope = credsContext.getProperty("scope");
    }

    buffer.append("?audience=").append(StringUtils.urlEncode(resource))
          .append("&grant_type=").append(STS_GRANT_TYPE)
          .append("&requested_token_type=").append(REQUESTED_TOKEN_TYPE)
          .append("&subject_token_type=").append(StringUtils.urlEncode(tokenType))
          .append("&scope=").append(StringUtils.urlEncode(scope))
          .append("&subject_token=").append(StringUtils.urlEncode(token));

    JsonReaderWrapper reader = sendTokenRequest(credsContext, buffer.toString(), false, "POST");

    reader.setText("/json/access_token");
    String accessToken = StringUtils.normalizeValue(reader.getTextValue(), true);

    reader.setText("/json/expires_in");
    String expiresIn = StringUtils.normalizeValue(reader.getTextValue(), true);

    oauth.setAccessToken(accessToken);
    oauth.setExpiresIn(StringUtils.toInt(expiresIn, -1));
    return oauth;
  }

  /**
   * Calls generateAccessToken for principal, with optional delegate chain, and replaces the token
   * in oauth. The refresh token is cleared because the impersonated token cannot be refreshed.
   */
  private void impersonateServiceAccount(Connection2 conn, OAuthBuilder oauth, String principal) throws ODataException {
    if (returnServiceAccount)
      serviceAccount = principal;

    // Scopes are space-separated, e.g. "a b" yields two scope entries.
    String[] scope = StringUtils.split(context.getProperty("scope"), " ");

    JsonBuilder body = new JsonBuilder();
    if (!StringUtils.isEmpty(conn.getProperty("DelegatedServiceAccounts"))) {
      String[] delegates = StringUtils.split(conn.getProperty("DelegatedServiceAccounts"), " ");
      for (int idx = 0; idx < delegates.length; idx++)
        body.put("/root/delegates[" + idx + "]", GCP_PRINCIPAL_RESOURCE_PREFIX + delegates[idx], LocationType.JSON_STRING);
    }

    for (int idx = 0; idx < scope.length; idx++)
      body.put("/root/scope[" + idx + "]", scope[idx], LocationType.JSON_STRING);

    HttpRequest request = new HttpRequest(context.getConfig(), (Logger2) context.getObject("logger"));
    request.setUrl(GCP_ACCTTOKEN_URL + StringUtils.urlEncode(principal) + ":generateAccessToken");
    request.setContentType("application/json");
    request.setAccept("application/json");
    request.setMaskedFields("accessToken");
    request.setAuthorization("Bearer " + oauth.getAccessToken());

    HttpRequestExecutor httpRequest = new HttpRequestExecutor(request, true);
    httpRequest.setBody(body.toString());

    JsonReaderWrapper reader = executeRequest(httpRequest, "POST");
    reader.setText("/json/accessToken");
    String accessToken = StringUtils.normalizeValue(reader.getTextValue(), true);

    reader.setText("/json/expireTime");
    String expiresIn = StringUtils.normalizeValue(reader.getTextValue(), true);

    DateTimeValue expDate = DateTimeValue.parse(expiresIn);
    // expireTime is an absolute time, so expires_in is computed as its difference from now.
    long delta = expDate.toUtc().diff(DateTimeValue.now(), 3);

    oauth.setAccessToken(accessToken);
    oauth.setRefreshToken("");
    oauth.setExpiresIn((int)delta);
    context.setProperty("expireTime", expiresIn);
  }

  private JsonReaderWrapper sendTokenRequest(ConfigSession credsContext, String url, boolean metadata, String action) throws ODataException {
    HttpRequestExecutor httpRequest = buildHttpRequest(credsContext, url, metadata);
    return executeRequest(httpRequest, action);
  }

  private HttpRequestExecutor buildHttpRequest(ConfigSession credsContext, String url, boolean metadata) throws ODataException {
    HttpRequest request = new HttpRequest(credsContext.getConfig(), (Logger2) credsContext.getObject("logger"));
    request.setUrl(url);
    request.setContentType("application/json");
    request.setAccept("application/json");
    request.setMaskedFields("access_token,refresh_token");

    // The GCP metadata server requires this header
    if (metadata)
      request.addHeader("Metadata-Flavor", "Google");

    return new HttpRequestExecutor(request, true);
  }

  /**
   * Sends the request and parses the JSON reply; resources are always released, and release errors
   * are ignored so they cannot mask the result.
   */
  private JsonReaderWrapper executeRequest(HttpRequestExecutor httpRequest, String action) throws ODataException {
    try {
      String result = new FrameDispatcher().sendRequest(httpRequest, action);
      JsonReaderWrapper reader = new JsonReaderWrapper();
      reader.setRoot(result);
      reader.finish();

      return reader;
    } finally {
      try {
        httpRequest.releaseResources();
      } catch (Exception ignore) {
      }
    }
  }


  private static final String GOOGLE_AWS_WORKLOAD = "AWSWorkloadIdentity";
  private static final String GOOGLE_AWS_WORKLOAD_CONFIG = "AWSWorkloadIdentityConfig";
  private static final String GOOGLE_AZURE_WORKLOAD = "AzureWorkloadIdentity";
  private static final String GOOGLE_AZURE_WORKLOAD_CONFIG = "AzureWorkloadIdentityConfig";
  private static final String GOOGLE_GCP_INSTNAME = "GCPInstanceAccount";

  private static final String AUDIENCE_STR = "//iam.googleapis.com/projects/{0}/locations/global/workloadIdentityPools/{1}/providers/{2}";
  /**
   * Produces the compact AWS date form, e.g. 20240101T120000 followed by the zone offset.
   */
  private static final String ISO_8061_FORMAT = "yyyyMMdd'T'HHmmssZ";
  private static final String STS_ACTION = "GetCallerIdentity";
  private static final String STS_VERSION = "2011-06-15";
  private static final String STS_SERVICE = "sts";
  private static final String SUBJECT_TYPE_AWS = "urn:ietf:params:aws:token-type:aws4_request";
  private static final String SUBJECT_TYPE_JWT = "urn:ietf:params:oauth:token-type:jwt";
  private static final String STS_GRANT_TYPE = "urn:ietf:params:oauth:grant-type:token-exchange";
  private static final String REQUESTED_TOKEN_TYPE = "urn:ietf:params:oauth:token-type:access_token";
  private static final String STS_EXCHANGE_URL = "https://sts.googleapis.com/v1/token";
  private static final String GGL_EXCHANGE_STS_TOKEN_URL_SUFFIX = "/v1/token";

  private static final String GCP_ACCTTOKEN_URL = "https://iamcredentials.googleapis.com/v1/projects/-/serviceAccounts/";
  private static final String GCP_PRINCIPAL_RESOURCE_PREFIX = "projects/-/serviceAccounts/";
  private static final String GCP_TOKEN_URL = "http://metadata.google.internal/computeMetadata/v1/instance/service-accounts/default/token";
  private static final String GCP_EMAIL_ACCT_URL = "http://metadata.google.internal/computeMetadata/v1/instance/service-accounts/default/email";

}
