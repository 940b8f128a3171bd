package LorbeVel;

import java.util.Hashtable;

class DropboxRequests {

    /**
     * Creates an HTTP request configured for Dropbox with the necessary properties
     * and headers, including handling for team resources and content download.
     *
     * @param session The current data session holding authentication and connection details.
     * @param isDownload      Whether this request is for content download.
     * @return A configured Request object for Dropbox API requests.
     * @throws ODataException If the OAuth token is missing or the team namespace ID cannot be obtained.
     */
    public static HttpRequest buildRequest(DataSession session, boolean isDownload) throws ODataException {
        session.release();

        // Build standard request
        HttpRequest req = new HttpRequest(session.getProperties(), session.getPool());
        String token = session.getProperty("token");

        // Only a null token fails here; an empty one is not rejected and goes out as "Bearer ".
        if (token == null)
            throw ErrorFactory3.newMissingOAuthTokenError();

        req.setAuthorization("Bearer " + token);

        // Set content URL and content type depending on operation
        if (isDownload) {
            // Downloads go to the content host with a long timeout of 10000000; other calls send
            // JSON.
            req.setTimeout(10000000);
            req.setContentUrl("https://content.dropboxapi.com/2/files/download");
        } else {
            req.setContentType("application/json");
        }
        
    	// Set API error information used to determine error messages and codes
        Hashtable errorPaths = new Hashtable();
        // The error code comes from the top-level tag or from the nested path tag of the JSON
        // error body.
        errorPaths.put("errorcodepath", new String[] {"/json/error/.tag", "/json/error/path/.tag"});
        errorPaths.put("errormessagepath", new String[] {"/json/error_summary"});
        req.setErrorPaths(errorPaths);

        // Handle team resources via header if enabled
        boolean useTeamResources = StringUtils.toBooleanValue(session.getProperty("IncludeTeamResources"), false);
        if (useTeamResources) {
            String nsId = resolveTeamNamespaceId(session);
            // The namespace ID goes into the JSON path-root header as a string value.
            req.addHeader("Dropbox-API-Path-Root", "{\".tag\": \"namespace_id\", \"namespace_id\": \"" + nsId + "\"}");
        }

        return req;
    }

    /**
     * Resolves and stores the Dropbox team namespace ID, fetching it from the Dropbox API if it is not cached.
     *
     * @param session Current data session.
     * @return The resolved team namespace ID; the cached value as is when no token is set.
     * @throws ODataException If the namespace ID cannot be obtained.
     */
    public static String resolveTeamNamespaceId(DataSession session) throws ODataException {
        Connection2 conn = session.getConnection();
        String teamNamespaceId = (String)ConnectionProperties.getProperty(conn.getQueryRegistry(), "TeamNamespaceID");
        String token = session.getProperty("token");

        // A cached ID is returned at once; with no token the cached value, which may be null or
        // empty, is returned without a request.
        if (!StringUtils.isEmpty(teamNamespaceId) || StringUtils.isEmpty(token))
            return teamNamespaceId;

        // Build request to obtain team namespace ID using the OAuth token
        HttpRequest req = new HttpRequest(session.getProperties(), session.getPool());
        req.setContentUrl("https://api.dropboxapi.com/2/users/get_current_account");
        req.setAuthorization("Bearer " + token);
        // The account call is a POST with no body, so the content type is left empty.
        req.setContentType("");
        String rsp = new FrameDispatcher().sendRequest(new HttpRequestExecutor(req), "POST");

        // Parse the JSON response to extract the team namespace ID
        JsonPathReader jp = new JsonPathReader();
        jp.setStrict(true);
        jp.setRoot(rsp);
        jp.finish();
        jp.setText("/json/root_info/root_namespace_id");
        String nsId = StringUtils.normalizeToken(jp.getTextValue(), true);

        if (StringUtils.isEmpty(nsId))
            throw ErrorFactory3.newUnavailableError("Unable to obtain team namespace id!");

        // Cached on the connection's query registry, so later requests on that connection skip the
        // account call.
        ConnectionProperties.setProperty(conn.getQueryRegistry(), "TeamNamespaceID", nsId);
        return nsId;
    }
}
