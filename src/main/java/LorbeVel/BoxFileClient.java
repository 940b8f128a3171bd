package LorbeVel;

import java.util.Vector;

/**
 * Client for the Box REST API, configured through named properties handled in getProperty.
 * Progress events are forwarded to the listener given at construction when it is a
 * BatchVisitor.
 */
public class BoxFileClient extends RestClientBase implements BatchVisitor {

    /**
     * Account details reported through AccountMaxFileSize; cleared on every reset.
     */
    private AccountInfo accountInfo = new AccountInfo();
    private Vector pendingItems = new Vector();
    private Vector sessionItems = new Vector();
    private Vector resourceList = new Vector();
    /**
     * Holds an access token set explicitly by the caller. While it is non-empty, writeBody leaves
     * the token alone and does not refresh it through the OAuth session.
     */
    private TextBuffer3 requestBuffer = new TextBuffer3();

    private int createLinkAccess;
    private boolean createLinkAllowDownloads;
    private TextBuffer3 createLinkExpiration = new TextBuffer3();
    private TextBuffer3 createLinkPassword = new TextBuffer3();
    private TextBuffer3 defaultAccountFields = new TextBuffer3();
    private TextBuffer3 defaultResourceFields = new TextBuffer3();
    private int uploadCount;
    private boolean hashSimpleUploads;
    private int maxResults;
    private int maxSearchResults;
    private TextBuffer3 metadataUpdateOrder = new TextBuffer3();

    private TextBuffer4 sha1Buffer = new TextBuffer4();
    private TextBuffer3 parentBuffer = new TextBuffer3();
    private TextBuffer3 partBuffer = new TextBuffer3();
    private TextBuffer3 retryAfter = new TextBuffer3();
    private TextBuffer3 nameBuffer = new TextBuffer3();
    private int thumbnailFormat;
    private int thumbnailSize;

    private TextBuffer3 clientCreatedTime = new TextBuffer3();
    private TextBuffer3 clientModifiedTime = new TextBuffer3();
    private TextBuffer3 uploadExpDate = new TextBuffer3();
    private TextBuffer3 versionId = new TextBuffer3();
    private TextBuffer3 extraBuffer = new TextBuffer3();

    /**
     * Stays null when the constructor's listener is not a BatchVisitor, so onProgress then
     * drops events.
     */
    private BatchVisitor parentListener = null;
    private BatchRequestBuilder batchBuilder;
    private Authenticator2 boxSession;

    /* State Flags */
    private boolean pendingPrefix;
    /**
     * Set while a Content-Range upload is running. While it is true, appendQueryParameters skips
     * the session parameters.
     */
    private boolean rangeInProgress;
    private int lastIndex;
    /**
     * When true, resetTransferFlags keeps the prefix and range flags and the parent's transfer
     * state across requests.
     */
    private boolean keepState;
    private TextBuffer3 uploadTempFile = new TextBuffer3();
    private boolean allowEmptyUpload;

    /**
     * The OAuth endpoints are set here and again in resetState whenever reinitializeOAuth is on.
     * Both places must stay in step.
     */
    public BoxFileClient(Object listener, Object options) {
        super(listener, options);

        /* Obtain listeners */
        if (listener instanceof BatchVisitor) {
            parentListener = (BatchVisitor) listener;
        }

        /* Create the Batch Request Builder */
        batchBuilder = new BatchRequestBuilder(listener, options);

        /* Create the Authenticator (for OAuth2) */
        boxSession = new Authenticator2(null, options, this);
        boxSession.setEndpoints("https://app.box.com/api/oauth2/authorize",
                "https://api.box.com/oauth2/token", "");
        boxSession.getSettings().setType(3);

        /* Reset */
        resetState();
    }

    /**
     * Restores every option to its default and clears all buffers and lists. It is called from the
     * constructor and from reset().
     */
    private void resetState() {
        createLinkAccess = 0;
        createLinkAllowDownloads = true;
        uploadCount = 0;
        // -1 is reported unchanged through UploadFragmentSize or FragmentSize.
        fragmentSize = -1;
        hashSimpleUploads = false;

        /* State variables */
        pendingPrefix = false;
        rangeInProgress = false;
        // -1 marks that no index is selected.
        lastIndex = -1;

        /* Other variables */
        maxResults = -1;
        maxSearchResults = -1;
        keepState = false;
        allowEmptyUpload = false;
        thumbnailFormat = 0;
        thumbnailSize = 0;
        setContentType("application/json");
        setHttpVersion(1);

        /* Account Information */
        accountInfo.clear();

        /* Defaults (Configuration Options) */
        createLinkExpiration.clear();
        createLinkPassword.clear();
        // Comma-separated field names, replaceable through the DefaultAccountFields property.
        defaultAccountFields.set("address," + "created_at," + "enterprise,"
                + "id," + "login," + "max_upload_size," + "modified_at,"
                + "my_tags," + "name," + "phone," + "role," + "space_amount,"
                + "space_used," + "status," + "type");
        defaultResourceFields.set("content_created_at," + "content_modified_at,"
                + "created_at," + "created_by," + "description," + "etag,"
                + "expires_at," + "file_version," + "id," + "item_status,"
                + "modified_at," + "modified_by," + "name," + "owned_by,"
                + "parent," + "purged_at," + "sha1," + "shared_link,"
                + "size," + "sync_state," + "tags," + "trashed_at," + "type");

        /* Clear List(s) */
        pendingItems.clear();
        metadataUpdateOrder.clear();
        batchBuilder.clear();
        sessionItems.clear();
        resourceList.clear();

        /* Buffers */
        sha1Buffer.clear();
        parentBuffer.clear();
        partBuffer.clear();
        retryAfter.clear();
        nameBuffer.clear();
        uploadTempFile.clear();
        clientCreatedTime.clear();
        clientModifiedTime.clear();
        uploadExpDate.clear();
        versionId.clear();
        extraBuffer.clear();
        requestBuffer.clear();

        /* Reconfigure the authenticator, if enabled */
        if (reinitializeOAuth) {
            boxSession.setEndpoints("https://app.box.com/api/oauth2/authorize",
                    "https://api.box.com/oauth2/token", "");
            boxSession.getSettings().setType(3);
        }
    }

    @Override
    public void setAccessToken(String accessToken) {
        // Stored locally so getAccessToken returns what the caller set, not a token obtained by
        // the OAuth session.
        requestBuffer.set(accessToken);
        super.setAccessToken(accessToken);
    }

    @Override
    public String getAccessToken() {
        return requestBuffer.getText();
    }

    public int getCreateLinkAccess() {
        return createLinkAccess;
    }

    public void setCreateLinkAccess(int access) {
        // Only 0, 1 and 2 are accepted; anything else throws error 202 and the stored value is
        // kept.
        if (access < 0 || access > 2) {
            throw new SshException(202,
                    "CreateLinkAccess must be set to 0, 1, or 2.");
        }
        createLinkAccess = access;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        // Accepts -1 or 1-1000, so 0 and negatives other than -1 are rejected.
        if ((maxResults != -1 && maxResults < 1) || maxResults > 1000) {
            throw new SshException(202,
                    "Valid values for MaxResults are -1 or 1-1000 (inclusive).");
        }
        this.maxResults = maxResults;
    }

    public int getMaxSearchResults() {
        return maxSearchResults;
    }

    public void setMaxSearchResults(int maxSearchResults) {
        // Same rule as MaxResults but capped at 200.
        if ((maxSearchResults != -1 && maxSearchResults < 1)
                || maxSearchResults > 200) {
            throw new SshException(202,
                    "Valid values for MaxSearchResults are -1 or 1-200 (inclusive).");
        }
        this.maxSearchResults = maxSearchResults;
    }

    public int getThumbnailFormat() {
        return thumbnailFormat;
    }

    public void setThumbnailFormat(int thumbnailFormat) {
        // Only 0 or 1 is accepted.
        if (thumbnailFormat < 0 || thumbnailFormat > 1) {
            throw new SshException(202,
                    "ThumbnailFormat must be set to 0 or 1");
        }
        this.thumbnailFormat = thumbnailFormat;
    }

    public int getThumbnailSize() {
        return thumbnailSize;
    }

    public void setThumbnailSize(int thumbnailSize) {
        // Accepts 0 through 6 inclusive.
        if (thumbnailSize < 0 || thumbnailSize > 6) {
            throw new SshException(202,
                    "ThumbnailSize must be set to a value in the range 0-6 (inclusive).");
        }
        this.thumbnailSize = thumbnailSize;
    }

    @Override
    public void reset() {
        /* Parent Reset */
        super.reset();

        /* Reset state variables */
        resetState();
    }

    /**
     * Each property reads its value when the token is valueless and sets it otherwise. Setting
     * branches fall through and return "".
     */
    @Override
    protected String getProperty(ParameterToken token) throws SshException {
        // Read-only property: a token carrying a value falls through to the later branches.
        if (token.nameEquals("AccountMaxFileSize") && token.isValueless()) {
            return "" + accountInfo.getMaxFileSize();
        } else if (token.nameEquals("AllowEmptyUpload")) {
            if (token.isValueless()) {
                return (allowEmptyUpload ? "True" : "False");
            }
            // Validation of numeric values goes through the setters, so bad input throws here too.
            allowEmptyUpload = token.asBoolean();
        } else if (token.nameEquals("ClientCreatedTime")) {
            if (token.isValueless()) {
                return clientCreatedTime.getText();
            }
            clientCreatedTime.set(token.getValue());
        } else if (token.nameEquals("ClientModifiedTime")) {
            if (token.isValueless()) {
                return clientModifiedTime.getText();
            }
            clientModifiedTime.set(token.getValue());
        } else if (token.nameEquals("CreateLinkAccess")) {
            if (token.isValueless()) {
                return "" + getCreateLinkAccess();
            }
            setCreateLinkAccess(token.asInt());
        } else if (token.nameEquals("CreateLinkAllowDownloads")) {
            if (token.isValueless()) {
                return (createLinkAllowDownloads ? "True" : "False");
            }
            createLinkAllowDownloads = token.asBoolean();
        } else if (token.nameEquals("CreateLinkExpiration")) {
            if (token.isValueless()) {
                return createLinkExpiration.getText();
            }
            createLinkExpiration.set(token.getValue());
        } else if (token.nameEquals("CreateLinkPassword")) {
            if (token.isValueless()) {
                return createLinkPassword.getText();
            }
            createLinkPassword.set(token.getValue());
        } else if (token.nameEquals("DefaultAccountFields")) {
            if (token.isValueless()) {
                return defaultAccountFields.getText();
            }
            defaultAccountFields.set(token.getValue());
        } else if (token.nameEquals("DefaultResourceFields")) {
            if (token.isValueless()) {
                return defaultResourceFields.getText();
            }
            defaultResourceFields.set(token.getValue());
        } else if (token.nameEquals("HashSimpleUploads")) {
            if (token.isValueless()) {
                return (hashSimpleUploads ? "True" : "False");
            }
            hashSimpleUploads = token.asBoolean();
        } else if (token.nameEquals("MaxResults")) {
            if (token.isValueless()) {
                return "" + getMaxResults();
            }
            setMaxResults(token.asInt());
        } else if (token.nameEquals("MaxSearchResults")) {
            if (token.isValueless()) {
                return "" + getMaxSearchResults();
            }
            setMaxSearchResults(token.asInt());
        } else if (token.nameEquals("MetadataUpdateOrder")) {
            if (token.isValueless()) {
                return metadataUpdateOrder.getText();
            }
            metadataUpdateOrder.set(token.getValue());
        } else if (token.nameEquals("ResourceClientCreatedTime")
                && token.isValueless()) {
            // The Resource* getters index resourceList. An index outside 0..size-1 throws error
            // 605.
            int index = token.getIndex();
            if (index >= 0 && index < resourceList.size()) {
                return ((BoxResource) resourceList.get(index)).getClientCreatedTime();
            }
            throw new SshException(605, "Invalid index.");
        } else if (token.nameEquals("ResourceClientModifiedTime")
                && token.isValueless()) {
            int index = token.getIndex();
            if (index >= 0 && index < resourceList.size()) {
                return ((BoxResource) resourceList.get(index)).getClientModifiedTime();
            }
            throw new SshException(605, "Invalid index.");
        } else if (token.nameEquals("ResourceExpirationTime")
                && token.isValueless()) {
            int index = token.getIndex();
            if (index >= 0 && index < resourceList.size()) {
                return ((BoxResource) resourceList.get(index)).getExpirationTime();
            }
            throw new SshException(605, "Invalid index.");
        } else if (token.nameEquals("ResourcePurgeTime") && token.isValueless()) {
            int index = token.getIndex();
            if (index >= 0 && index < resourceList.size()) {
                return ((BoxResource) resourceList.get(index)).getPurgeTime();
            }
            throw new SshException(605, "Invalid index.");
        } else if (token.nameEquals("ResourceSharedLinkCanDownload")
                && token.isValueless()) {
            int index = token.getIndex();
            if (index >= 0 && index < resourceList.size()) {
                return (((BoxResource) resourceList.get(index)).canDownloadSharedLink() ? "True"
                        : "False");
            }
            throw new SshException(605, "Invalid index.");
        } else if (token.nameEquals("ResourceSharedLinkDownloadURL")
                && token.isValueless()) {
            int index = token.getIndex();
            if (index >= 0 && index < resourceList.size()) {
                return ((BoxResource) resourceList.get(index)).getSharedLinkDownloadUrl();
            }
            throw new SshException(605, "Invalid index.");
        } else if (token.nameEquals("ResourceSharedLinkExpiration")
                && token.isValueless()) {
            int index = token.getIndex();
            if (index >= 0 && index < resourceList.size()) {
                return ((BoxResource) resourceList.get(index)).getSharedLinkExpiration();
            }
            throw new SshException(605, "Invalid index.");
        } else if (token.nameEquals("RetryAfter")) {
            if (token.isValueless()) {
                return retryAfter.getText();
            }
            retryAfter.set(token.getValue());
        } else if (token.nameEquals("ThumbnailFormat")) {
            if (token.isValueless()) {
                return "" + getThumbnailFormat();
            }
            setThumbnailFormat(token.asInt());
        } else if (token.nameEquals("ThumbnailSize")) {
            if (token.isValueless()) {
                return "" + getThumbnailSize();
            }
            setThumbnailSize(token.asInt());
        } else if (token.nameEquals("UploadExpDate") && token.isValueless()) {
            return uploadExpDate.getText();
        } else if (token.nameEquals("UploadFragmentSize") || token
                .nameEquals("FragmentSize")) {
            if (token.isValueless()) {
                return "" + fragmentSize;
            }
            fragmentSize = token.asInt();
        } else if (token.nameEquals("UploadTempFile")) {
            if (token.isValueless()) {
                return uploadTempFile.getText();
            }
            uploadTempFile.set(token.getValue());
        } else if (token.nameEquals("VersionId")) {
            if (token.isValueless()) {
                return versionId.getText();
            }
            versionId.set(token.getValue());
        } else if (token.nameEquals("GetFileID")) {
            TextBuffer3 result = new TextBuffer3();
            String contents = token.getValue();
            String parentId = "";
            int index = contents.lastIndexOf(";");

            /* An optional parent id follows the last ';' */
            if (index > 0) {
                parentId = contents.substring(index + 1);
                contents = contents.substring(0, index);
            }
            uploadFile(contents, parentId, result);
            return result.getText();
        } else if (boxSession != null && boxSession.handlesProperty(token)) {
            return boxSession.handleProperty(token);
        } else if (token.nameEquals("LogLevel")) {
            /* If not valueless behave like super (after passing to Session) */
            if (token.isValueless() == false) {
                boxSession.handleProperty(token);
            }
            return super.getProperty(token);
        } else {
            return super.getProperty(token);
        }
        return "";
    }

    /**
     * Uploads into folderId, or into the root "d:0" when folderId is empty. On a 409 conflict,
     * result receives the existing file id with an "f:" prefix instead of an error.
     */
    public void uploadFile(String localFile, String folderId, TextBuffer3 result) {
        /* File Name is required; Folder Id, if set, must be a folder id */
        requireValue(localFile, "FileName must be specified when calling this method.");
        // Only an empty value or a "d:"-prefixed id passes; file ids are rejected.
        validateParameter("ParentId", folderId, false, true, true);

        /* Always use JSON format */
        TextBuffer3 uri = new TextBuffer3();
        uri.set("https://api.box.com/2.0");
        uri.append("/files/content");

        /* Build the JSON attributes of the upload */
        beginJsonBody();
        jsonWriter.startObject();
        writeJsonField("name", localFile);
        jsonWriter.writeName("parent");
        jsonWriter.startObject();
        // The "d:" prefix is stripped, so the API receives the bare id, e.g. "d:0" becomes "0".
        writeJsonField("id", normalizeId(lengthOf(folderId) > 0 ? folderId
                : "d:0"));
        jsonWriter.endObject();
        jsonWriter.endObject();

        // JSON content type
        setContentType("application/json");

        try {
            // Execute Request
            sendRequest(uri.getText(), 9, jsonWriter.getContent());
        } catch (SshException e) {
            // Check for HTTP 409 (in the conflict case, retrieve the file id).
            if (extractStatusCode(responseStatus).equals("409")) {
                TextBuffer3 buffer = new TextBuffer3();
                resetJsonParser();
                readResponseBody(buffer);
                jsonParser.load(buffer.getText());
                jsonParser.parse();
                int count = 0;

                if (jsonParser.hasPath("/json/context_info/conflicts/id")) {
                    jsonParser.select("/json/context_info/conflicts/id");
                    // Returns the conflicting id with an "f:" prefix, in the same form isFileId
                    // accepts.
                    result.set(buildId(getJsonValue(), true));
                    return;
                }
            }
            // Otherwise, just rethrow the exception
            throw e;
        }
    }

    /**
     * Validates that the specified string is permitted based on the parameter.
     */
    private void validateParameter(String parameterName, String value,
            boolean allowFiles, boolean allowFolders, boolean allowEmpty) {
        // && binds tighter than ||, so each allow flag guards only its own check.
        if (allowEmpty && lengthOf(value) == 0 || allowFiles && isFileId(value)
                || allowFolders && isDirectoryId(value)) {
            return;
        }
        TextBuffer3 error = new TextBuffer3();
        error.format("Invalid value \"%s\" provided for the '%s' parameter.",
                value, parameterName);
        throw new SshException(604, error.getText());
    }

    /**
     * Computes the SHA-1 hash of the specified contents.
     */
    private void hashDigest(TextBuffer4 contents, String algorithm,
            boolean startHash, boolean isFinalPart, TextBuffer3 result) {
        super.computeHash("sha1", algorithm, contents, sha1Buffer, startHash,
                isFinalPart, result);
    }

    /**
     * Returns true if the specified text is directory Id.
     */
    private boolean isDirectoryId(String id) {
        // The length must exceed 2, so a bare "d:" is not a directory id.
        return lengthOf(id) > 2 && comparePrefix("d:", id, 2) == 0;
    }

    /**
     * Returns true if the specified text is a file Id.
     */
    private boolean isFileId(String id) {
        return lengthOf(id) > 2 && comparePrefix("f:", id, 2) == 0;
    }

    /**
     * Removes the two-character type prefix (such as "d:" or "f:") from the specified Id, if
     * present.
     */
    private String normalizeId(String id) {
        // Any character at index 1 that is a colon triggers removal, not only "d:" or "f:". The
        // result lives in the shared scratchBuffer, so read it before the next call that uses that
        // buffer.
        scratchBuffer.set(id);

        /* Check for colon (and skip if found) */
        if (scratchBuffer.charAt(1) == ':') {
            scratchBuffer.removeHead(2);
        }

        /* Return string */
        return scratchBuffer.getText();
    }

    /**
     * Returns a normalized Id by adding the appropriate prefix based upon the value of the file
     * flag.
     */
    private String buildId(String id, boolean isFile) {
        /* Append Prefix */
        scratchBuffer.set(isFile ? "f:" : "d:");
        scratchBuffer.append(id);

        /* Return string */
        return scratchBuffer.getText();
    }

    /**
     * Sends one chunk as an inclusive byte range. For example, at offset 0 with 100 bytes of a
     * 250-byte file it sends "bytes 0-99/250", and the offset then becomes 100.
     */
    @Override
    protected void uploadPart(TextBuffer4 contents, long expectedTotalSize) {
        /* Variables */
        TextBuffer3 sha = new TextBuffer3();
        TextBuffer3 header = new TextBuffer3();

        /* Indicate a range is in progress */
        rangeInProgress = true;

        /* Hash the contents and add header */
        hashDigest(contents, "", false, true, sha);
        header.format("Content-Range: bytes %d-%d/%d\r\n"
                + "Digest: sha=%s\r\n", uploadOffset, uploadOffset + contents.length()
                - 1, expectedTotalSize, sha.getText());
        setExtraHeaders(header.getText());

        // Binary content type
        setContentType("application/octet-stream");

        /* Issue request to upload next portion of file */
        writeBody(partBuffer.getText(), 5, contents.toBytes(), contents.length(),
                true);

        /* Adjust offset */
        uploadOffset += contents.length();
    }

    /**
     * Builds the request URL from the specified path, the session parameters, the query of the
     * path and the pending query parameters.
     */
    private void appendQueryParameters(String path, TextBuffer3 url) {
        url.set(path);
        url.normalize();
        if (!rangeInProgress) {
            for (int i = 0; i < sessionItems.size(); i++) {
                HeaderPair param = (HeaderPair) sessionItems.get(i);
                addQueryParameter(param.getName(), param.getValue());
            }
        }

        /* Move the query of the path into the parameter list */
        int queryStart = url.indexOf('?');
        if (queryStart > -1) {
            StringList pairs = new StringList();
            splitInto(url.substringFrom(queryStart + 1), "&", pairs);
            url.retain(0, queryStart);
            TextBuffer3 name = new TextBuffer3();
            TextBuffer3 value = new TextBuffer3();
            for (int i = 0; i < pairs.size(); i++) {
                name.set(pairs.get(i));
                int equalsIndex = name.indexOf('=');
                // A pair like "=x" (starting with '=') is dropped entirely.
                if (equalsIndex >= 0 && equalsIndex < name.length() - 1) {
                    if (equalsIndex <= 0) {
                        continue;
                    }
                    value.set(name.substringFrom(equalsIndex + 1));
                    name.retain(0, equalsIndex);
                } else {
                    value.clear();
                }
                addQueryParameter(name.getText(), value.getText());
            }
        }

        for (int i = 0; i < queryParams.size(); i++) {
            HeaderPair param = (HeaderPair) queryParams.get(i);
            url.appendChar(i > 0 ? '&' : '?');
            url.appendEncoded(param.getName());
            url.appendChar('=');
            url.appendEncoded(param.getValue());
        }
    }

    @Override
    protected void writeBody(String path, int method, byte[] data, int dataLen,
            boolean isText) {
        /* Params */
        if (dataLen < 0) {
            dataLen = data.length;
        }

        /* Refresh Access Token, if necessary (and not set explicitly by user) */
        if (boxSession.isAuthorized() && requestBuffer.length() == 0) {
            /* Refresh the access token, if necessary */
            if (boxSession.needsRefresh()) {
                boxSession.refreshToken(false);
            }

            /* Set the access token */
            super.setAccessToken(boxSession.getToken());
        }

        TextBuffer3 sb = new TextBuffer3();
        TextBuffer3 temp = new TextBuffer3();

        /* Error Handling */
        try {
            /* Save and clear the Content-Type */
            if (pendingPrefix) {
                temp.set(getContentType());
                setContentType("");
            }

            /* Build the request URL */
            appendQueryParameters(path, sb);

            // Write the request line
            setRequestUrl(sb.getText());

            /* Send request */
            setRequestBody(data, 0, dataLen);
            executeRequest(method, isText);
        } finally {
            /* Restore the Content-Type */
            if (temp.length() > 0) {
                setContentType(temp.getText());
            }

            if (persistent == false) {
                closeConnection();
            }

            // Cleanup runs even when the request throws, so flags never leak into the next
            // request.
            finishRequest();

            /* Reset state */
            resetTransferFlags();
        }
    }

    @Override
    protected void resetTransferFlags() {
        /* Parent Reset, if not reusing state */
        if (keepState == false) {
            pendingPrefix = false;
            rangeInProgress = false;
            super.resetTransferFlags();
        }
    }

    /**
     * Always throws: 603 for authorization errors, 702 for trashed items, and 600 otherwise,
     * including unparseable bodies.
     */
    @Override
    protected void throwServerError(TextBuffer3 response) {
        /* Parse error */
        TextBuffer3 message = new TextBuffer3();
        resetJsonParser();
        try {
            jsonParser.load(response.getText());
            jsonParser.parse();
            jsonParser.select("/json/code");
            message.format("Server Error [%s]", getJsonValue());

            /* Check for message element */
            if (trySelect("/json/message")) {
                message.appendFormat(": %s", getJsonValue());
            }
        } catch (Exception e) {
            // Unable to parse the error.
            // So display a generic message regarding the parsing failure
            message.set("Unable to parse the response error from the received data.");
        }

        /* Check for unauthorized */
        if (message.contains("unauthorized")
                || message.contains("invalid_grant")
                || message
                .contains("access_denied_insufficient_permissions")) {
            throw new SshException(603, message.getText());
        } else if (message.contains("[trashed]")) {
            throw new SshException(702, message.getText());
        } else {
            throw new SshException(600, message.getText());
        }
    }

    @Override
    public void onProgress(int dataReceived, int expectedDataLength,
            boolean[] cancel) {
        if (parentListener != null) {
            parentListener.notifyProgress(dataReceived, expectedDataLength, cancel);
        }
    }

}
