package LorbeVel;

import java.util.ArrayList;
import java.util.List;

public class HttpStorageClient implements RequestHandler2 {

    private HttpRequestExecutor executor;
    private final DataSession requestParams;
    private final HttpResponseHandler2 statusListener;

    public HttpStorageClient(DataSession requestParams, HttpResponseHandler2 statusListener) throws ODataException{
        this.requestParams = requestParams;
        this.statusListener = statusListener;
    }

    @Override
    public NodeStatus prepare(final StorageNode node) throws ODataException{
        // With the GET-only setting on, the HEAD attempt is skipped entirely and any GET failure
        // propagates as is.
        if (useGetForStatusCheck()) {
            run(node);
            return NodeStatus.file();
        }

        try {
            // The "method" property overrides HEAD here, so a configured verb makes this probe
            // identical to run().
            sendRequest(requestParams.getPropertyOrDefault("method", "HEAD").toUpperCase(), node.getAbsolutePath());
            return NodeStatus.file();
        } catch (Exception exception) {
            if (exception instanceof HttpException) {
                final HttpException e = translateNotFound(node, (HttpException) exception);

                // An error carrying a response body means the server answered meaningfully, so
                // falling back to GET would only repeat it.
                if (e.getBody() != null) {
                    throw e;
                }

                if (e.getCode() == 524290) {
                    throw e;
                }
            }

            if (ExceptionWrapper.isEmptyResult(exception) ||
                ExceptionWrapper.isAuthError(exception) ||
                ExceptionWrapper.isConnectionFailure(exception)) {
                throw exception;
            }

            // Logging is optional; a null pool skips the message but the GET fallback still runs.
            final Logger4 pool = requestParams.getPool();
            if (pool != null) {
                pool.log(3, LogCategory.HTTP,
                        "Error checking node status using HEAD request. Fallback to GET. Node: [{0}]. Original exception: [{1}].",
                        node.getAbsolutePath(), StringUtils.describe(exception));
            }

            // Check that using GET works when HEAD fails.
            run(node);
            return NodeStatus.file();
        }

    }

    @Override
    public void run(StorageNode node) throws ODataException{
        try {
            sendRequest(requestParams.getPropertyOrDefault("method", "GET").toUpperCase(), node.getAbsolutePath());
        } catch (HttpException exception) {
            // Only a "404" is rewritten as a resource-not-found error; every other HTTP error is
            // rethrown unchanged.
            throw translateNotFound(node, exception);
        }
    }

    @Override
    public ObjectFilterList query(final StorageNode node) throws ODataException{
        final ObjectFilterList filters = RemotePaths.readFileFilter(requestParams);
        // The listed item is always the single node itself, typed "streamedtable"; it appears in
        // the result only if the configured filter matches it.
        final StorageNode item = new StorageNode(requestParams.getAuthMode(), PathUtils.getRelativePath(node.getAbsolutePath()), "streamedtable", true);
        filters.addIfMatched(item);
        return filters;
    }

    /**
     * close() aborts the listener, while reset() finishes it; executor is null until the first
     * request, hence the checks.
     */
    @Override
    public void close() {
        if (statusListener != null) {
            statusListener.abort();
        }

        if (executor != null) {
            executor.close();
        }
    }

    @Override
    public void reset(){
        if (statusListener != null) {
            statusListener.finish();
        }

        if (executor != null) {
            executor.releaseResources();
        }
    }

    // Turns a "404" status into a not-found error for the node.
    private static HttpException translateNotFound(final StorageNode node, final HttpException exception) {
        if ("404".equals(ErrorFactory2.getErrorCode(exception))) {
            return ErrorFactory3.newResourceNotFoundError(node.getAbsolutePath(), exception);
        }
        return exception;
    }
    
    /**
     * Returns true when any of these request or connection settings is present, which makes
     * buildRequest record a local disk-read event.
     */
    private boolean isTestFileMissing(HttpRequest request) throws ODataException {
    	if (!StringUtils.isNullOrEmpty(requestParams.getProperty("__genhttptestfile")))
			return true;
    	
    	if (!StringUtils.isNullOrEmpty(request.getKerberosKeytabFile()))
			return true;
    	
    	if (!StringUtils.isNullOrEmpty(request.getKerberosTicketCache()))
			return true;
			
		if (!StringUtils.isNullOrEmpty(request.getHttpVersionLabel()) && StringUtils.isKnownVersion(request.getHttpVersionLabel()))
			return true;
		
		if (!StringUtils.isNullOrEmpty(request.getHttpVersion()) && StringUtils.isKnownVersion(request.getHttpVersion()))
			return true;

		if (!StringUtils.isNullOrEmpty(request.getLogFile())) 
			return true;
    	
    	return false;
    }

    /**
     * Each call replaces the executor field, so only the most recent executor is closed or reset
     * later.
     */
    private void sendRequest(final String verb, final String path) throws ODataException {
        final String version = requestParams.getPropertyOrDefault("version", "Disabled");
        final String token = requestParams.getProperty("token");
        final String requestBody = requestParams.getProperty("data");

        String contentType = null;
        // Content type stays null when "omitcontenttype" is true, which also bypasses the
        // form-urlencoded body encoding in buildBody.
        if (!StringUtils.toBooleanValue(requestParams.getProperty("omitcontenttype"), false)) {
            //get the default content type based on the verb(http method)
            contentType = getDefaultRequestContentType(verb, requestParams.getProperty("contenttype"));
        }

        // The query must be built before the body: for POST/PUT/PATCH with no "data", buildBody
        // sends this query string as the body.
        final String parameters = buildUrlQuery(version, requestBody);
        final String requestBodyTempFilePath = buildBody(verb, requestBody, contentType, version, parameters);
        final HttpRequest request = buildRequest(verb, path, contentType, version, token, parameters, requestBodyTempFilePath);

        // Create the HttpRequestExecutor
        executor = new HttpRequestExecutor(request);
        executor.setListener(statusListener);

        if (statusListener != null) {
            statusListener.setRequestState(request.buildHttpRequest(verb));
        }

        // A body takes precedence; multipart form variables are added only when there is no body.
        if (!StringUtils.isNullOrEmpty(requestBodyTempFilePath)) {
            executor.setBody(requestBodyTempFilePath);
        } else if (StringUtils.equalsIgnoreCase(request.getContentEncoding(),
                "multipartformdata") && requestParams.getPropertyCount("formvarname") > 0) {
            final int numVars = requestParams.getPropertyCount("formvarname");
            // Names and values pair by index, so unequal counts are rejected rather than silently
            // truncated.
            if (numVars != requestParams.getPropertyCount("formvarvalue")) {
                throw ErrorFactory3.newError("Mismatch between "
                        + "formvarname and formvarvalue parameters.");
            }
            for (int x = 0; x < numVars; x++) {
                final String varname = requestParams.getPropertyAt("formvarname", x);
                final String varvalue = requestParams.getPropertyAt("formvarvalue", x);
                executor.addParameter(varname, varvalue);
            }
        }

        try {
            executor.sendRequest(verb);
        }
        catch (ODataException exception) {
            // If the error code equals IgnorePaginationStatusCode (case-insensitive), the failure
            // is swallowed and the request counts as successful.
            final String ignoreErrorCode = requestParams.getConnectionProperty("IgnorePaginationStatusCode");
            if (!StringUtils.isNullOrEmpty(ignoreErrorCode)) {
                if (StringUtils.equalsIgnoreCase(ErrorFactory2.getErrorCode(exception), ignoreErrorCode)) {
                	return;
                }
            }
            
            throw exception;
        }

    }

    public HttpRequest buildRequest(final String verb,
                                    final String path,
                                    final String contentType,
                                    final String version,
                                    final String token,
                                    final String parameters,
                                    final String requestBodyTempFilePath) throws ODataException{
        // Create the HttpRequest
        final HttpRequest request = new HttpRequest(requestParams.getProperties(), requestParams.getPool());
        // 10000000 ms is roughly 2.8 hours, so in practice the request is never cut short by this
        // timeout.
        request.setTimeoutMillis(10000000);
        request.setUrl(path);
        request.setAccept(requestParams.getPropertyOrDefault("accept", ""));
        request.addErrorMessagePath(requestParams.getPropertyAt("errormsgxpath", 0));

        String url = path;

        if (parameters.length() > 0) {
            // A '?' at index 0 is not treated as an existing query; e.g. "/a?x=1" plus "y=2" gives
            // "/a?x=1&y=2".
            if (url.indexOf('?') > 0) {
                url = url + "&" + parameters;
            } else {
                url = url + "?" + parameters;
            }
        }

        request.setUrl(url);
        request.setContentType(contentType);

        // Signed OAuth applies only for version "1.0" or "2.0" with a token and authscheme not
        // "None"; it outranks the AccessKey/SecretKey and Bearer branches.
        if (!StringUtils.isNullOrEmpty(version)
                && ((version.equals("1.0") || version.equals("2.0")))
                && !StringUtils.isNullOrEmpty(token) && !StringUtils.equalsIgnoreCase(
               requestParams.getProperty("authscheme"), "None")) {
            // Add signed authorization header to the request
            final OAuthBuilder oAuthSettings = OAuthBuilder.fromSettings(requestParams.getSettings());
            oAuthSettings.setContentType(contentType);
            oAuthSettings.setSignMethod(StringUtils.defaultIfBlank(
                    requestParams.getProperty("sign_method"), "HMAC-SHA1"));

            oAuthSettings.setContentType(contentType);
            oAuthSettings.setTokenType(requestParams.getProperty("custom_token_type"));
            oAuthSettings.setVersion(version);

            // The payload is set from the body whenever there is one, so the signature
            // covers the content that is actually sent.
            if (!StringUtils.isNullOrEmpty(requestBodyTempFilePath)) {
                oAuthSettings.setPayload(requestBodyTempFilePath);
            }

            final String signedRequest = OAuthFlows.getAuthorization(oAuthSettings, verb, url);
            request.setAuthorization(signedRequest);
        } else if (!StringUtils.isNullOrEmpty(requestParams.getProperty("AccessKey"))
                && !StringUtils.isNullOrEmpty(requestParams.getProperty("SecretKey"))) {
            // Calculate the signed authorization header as per the
            // AWS protocol
            if (requestBodyTempFilePath != null) {
                AwsV4Signer.signRequest(request, requestParams.getProperty("AccessKey"),
                        requestParams.getProperty("SecretKey"), url, verb, requestBodyTempFilePath);
            } else {
                AwsV4Signer.signRequest(request, requestParams.getProperty("AccessKey"),
                        requestParams.getProperty("SecretKey"), url, verb, "");
            }
        } else if (StringUtils.equalsIgnoreCase(requestParams.getProperty(
                "authscheme"), "Bearer")) {
            // Bearer with an empty token adds no Authorization header at all.
            if (!StringUtils.isNullOrEmpty(requestParams.getProperty("BearerToken"))) {
                request.setAuthorization("Bearer "
                        + requestParams.getProperty("BearerToken"));
            }
        }

        // mark that we will be reading a local file
        if (requestBodyTempFilePath != null && requestBodyTempFilePath.startsWith("file://")
        		|| isTestFileMissing(request)) {
            requestParams.getConnection().recordEvent("diskio", "ReadFromLocalFile");
        }

        // Support ApiKeys.
        if (StringUtils.equalsIgnoreCase(requestParams.getProperty(
                "authscheme"), "APIKey")
                && StringUtils.equalsIgnoreCase(requestParams.getProperty("apikeytype"), "Header")) {
            final String keyname = requestParams.getProperty("apikeyname");
            final String keyvalue = requestParams.getProperty("apikeyvalue");
            if (!StringUtils.isNullOrEmpty(keyname) && !StringUtils.isNullOrEmpty(keyvalue)) {
                request.addHeader(keyname, keyvalue);
            }
        }

        return request;
    }

    /**
     * Order is custom params, then paramname/paramvalue pairs, then a query API key, joined with
     * '&'.
     */
    public String buildUrlQuery(final String version, final String requestBody) throws ODataException{
        final StringBuilder parameters = new StringBuilder();

        // Start with the custom URL parameters
        if (!StringUtils.isNullOrEmpty(requestParams.getProperty("customurlparams"))) {
            parameters.append(requestParams.getProperty("customurlparams"));
        }

        // Add the paramname/paramvalue pairs
        if (requestParams.getPropertyCount("paramname") > 0) {
            final int numVars = requestParams.getPropertyCount("paramname");
            if (numVars != requestParams.getPropertyCount("paramvalue")) {
                throw ErrorFactory3.newError("Mismatch between "
                        + "paramname and paramvalue parameters.");
            }
            final List<NamedPair> pairs = new ArrayList<>();

            // Version "1.0" changes how buildQueryString encodes the pairs.
            final boolean isV1Request = !StringUtils.isNullOrEmpty(version)
                    && version.equals("1.0");

            for (int x = 0; x < numVars; x++) {
                final String varname = requestParams.getPropertyAt("paramname", x);
                final String varvalue = requestParams.getPropertyAt("paramvalue", x);
                pairs.add(new NamedPair(varname, varvalue));
            }

            final String queryStr = ConfigLoader.buildQueryString(pairs, true, false,
                    isV1Request);
            if (!StringUtils.isNullOrEmpty(queryStr)) {
                if (parameters.length() > 0) {
                    parameters.append("&");
                }

                parameters.append(queryStr);
            }
        }

        if (StringUtils.equalsIgnoreCase(requestParams.getProperty(
                "authscheme"), "APIKey")
                && StringUtils.equalsIgnoreCase(requestParams.getProperty("apikeytype"),
                "QueryParameter")) {
            // The '&' is appended before the key is checked, so an empty key name or value can
            // leave a trailing '&'.
            if (parameters.length() > 0) {
                parameters.append("&");
            }
            final String keyname = StringUtils.urlEncode(requestParams
                    .getProperty("apikeyname"));
            final String keyvalue = StringUtils.urlEncode(requestParams
                    .getProperty("apikeyvalue"));
            if (!StringUtils.isNullOrEmpty(keyname) && !StringUtils.isNullOrEmpty(keyvalue)) {
                parameters.append(keyname).append("=").append(keyvalue);
            }
        }

        return parameters.toString();
    }

    /**
     * Despite the variable name, the returned value is the body text itself, or null when the verb
     * carries no body.
     */
    public String buildBody(final String verb,
                            final String requestBody,
                            final String contentType,
                            final String version,
                            final String parameters) throws ODataException{
        String requestBodyTempFilePath = null;
        final boolean encodePostData = StringUtils.toBooleanWithDefault(requestParams.getProperty("encodepostdata"), true);

        // GET and DELETE keep a "data" body verbatim, with no encoding.
        if ((verb.equals("GET") || verb.equals("DELETE"))
                && !StringUtils.isNullOrEmpty(requestBody)) {
            requestBodyTempFilePath = requestBody;
        } else if ((verb.equals("POST") || verb.equals("PUT") || verb
                .equals("PATCH"))) {
            final StringBuilder body = new StringBuilder();

            if (!StringUtils.isNullOrEmpty(requestBody)) {
                if (encodePostData && contentType != null
                        && contentType
                        .equals("application/x-www-form-urlencoded")) {
                    // Version "1.0" uses form-value encoding; all other versions use plain URL
                    // encoding.
                    if (!StringUtils.isNullOrEmpty(version)
                            && version.equals("1.0")) {
                        body.append(StringUtils.encodeFormValue(requestBody));
                    } else {
                        body.append(StringUtils.urlEncode(requestBody));
                    }
                } else {
                    body.append(requestBody);
                }
                requestBodyTempFilePath = body.toString();
            } else {
                requestBodyTempFilePath = parameters;
            }
        }

        return requestBodyTempFilePath;
    }

    /**
     * Only POST, PUT and PATCH fall back to form-urlencoded; other verbs return the given value,
     * which may be null.
     */
    public String getDefaultRequestContentType(final String verb, final String defaultValue) {
        String contentType;

        if (verb.equals("POST") || verb.equals("PUT") || verb.equals("PATCH")) {
            if (!StringUtils.isNullOrEmpty(defaultValue)) {
                contentType = defaultValue;
            } else {
                contentType = "application/x-www-form-urlencoded";
            }
        } else {
            contentType = defaultValue;
        }
        return contentType;
    }

	private boolean useGetForStatusCheck() throws ODataException {
		return requestParams.getBooleanProperty("HttpStorageUseGetRequestForNodeStatusCheck", false);
	}
}
