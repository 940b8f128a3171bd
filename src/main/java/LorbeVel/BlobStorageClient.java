package LorbeVel;

import java.util.Vector;

public class BlobStorageClient
    extends ServiceClientBase
    implements ResultSink4
{
    private Vector pendingItems = new Vector();
    private Vector blobs = new Vector();
    private Vector blockList = new Vector();
    private Vector containers = new Vector();
    private Vector metadataEntries = new Vector();
    private Vector pageRanges = new Vector();
    private Vector headers = new Vector();
    private TextBuffer3 accountKey = new TextBuffer3();
    private TextBuffer3 accountName = new TextBuffer3();
    private TextBuffer3 tempBuffer = new TextBuffer3();
    private TextBuffer3 apiVersion = new TextBuffer3();
    private long appendedBlockCount;
    private boolean autoAddBlocks;
    private TextBuffer4 body = new TextBuffer4();
    private TextBuffer3 delimiter = new TextBuffer3();
    private TextBuffer3 marker = new TextBuffer3();
    private TextBuffer3 blockListSeparator = new TextBuffer3();
    private TextBuffer3 containerName = new TextBuffer3();
    private TextBuffer3 blobNameBuffer = new TextBuffer3();
    private TextBuffer3 copyId = new TextBuffer3();
    private TextBuffer3 copyProgress = new TextBuffer3();
    private TextBuffer3 copySource = new TextBuffer3();
    private TextBuffer3 copySourceRange = new TextBuffer3();
    private TextBuffer3 copyStatus = new TextBuffer3();
    private TextBuffer3 copyStatusDescription = new TextBuffer3();
    private boolean encodeBlockIds;
    private TextBuffer3 endpointSuffix = new TextBuffer3();
    private TextBuffer3 etag = new TextBuffer3();
    private TextBuffer3 ifMatch = new TextBuffer3();
    private boolean includeSnapshots;
    private boolean includeSoftDeleted;
    private boolean includeSystemContainers;
    private boolean includeUncommittedBlobs;
    private int leaseBreakPeriod;
    private TextBuffer3 leaseId = new TextBuffer3();
    private boolean includeMetadata;
    private int maxResults;
    private TextBuffer3 dateFormat = new TextBuffer3();
    private TextBuffer3 prefix = new TextBuffer3();
    private StringList2 prefixes = new StringList2();
    private TextBuffer3 previousSnapshot = new TextBuffer3();
    private boolean sendMetadata;
    private boolean sendMetadataOnCopy;
    private boolean sendMetadataOnPutBlockList;
    private boolean sendMetadataOnSnapshot;
    private TextBuffer3 sharedAccessSignature = new TextBuffer3();
    private long simpleUploadLimit;
    private TextBuffer3 snapshot = new TextBuffer3();
    private boolean storePrefixList;
    private TextBuffer3 requestBodyOverride = new TextBuffer3();
    private TextBuffer3 rawHeaders = new TextBuffer3();
    private boolean useHttps;
    private boolean deletePermanently;
    private ResultSink4 listener = null;
    /** The listeners added with addEventListener; they get the component's events too. */
    private Vector eventListeners = new Vector();
    private RequestSigner signer;
    private Authenticator2 logHandler;
    private TextBuffer3 blobName = new TextBuffer3();

    /**
     * If parent implements ResultSink4, it receives the table, index, constraint and warning
     * events; otherwise they are dropped.
     */
    public BlobStorageClient(Object parent, Object license)
    {
        super(parent, license);

        if ((parent instanceof ResultSink4))
            listener = ((ResultSink4)parent);
        signer = new RequestSigner(license);

        logHandler = new Authenticator2(null, license, this);
        logHandler.configure("", "", "");
        resetState();
    }

    /**
     * Restores every setting to its default. simpleUploadLimit is 256 MiB (268435456). appendedBlockCount, leaseBreakPeriod and
     * maxResults all use -1 to mean "unset".
     */
    private void resetState()
    {
        appendedBlockCount = -1L;
        autoAddBlocks = true;
        encodeBlockIds = true;
        includeSnapshots = false;
        includeSoftDeleted = false;
        includeSystemContainers = false;
        includeUncommittedBlobs = false;
        leaseBreakPeriod = -1;
        includeMetadata = false;
        maxResults = -1;
        prefixes.clear();
        persistent = true;
        sendMetadata = false;
        sendMetadataOnCopy = false;
        sendMetadataOnPutBlockList = false;
        sendMetadataOnSnapshot = false;
        simpleUploadLimit = 268435456L;
        storePrefixList = false;
        useHttps = true;
        deletePermanently = false;

        accountKey.clear();
        pendingItems.clear();
        accountName.clear();
        tempBuffer.clear();
        apiVersion.setText("2023-11-03");
        blobs.clear();
        body.clear();
        delimiter.clear();
        marker.clear();
        blockList.clear();
        blockListSeparator.setText(",");
        containerName.clear();
        containers.clear();
        blobNameBuffer.clear();
        copyId.clear();
        copyProgress.clear();
        copySource.clear();
        copySourceRange.clear();
        copyStatus.clear();
        copyStatusDescription.clear();
        dateFormat.clear();
        endpointSuffix.setText(".core.windows.net");
        etag.clear();
        ifMatch.clear();
        leaseId.clear();
        metadataEntries.clear();
        blobName.clear();
        prefix.clear();
        previousSnapshot.clear();
        pageRanges.clear();
        headers.clear();
        sharedAccessSignature.clear();
        snapshot.clear();
        requestBodyOverride.clear();
        rawHeaders.clear();
        // logHandler is reconfigured only after initialisation, because the constructor already
        // configures it before calling this method.
        if (initialized)
            logHandler.configure("", "", "");
    }

    public void setAccessKey(String value)
    {
        accountKey.setText(value);
    }

    public void setAccount(String value)
    {
        accountName.setText(value);
    }

    public String getApiVersion()
    {
        return apiVersion.getText();
    }

    public void setApiVersion(String value)
    {
        apiVersion.setText(value);
    }

    @Override
    public String getAuthorization()
    {
        return requestBodyOverride.getText();
    }

    @Override
    public void setAuthorization(String value)
    {
        requestBodyOverride.setText(value);
    }

    public Vector getBlobs()
    {
        return blobs;
    }

    public void setDelimiter(String value)
    {
        delimiter.setText(value);
    }

    public String getMarker()
    {
        return marker.getText();
    }

    public String getContainerName()
    {
        return containerName.getText();
    }

    /**
     * Slashes are stripped, so "a/b" is stored as "ab". A container name can therefore never add
     * extra path segments to the URL.
     */
    public void setContainerName(String value)
    {
        containerName.setText(value);

        containerName.replace("/", "");
        containerName.normalize();
    }

    public String getEndpoint()
    {
        return endpointSuffix.getText();
    }

    /**
     * The value is trimmed and a trailing slash removed. An empty value falls back to the default
     * public suffix.
     */
    public void setEndpoint(String value)
    {
        endpointSuffix.setText(value);

        endpointSuffix.trim();
        if (endpointSuffix.length() == 0)
        {
            endpointSuffix.setText(".core.windows.net");
        }
        else if (endpointSuffix.endsWith("/"))
            endpointSuffix.keepRange(0, endpointSuffix.length() - 1);
    }

    private int getMaxResults()
    {
        return maxResults;
    }

    /**
     * -1 means "no limit sent"; otherwise the value must be 1 to 5000. For example, 0 and 5001 are
     * both rejected.
     */
    private void setMaxResults(int value)
    {
        if (((value != -1) && (value < 1)) || (value > 5000))
        {
            throw new SshException(202, "Valid values for MaxResults are -1 or 1-5000 (inclusive).");
        }

        maxResults = value;
    }

    @Override
    public String getOtherHeaders()
    {
        return rawHeaders.getText();
    }

    @Override
    public void setOtherHeaders(String value)
    {
        rawHeaders.setText(value);
    }

    public String getPrefix()
    {
        return prefix.getText();
    }

    public void setPrefix(String value)
    {
        prefix.setText(value);
    }

    public String getSharedAccessSignature()
    {
        return sharedAccessSignature.getText();
    }

    public long getSimpleUploadLimit()
    {
        return simpleUploadLimit;
    }

    /**
     * The accepted range is -1 through 5368709120 bytes, which is 5 GiB (5 * 1024^3).
     */
    public void setSimpleUploadLimit(long value)
    {
        if ((value < -1L) || (value > 5368709120L))
        {
            throw new SshException(202, "Invalid SimpleUploadLimit value.");
        }

        simpleUploadLimit = value;
    }

    public boolean isStorePrefixList()
    {
        return storePrefixList;
    }

    public void setStorePrefixList(boolean value)
    {
        storePrefixList = value;
    }

    @Override
    public void reset()
    {
        super.reset();
        resetState();
    }

    /**
     * Handles named config settings. A valueless token reads the setting and a token with a value
     * writes it. Writes return "". Per-blob settings are indexed into blobs and are checked
     * against its bounds.
     */
    @Override
    protected String getProperty(ParameterToken token)
        throws SshException
    {
        if (token.nameEquals("APIVersion"))
        {
            if (token.isValueless())
                return getApiVersion();
            setApiVersion(token.getValue());
        }
        else if ((token.nameEquals("AppendedBlockCount")) && 
            (token.isValueless()))
        {
            return "" + appendedBlockCount;
        }
        else if (token.nameEquals("AutoAddBlocks"))
        {
            if (token.isValueless())
                return autoAddBlocks ? "True" : "False";
            autoAddBlocks = token.asBoolean();
        }
        else if ((token.nameEquals("BlobAccessTier")) && 
            (token.isValueless()))
        {
            int index = token.getIndex();
            if ((index >= 0) && (index < blobs.size()))
                return ((BlobInfo)blobs.get(index)).getAccessTier();
            throw new SshException(605, "Invalid index.");
        }
        else if ((token.nameEquals("BlobAccessTierChanged")) && 
            (token.isValueless()))
        {
            int index = token.getIndex();
            if ((index >= 0) && (index < blobs.size()))
                return ((BlobInfo)blobs.get(index)).getAccessTierChangeTime();
            throw new SshException(605, "Invalid index.");
        }
        else if ((token.nameEquals("BlobAccessTierInferred")) && 
            (token.isValueless()))
        {
            int index = token.getIndex();
            if ((index >= 0) && (index < blobs.size()))
                return ((BlobInfo)blobs.get(index)).isAccessTierInferred() ? "True" : "False";
            throw new SshException(605, "Invalid index.");
        }
        else if ((token.nameEquals("BlobArchiveStatus")) && 
            (token.isValueless()))
        {
            int index = token.getIndex();
            if ((index >= 0) && (index < blobs.size()))
                return ((BlobInfo)blobs.get(index)).getArchiveStatus();
            throw new SshException(605, "Invalid index.");
        }
        else if (token.nameEquals("BlobCacheControl"))
        {
            int index = token.getIndex();
            if ((index < 0) || (index >= blobs.size()))
            {
                throw new SshException(605, "Invalid index.");
            }
            BlobInfo blob = (BlobInfo)blobs.get(index);
            if (token.isValueless())
                return blob.getCacheControl();
            blob.setCacheControl(token.getValue());
        }
        else if (token.nameEquals("BlobContentLanguage"))
        {
            int index = token.getIndex();
            if ((index < 0) || (index >= blobs.size()))
            {
                throw new SshException(605, "Invalid index.");
            }
            BlobInfo blob = (BlobInfo)blobs.get(index);
            if (token.isValueless())
                return blob.getContentLanguage();
            blob.setContentLanguage(token.getValue());
        }
        else if ((token.nameEquals("BlobRetentionDaysLeft")) && 
            (token.isValueless()))
        {
            int index = token.getIndex();
            if ((index >= 0) && (index < blobs.size()))
                return "" + ((BlobInfo)blobs.get(index)).getRetentionDaysLeft();
            throw new SshException(605, "Invalid index.");
        }
        else if ((token.nameEquals("BlobSoftDeleteTime")) && 
            (token.isValueless()))
        {
            int index = token.getIndex();
            if ((index >= 0) && (index < blobs.size()))
                return ((BlobInfo)blobs.get(index)).getDeletedTime();
            throw new SshException(605, "Invalid index.");
        }
        else if ((token.nameEquals("BlobResourceType")) && 
            (token.isValueless()))
        {
            int index = token.getIndex();
            if ((index >= 0) && (index < blobs.size()))
                return ((BlobInfo)blobs.get(index)).getResourceType();
            throw new SshException(605, "Invalid index.");
        }
        else if (token.nameEquals("BlockListStringSeparator"))
        {
            if (token.isValueless())
                return blockListSeparator.getText();
            blockListSeparator.setText(token.getValue());
        }
        else if ((token.nameEquals("CopyId")) && 
            (token.isValueless()))
        {
            return copyId.getText();
        }
        else if ((token.nameEquals("CopyProgress")) && 
            (token.isValueless()))
        {
            return copyProgress.getText();
        }
        else if ((token.nameEquals("CopyStatus")) && 
            (token.isValueless()))
        {
            return copyStatus.getText();
        }
        else if (token.nameEquals("CopySourceURL"))
        {
            if (token.isValueless())
                return copySource.getText();
            copySource.setText(token.getValue());
        }
        else if (token.nameEquals("CopySourceRange"))
        {
            if (token.isValueless())
                return copySourceRange.getText();
            copySourceRange.setText(token.getValue());
        }
        else if ((token.nameEquals("PutBlockFromURL")) && 
            (!token.isValueless()))
        {
            // The value must be "blob,blockId,sourceUrl". Fewer than three comma-separated parts
            // fails on the array index.
            String[] values = StringUtil.split(token.getValue(), ",");
            return putBlockFromUrl(values[0], values[1], values[2]);
        }
        else if ((token.nameEquals("CopyStatusDesc")) && 
            (token.isValueless()))
        {
            return copyStatusDescription.getText();
        }
        else if (token.nameEquals("EncodeBlockIds"))
        {
            if (token.isValueless())
                return encodeBlockIds ? "True" : "False";
            encodeBlockIds = token.asBoolean();
        }
        else if (token.nameEquals("Endpoint"))
        {
            if (token.isValueless())
                return getEndpoint();
            setEndpoint(token.getValue());
        }
        else if ((token.nameEquals("ETag")) && 
            (token.isValueless()))
        {
            return etag.getText();
        }
        else if (token.nameEquals("IfMatch"))
        {
            if (token.isValueless())
                return ifMatch.getText();
            ifMatch.setText(token.getValue());
        }
        else if (token.nameEquals("IncludeSnapshots"))
        {
            if (token.isValueless())
                return includeSnapshots ? "True" : "False";
            includeSnapshots = token.asBoolean();
        }
        else if (token.nameEquals("IncludeSoftDeleted"))
        {
            if (token.isValueless())
                return includeSoftDeleted ? "True" : "False";
            includeSoftDeleted = token.asBoolean();
        }
        else if (token.nameEquals("IncludeUncommittedBlobs"))
        {
            if (token.isValueless()) {
                return includeUncommittedBlobs ? "True" : "False";
            }
            includeUncommittedBlobs = token.asBoolean();
        }
        else if ((token.nameEquals("LastStringToSign")) && 
            (token.isValueless()))
        {
            return signer.getLastStringToSign();
        }
        else if ((token.nameEquals("LeaseBreakPeriod")) && 
            (token.isValueless()))
        {
            return "" + leaseBreakPeriod;
        }
        else if (token.nameEquals("IncludeMetadata"))
        {
            if (token.isValueless())
                return includeMetadata ? "True" : "False";
            includeMetadata = token.asBoolean();
        }
        else if (token.nameEquals("MaxResults"))
        {
            if (token.isValueless())
                return "" + getMaxResults();
            setMaxResults(token.asInt());
        }
        else if ((token.nameEquals("PageRangeCleared")) && 
            (token.isValueless()))
        {
            int index = token.getIndex();
            if ((index >= 0) && (index < pageRanges.size()))
                return ((PageRangeInfo)pageRanges.get(index)).isCleared() ? "True" : "False";
            throw new SshException(605, "Invalid index.");
        }
        else if ((token.nameEquals("Prefix")) && 
            (token.isValueless()))
        {
            int index = token.getIndex();
            if ((index >= 0) && (index < prefixes.size()))
                return prefixes.get(index);
            throw new SshException(605, "Invalid index.");
        }
        else if ((token.nameEquals("PrefixCount")) && 
            (token.isValueless()))
        {
            return "" + prefixes.size();
        }
        else if (token.nameEquals("PreviousSnapshot"))
        {
            if (token.isValueless())
                return previousSnapshot.getText();
            previousSnapshot.setText(token.getValue());
        }
        else if (token.nameEquals("SendMetadata"))
        {
            if (token.isValueless())
                return sendMetadata ? "True" : "False";
            sendMetadata = token.asBoolean();
        }
        else if (token.nameEquals("SendMetadataOnCopy"))
        {
            if (token.isValueless())
                return sendMetadataOnCopy ? "True" : "False";
            sendMetadataOnCopy = token.asBoolean();
        }
        else if (token.nameEquals("SendMetadataOnPutBlockList"))
        {
            if (token.isValueless())
                return sendMetadataOnPutBlockList ? "True" : "False";
            sendMetadataOnPutBlockList = token.asBoolean();
        }
        else if (token.nameEquals("SendMetadataOnSnapshot"))
        {
            if (token.isValueless())
                return sendMetadataOnSnapshot ? "True" : "False";
            sendMetadataOnSnapshot = token.asBoolean();
        }
        else if (token.nameEquals("SharedAccessSignature"))
        {
            if (token.isValueless())
                return sharedAccessSignature.getText();
            sharedAccessSignature.setText(token.getValue());
        }
        else if (token.nameEquals("SimpleUploadLimit"))
        {
            if (token.isValueless())
                return "" + getSimpleUploadLimit();
            setSimpleUploadLimit(token.asLong());
        }
        else if (token.nameEquals("StorePrefixList"))
        {
            if (token.isValueless())
                return isStorePrefixList() ? "True" : "False";
            setStorePrefixList(token.asBoolean());
        }
        else if (token.nameEquals("DateFormat"))
        {
            if (token.isValueless())
                return dateFormat.getText();
            dateFormat.setText(token.getValue());
        }
        else
        {
            // Names that logHandler recognises are delegated to it before the remaining local
            // names are checked.
            if ((logHandler != null) && (logHandler.handlesProperty(token)))
            {
                return logHandler.processProperty(token);
            }

            if (token.nameEquals("LogLevel"))
            {
                if (token.isValueless())
                    return super.getProperty(token);
                // LogLevel is applied to logHandler as well as to the base class, so both log at
                // the same level.
                logHandler.processProperty(token);
                return super.getProperty(token);
            }
            if (token.nameEquals("DeletePermanently"))
            {
                if (token.isValueless())
                    return deletePermanently ? "True" : "False";
                deletePermanently = token.asBoolean();
            }
            else if (token.nameEquals("IncludeSystemContainers"))
            {
                if (token.isValueless())
                    return includeSystemContainers ? "True" : "False";
                includeSystemContainers = token.asBoolean();
            }
            else
            {
                if ((!token.nameEquals("BatchDeleteBlob")) || (token.isValueless()))
                    return super.getProperty(token);
                // The raw value is the comma-separated blob list. Deletes always use action 2,
                // which includes snapshots.
                batchDeleteBlobs(token.getRawValue(), 2);
            }
        }
        return "";
    }

    /**
     * type must be 0, 1 or 2. The id is stored as given and is not encoded.
     */
    public void addBlock(String id, int type)
    {
        requireValue(id, "Id must be specified when calling this method.");
        if ((type < 0) || (type > 2))
        {
            throw new SshException(202, "BlockListType must be 0, 1, or 2.");
        }

        BlockListEntry b = new BlockListEntry();
        b.setId(id);
        b.setType(type);
        blockList.add(b);
    }

    /**
     * Sends a single multipart/mixed batch request holding one signed DELETE subrequest per blob.
     * action 0 deletes only the blob. Action 1 deletes only its snapshots ("only"), and action 2
     * deletes the blob with its snapshots ("include").
     */
    private void batchDeleteBlobs(String blobList, int action)
    {
        requireContainer();
        checkRequired(blobList, "Blob list must be specified when calling this method.", true);

        if ((action < 0) || (action > 2))
        {
            throw new SshException(202, "DeleteAction must be 0, 1, or 2.");
        }

        Vector blobVector = new Vector();
        TextBuffer3 range = new TextBuffer3();

        parseBlobList(blobList, blobVector);

        // An empty or missing list is rejected here because parseBlobList returns without adding
        // anything when the input is empty.
        if (blobVector.size() == 0)
        {
            throw new SshException(202, "Batch delete at least one target blob");
        }

        // A batch holds at most 256 subrequests. For example, 300 names fail here before any
        // network traffic.
        if (blobVector.size() > 256)
        {
            range.setFormatted("Each batch delete request supports a maximum of %d subrequests, but was %d.", new Object[] { 
                    Integer.valueOf(256), Integer.valueOf(blobVector.size()) });

            throw new SshException(202, range.getText());
        }

        TextBuffer3 url = new TextBuffer3();
        String container = containerName.getText();

        // This call only queues the container-level restype and comp parameters for the outer
        // request. Each subrequest builds its own URL below.
        buildUrl(container, "", url);
        addQueryParam("restype", "container");
        addQueryParam("comp", "batch");

        BatchRequestBuilder b = new BatchRequestBuilder(null, config);

        b.setMaxParts(blobVector.size());
        b.setContentType("multipart/mixed");
        // Each blob becomes one signed DELETE subrequest of the multipart body
        for (int i = 0; i < blobVector.size(); i++)
        {
            TextBuffer3 blobName = (TextBuffer3)blobVector.get(i);
            Vector requestHeaders = new Vector();
            Vector params = new Vector();
            TextBuffer3 auth = new TextBuffer3();
            TextBuffer3 dummyUrl = new TextBuffer3();
            TextBuffer3 subParams = new TextBuffer3();
            TextBuffer3 dummyDate = new TextBuffer3();
            TextBuffer3 subBody = new TextBuffer3();
            b.getParts().add(b.newPart());
            b.setPartContentType(i, "application/http");
            b.setPartEncoding(i, 4);
            // With deletePermanently set, the parameter goes both into the signed params and into
            // the subrequest's request line, so the signature matches what is sent.
            if (deletePermanently)
            {
                addPair(params, "deletetype", "permanent");
                subParams.setText("?deletetype=permanent");
            }
            subBody.appendFormatted("DELETE /%s/", new Object[] { container });
            RequestSigner.appendEncodedPath(blobName.getText(), subBody);
            subBody.appendFormatted("%s HTTP/1.1\r\n", new Object[] { subParams.getText() });
            if (action >= 1)
            {
                String actionValue = action == 1 ? "only" : "include";

                subBody.appendFormatted("x-ms-delete-snapshots: %s\r\n", new Object[] { actionValue });
                // The snapshot header is written into the part body and also passed to the signer.
                // Both must carry the same value or the subrequest's signature check fails.
                addPair(requestHeaders, "x-ms-delete-snapshots", actionValue);
            }

            // The per-blob URL is used only to compute the signature. The subrequest line itself
            // carries a path relative to the account.
            buildUrl(container, blobName.getText(), dummyUrl);
            computeAuthorization(6, dummyUrl.getText(), params, requestHeaders, true, auth);
            // The signer adds x-ms-date to requestHeaders. Only that header is copied into the
            // part, because the signature depends on the exact date it used.
            for (int j = 0; j < requestHeaders.size(); j++)
            {
                HeaderPair entry = (HeaderPair)requestHeaders.get(j);

                if (compareIgnoreCase(entry.getName(), "x-ms-date") == 0)
                {
                    dummyDate.setText(entry.getValue());
                    subBody.appendFormatted("x-ms-date: %s\r\n", new Object[] { entry.getValue() });
                    break;
                }
            }
            subBody.appendFormatted("Authorization: %s\r\n", new Object[] { auth.getText() });
            subBody.append("Content-Length: 0\r\n");
            b.setPartBody(i, subBody.getBytes());
        }
        TextBuffer3 batchRequest = new TextBuffer3();

        b.build();

        batchRequest.setText(b.getBody());

        // Only the Content-Type header the builder generated is copied to the outer request. It
        // carries the multipart boundary the server needs to split the parts.
        Vector responseHeaders = b.getHeaders();
        for (int i = 0; i < responseHeaders.size(); i++)
        {
            ResponseHeader entry = (ResponseHeader)responseHeaders.get(i);
            if (entry.hasName("Content-Type"))
            {
                addHeader(entry.getName(), entry.getValue());
                break;
            }
        }

        submit(url.getText(), 2, batchRequest.getText(), true);
        // Parts are matched to blobs by position, so the response must contain exactly one part
        // per requested blob and in the same order.
        verifyBatchResponse(blobVector);
    }

    /**
     * Downloads a blob, or the snapshot named by the snapshot property, into body. ETag is cleared
     * first, so a failed request never leaves the previous blob's ETag behind. finishDownload runs
     * even when the request throws.
     */
    public void getBlob(String snapshot)
    {
        requireContainer();
        checkRequired(snapshot, "Blob must be specified when calling this method.", true);

        TextBuffer3 subBody = new TextBuffer3();
        ByteBuffer3 dummyDate = new ByteBuffer3();
        buildUrl(containerName.getText(), snapshot, subBody);
        addQueryParamIfSet("snapshot", this.snapshot.getText());
        addOptionalHeader("x-ms-lease-id", leaseId.getText());
        addOptionalHeader("If-Match", ifMatch.getText());
        buildRangeHeader(dummyDate);
        // The range goes out (and is signed) as x-ms-range only, not as a second Range header.
        range.clear();
        addOptionalHeader("x-ms-range", dummyDate.getText());
        try
        {
            setStreamResponse(true);
            setBinaryResponse(true);

            etag.clear();
            sendRequest(subBody.getText(), 1, null, 0, false);
            etag.setText(getResponseHeader("ETag"));
            ByteBuffer4 data = new ByteBuffer4();
            finishDownload(data, true);
            body.setBytes(data.toBytes());
        }
        finally
        {
            endDownload();
        }

        // The downloaded bytes go to the listeners as the transfer's data.
        onData(1, body.length(), 100, body.getBytes());
    }

    /**
     * Fetches one blob's properties with a HEAD-style request. It replaces blobs with that single
     * entry and reloads metadataEntries from the x-ms-meta-* response headers. It then raises one
     * table event and one constraint event per metadata entry.
     */
    public void getBlobInfo(String snapshot)
    {
        requireContainer();
        checkRequired(snapshot, "Blob must be specified when calling this method.", true);

        addOptionalHeader("If-Match", ifMatch.getText());
        // The lease id is sent only when no snapshot is targeted.
        if (this.snapshot.length() == 0)
            addOptionalHeader("x-ms-lease-id", leaseId.getText());
        BlobInfo info = new BlobInfo();
        fetchBlobProperties(snapshot, this.snapshot.getText(), info);
        setCopyProperties();

        // x-ms-blob-committed-block-count is returned only for append blobs. For other blob types
        // the header is absent and the parsed count depends on parseLong.
        appendedBlockCount = StringUtils.parseLong(getResponseHeader("x-ms-blob-committed-block-count"), -1L);

        this.blobs.clear();
        this.blobs.add(info);

        metadataEntries.clear();
        collectMetadata(metadataEntries);

        onTableDefined(info.getName(), info
            .getContainer(), info
            .getBlobType(), info
            .getSnapshot(), info
            .getContentLength(), info
            .getContentType(), info
            .getCreationTime(), info
            .getLastModified(), info
            .getETag(), info
            .isDeleted(), info
            .isLeaseLocked(), info
            .getLeaseState());


        Object source = null;
        for (int i = 0; i < metadataEntries.size(); i++)
        {
            MetadataEntry entry = (MetadataEntry)metadataEntries.get(i);

            onConstraintDefined(containerName.getText(), info
                .getName(), info
                .getSnapshot(), entry
                .getName(), entry
                .getValue());
        }
    }

    /**
     * Fetches container properties. It replaces containers with that single entry, reloads
     * metadataEntries, and raises one index event and one constraint event per metadata entry.
     */
    public void getContainerInfo()
    {
        requireContainer();

        TextBuffer3 subBody = new TextBuffer3();
        buildUrl(containerName.getText(), "", subBody);
        addQueryParam("restype", "container");
        addOptionalHeader("x-ms-lease-id", leaseId.getText());
        submit(subBody.getText(), 3, "", true);

        ContainerInfo info = new ContainerInfo();
        fillContainerProperties(containerName.getText(), info);

        containers.clear();
        metadataEntries.clear();
        containers.add(info);

        collectMetadata(metadataEntries);

        onIndexDefined(info
            .getName(), info.getLastModified(), info
            .getETag(), info
            .isLeaseLocked(), info
            .getLeaseState());


        Object source = null;
        for (int i = 0; i < metadataEntries.size(); i++)
        {
            MetadataEntry entry = (MetadataEntry)metadataEntries.get(i);

            onConstraintDefined(info.getName(), "", "", entry.getName(), entry
                .getValue());
        }
    }

    /**
     * Lists one page of blobs in the container and stores the next-page token in marker. Call
     * again while getMarker() is non-empty to fetch further pages.
     */
    public void listBlobs()
    {
        requireContainer();
        TextBuffer3 subBody = new TextBuffer3();
        buildUrl(containerName.getText(), "", subBody);
        addQueryParam("restype", "container");
        addQueryParam("comp", "list");
        addQueryParamIfSet("marker", marker.getText());
        addQueryParamIfSet("prefix", prefix.getText());
        addQueryParamIfSet("delimiter", delimiter.getText());
        // maxResults of -1 means "server default", so the parameter is sent only for positive
        // values.
        addQueryParamIf(maxResults > 0, "maxresults", maxResults);
        StringList2 includes = new StringList2();
        if (includeSoftDeleted)
        {
            includes.add("deleted");
        }

        if (includeMetadata)
        {
            includes.add("metadata");
        }

        if (includeSnapshots)
        {
            includes.add("snapshots");
        }

        if (includeUncommittedBlobs)
        {
            includes.add("uncommittedblobs");
        }

        scratch.clear();
        for (int i = 0; i < includes.size(); i++)
        {
            if (i > 0)
                scratch.append(",");
            scratch.append(includes.get(i));
        }
        addQueryParamIfSet("include", scratch.getText());

        submit(subBody.getText(), 1, "", true);
        // A new listing, meaning an empty marker, always starts from an empty list. Later pages
        // append to earlier ones only when appendResults is set. The prefix list is handled
        // the same way, driven by storePrefixList.
        if ((!appendResults) || (marker.length() == 0))
            blobs.clear();
        if ((!storePrefixList) || (marker.length() == 0))
        {
            prefixes.clear();
        }
        parseBlobListing();
        // If the response has no NextMarker, marker is cleared, which signals that this was the
        // last page.
        if (!readXPathValue("/EnumerationResults/NextMarker", marker))
            marker.clear();
    }

    private String putBlockFromUrl(String file, String id, String URL)
    {
        requireContainer();
        checkRequired(file, "BlockBlob must be specified when calling this method.", true);
        requireValue(id, "BlockId must be specified when calling this method.");
        requireValue(URL, "The CopySourceURL property must be set before calling this method.");

        copySource.setText(URL);
        putBlock(file, id, scratch, null, true);
        copySource.setText("");

        return scratch.getText();
    }

    private void buildUrl(String action, String blob, TextBuffer3 output)
    {
        // Without an account name no host can be formed, so this fails before any request is
        // queued.
        if (accountName.length() == 0)
            throw new SshException(603, "Account must be set.");
        output.setText(useHttps ? "https://" : "http://");
        output.append(accountName.getText());
        output.append(".blob");
        output.append(endpointSuffix.getText());
        // An endpoint given as a URL (an emulator's http://host:port/account) is the whole base
        if (endpointSuffix.indexOf("://") >= 0)
            output.setText(endpointSuffix.getText());
        output.append('/');

        if (lengthOf(action) > 0)
        {
            output.append(action);

            if (lengthOf(blob) > 0)
            {
                output.append('/');
                RequestSigner.appendEncodedPath(blob, output);
            }
        }
        appendSharedAccessSignature(output);
    }

    /**
     * Rebuilds the raw HTTP response (status line, headers, body) and parses it as multipart. Each
     * part's status code is then checked against 202, the status a subrequest gets when its delete
     * is accepted.
     */
    private void verifyBatchResponse(Vector blobVector)
    {
        BatchRequestBuilder b = new BatchRequestBuilder(null, config);
        TextBuffer3 text = new TextBuffer3();
        b.setMaxParts(256);

        text
            .append(super.getStatusLine() + "\r\n");
        Vector responseHeaders = getResponseHeaders();
        for (int i = 0; i < responseHeaders.size(); i++)
        {
            ResponseHeader header = (ResponseHeader)responseHeaders.get(i);
            text.append(header.getName() + ": " + header.getValue() + "\r\n");
        }
        text.append("\r\n" + StringUtil.bytesToString(getResponseData()));

        b.load(text.getBytes());
        b.parse();

        int fmapSize = b.partCount();
        TextBuffer3 error = new TextBuffer3();

        if (fmapSize != blobVector.size())
        {
            error.setFormatted("Batch delete mismatch: expected %d, got %d.", new Object[] { 
                    Integer.valueOf(fmapSize), Integer.valueOf(blobVector.size()) });

            throw new SshException(0, error.getText());
        }
        boolean failed = false;
        for (int i = 0; i < b.partCount(); i++)
        {
            TextBuffer3 blob = (TextBuffer3)blobVector.get(i);

            TextBuffer3 resp = new TextBuffer3();
            resp.setText(b.getPart(i).getText());

            // Each part begins with an HTTP status line: version, code, reason
            TextBuffer3 code = new TextBuffer3();
            TextBuffer3 reason = new TextBuffer3();
            // This relies on each part starting with "HTTP/1.1 <code> <reason>\r\n". For example,
            // "HTTP/1.1 404 The specified blob does not exist." gives code 404 and the rest as the
            // reason.
            int sp1 = resp.indexOf(' ');
            int sp2 = resp.indexOf(' ', sp1 + 1);
            int crlf = resp.indexOf("\r\n");

            code.append(resp);
            reason.append(resp);
            code.keepRange(sp1 + 1, sp2);
            reason.keepRange(sp2 + 1, crlf);

            // Each failure is reported through fireError at once. The accumulated text is thrown
            // only after all parts have been examined, so every failed blob appears in the final
            // message.
            if (code.toInt() != 202)
            {
                failed = true;
                error.appendFormatted("Failed to delete blob '%s'. Details: %s %s.\n", new Object[] {
                        blob.getText(), code.getText(), reason.getText() });

                onError(code.toInt(), error.getText(), "Error");
            }
        }
        if (failed)
        {
            throw new SshException(600, error.getText());
        }
    }

    /**
     * Splits a comma-separated list of blob names into blobVector. An empty input leaves
     * blobVector untouched, and any empty name between commas raises an error instead of being
     * skipped.
     */
    private void parseBlobList(String blobList, Vector blobVector)
    {
        if (lengthOf(blobList) == 0)
            return;
        StringList2 names = new StringList2();
        split(blobList, ",", names);

        if (names.size() == 0)
        {
            throw new SshException(202, "Malformed blob list string.");
        }

        blobVector.clear();
        for (int i = 0; i < names.size(); i++)
        {
            TextBuffer3 blob = new TextBuffer3();
            blob.setText(names.get(i));

            if (blob.length() > 0)
            {
                blobVector.add(blob);
            }
            else
            {
                throw new SshException(202, "Blob name can not be empty.");
            }
        }
    }

    /**
     * Returns value unchanged when no custom date format is set or the value is empty. Otherwise
     * the value is parsed with format and rendered with customFormat.
     */
    private String encryptPath(String value, String format, TextBuffer3 customFormat)
    {
        if ((customFormat.length() == 0) || (value.length() == 0))
        {
            return value;
        }

        return new DateFormatter(value, format).format(customFormat.getText());
    }

    protected void fetchBlobProperties(String container, String snapshot, BlobInfo blob)
    {
        TextBuffer3 url = new TextBuffer3();
        buildUrl(containerName.getText(), container, url);
        addQueryParamIfSet("snapshot", snapshot);
        submit(url.getText(), 3, "", true);
        fillBlobProperties(container, snapshot, blob);
    }

    /**
     * A missing or unknown type maps to 0, and 0 is the block blob type.
     */
    private int parseBlobType(String type)
    {
        if (compareIgnoreCase(type, "AppendBlob") == 0)
            return 2;
        if (compareIgnoreCase(type, "PageBlob") == 0)
        {
            return 1;
        }

        return 0;
    }

    /**
     * Lease states map as follows: leased 1, expired 2, breaking 3, broken 4. Anything else,
     * including "available" or a missing header, maps to 0.
     */
    private int parseLeaseState(String type)
    {
        if (compareIgnoreCase(type, "broken") == 0)
            return 4;
        if (compareIgnoreCase(type, "breaking") == 0)
            return 3;
        if (compareIgnoreCase(type, "expired") == 0)
            return 2;
        if (compareIgnoreCase(type, "leased") == 0)
            return 1;
        return 0;
    }

    /**
     * "container" maps to 2 and "blob" to 1. A missing header maps to 0, which means no public
     * access.
     */
    private int parseResourceType(String type)
    {
        if (compareIgnoreCase(type, "container") == 0)
            return 2;
        if (compareIgnoreCase(type, "blob") == 0)
            return 1;
        return 0;
    }

    /**
     * blob.reset() runs first so that values from an earlier response never survive into headers
     * absent from this one. The sequence number is read only for page blobs (type 1).
     */
    private void fillBlobProperties(String name, String snapshot, BlobInfo blob)
    {
        blob.reset();
        blob.setAccessTier(getResponseHeader("x-ms-access-tier"));
        blob.setAccessTierChangeTime(getResponseHeader("x-ms-access-tier-change-time"));
        blob.setAccessTierInferred(compareIgnoreCase("true", getResponseHeader("x-ms-access-tier-inferred")) == 0);
        blob.setArchiveStatus(getResponseHeader("x-ms-archive-status"));
        blob.setCacheControl(getResponseHeader("Cache-Control"));
        blob.setContainer(containerName.getText());
        blob.setContentDisposition(getResponseHeader("Content-Disposition"));
        blob.setContentEncoding(getResponseHeader("Content-Encoding"));
        blob.setContentLanguage(getResponseHeader("Content-Language"));
        blob.setContentLength(StringUtils.parseLong(getResponseHeader("Content-Length"), 0L));
        blob.setContentMd5(getResponseHeader("Content-MD5"));
        blob.setContentType(getResponseHeader("Content-Type"));
        blob.setCreationTime(getResponseHeader("x-ms-creation-time"));
        blob.setETag(getResponseHeader("ETag"));
        blob.setLeaseLocked(compareIgnoreCase("locked", getResponseHeader("x-ms-lease-status")) == 0);
        blob.setLeaseInfinite(compareIgnoreCase("infinite", getResponseHeader("x-ms-lease-duration")) == 0);
        blob.setLeaseState(parseLeaseState(getResponseHeader("x-ms-lease-state")));
        blob.setLastModified(encryptPath(getResponseHeader("Last-Modified"), "ddd, dd MMM yyyy HH':'mm':'ss 'GMT'", dateFormat));
        blob.setName(name);
        blob.setSnapshot(snapshot);
        blob.setBlobType(parseBlobType(getResponseHeader("x-ms-blob-type")));
        if (blob.getBlobType() == 1)
            blob.setSequenceNumber(StringUtils.parseLong(getResponseHeader("x-ms-blob-sequence-number"), 0L));
    }

    /**
     * Walks the EnumerationResults XML children with indexes starting at 1. Each Blob becomes a
     * BlobInfo that is reported through onTableDefined. Each BlobPrefix name is reported through
     * reportWarning and is stored only when storePrefixList is set.
     */
    private void parseBlobListing()
    {
        ByteBuffer3 container = new ByteBuffer3();

        // If the response omits ContainerName, the configured container name is used.
        if (!(hasXPath("/EnumerationResults") && tryGetAttribute(getAttributes(), "ContainerName", container)))
        {
            container.append(containerName);
        }
        selectXPath("/EnumerationResults/Blobs");
        int blobCount = getChildCount();
        TextBuffer3 fallbackProperties = new TextBuffer3();
        for (int i = 1; i <= blobCount; i++)
        {
            selectChild("/EnumerationResults/Blobs", i);
            if (compareIgnoreCase("Blob", getElementName()) == 0)
            {
                fallbackProperties.setText("/EnumerationResults/Blobs/[" + i + "]");

                BlobInfo blob = new BlobInfo();

                blob.setContainer(container.getText());
                if (hasXPath(fallbackProperties.getText() + "/Properties/AccessTier"))
                {
                    blob.setAccessTier(getText());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/AccessTierChangeTime"))
                {
                    blob.setAccessTierChangeTime(getText());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/AccessTierInferred"))
                {
                    blob.setAccessTierInferred(xBoolean());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/ArchiveStatus"))
                {
                    blob.setArchiveStatus(getText());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/Cache-Control"))
                {
                    blob.setCacheControl(getText());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/Content-Disposition"))
                {
                    blob.setContentDisposition(getText());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/Content-Encoding"))
                {
                    blob.setContentEncoding(getText());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/Content-Language"))
                {
                    blob.setContentLanguage(getText());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/Content-Length"))
                {
                    blob.setContentLength(xLong());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/Content-MD5"))
                {
                    blob.setContentMd5(getText());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/Content-Type"))
                {
                    blob.setContentType(getText());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/Creation-Time"))
                {
                    blob.setCreationTime(getText());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/Etag"))
                {
                    blob.setETag(getText());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/LeaseStatus"))
                {
                    blob.setLeaseLocked(compareIgnoreCase("locked", getText()) == 0);
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/LeaseDuration"))
                {
                    blob.setLeaseInfinite(compareIgnoreCase("infinite", getText()) == 0);
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/LeaseState"))
                {
                    blob.setLeaseState(parseLeaseState(getText()));
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/RemainingRetentionDays"))
                {
                    blob.setRetentionDaysLeft(xInt());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/Last-Modified"))
                {
                    blob.setLastModified(encryptPath(getText(), "ddd, dd MMM yyyy HH':'mm':'ss 'GMT'", dateFormat));
                }
                if (hasXPath(fallbackProperties.getText() + "/Name"))
                {
                    blob.setName(getText());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/x-ms-blob-sequence-number"))
                {
                    blob.setSequenceNumber(xLong());
                }
                if (hasXPath(fallbackProperties.getText() + "/Snapshot"))
                {
                    blob.setSnapshot(getText());
                }
                if (hasXPath(fallbackProperties.getText() + "/Deleted"))
                {
                    blob.setDeleted(xBoolean());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/DeletedTime"))
                {
                    blob.setDeletedTime(getText());
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/BlobType"))
                {
                    blob.setBlobType(parseBlobType(getText()));
                }
                if (hasXPath(fallbackProperties.getText() + "/Properties/ResourceType"))
                {
                    blob.setResourceType(getText());
                }
                blobs.add(blob);
                onTableDefined(blob
                    .getName(), blob.getContainer(), blob
                    .getBlobType(), blob
                    .getSnapshot(), blob
                    .getContentLength(), blob
                    .getContentType(), blob
                    .getCreationTime(), blob
                    .getLastModified(), blob
                    .getETag(), blob
                    .isDeleted(), blob
                    .isLeaseLocked(), blob
                    .getLeaseState());

                // Metadata is read only when it was requested with include=metadata. Entries named
                // x-ms-invalid-name are skipped.
                if ((includeMetadata) && (hasXPath(fallbackProperties.getText() + "/Metadata")) && 
                    (getChildCount() > 0))
                {
                    // The selection path is switched to the Metadata node before the loop, and
                    // fallbackProperties is not used for this blob again afterwards.
                    fallbackProperties.append("/Metadata");
                    int metaCount = getChildCount();
                    for (int j = 1; j <= metaCount; j++)
                    {
                        selectChild(fallbackProperties.getText(), j);

                        if (compareIgnoreCase("x-ms-invalid-name", getElementName()) != 0)
                        {
                            onConstraintDefined(blob
                                .getContainer(), blob.getName(), blob
                                .getSnapshot(), getElementName(), getText());
                        }
                    }
                }
            }
            else if (compareIgnoreCase("BlobPrefix", getElementName()) == 0)
            {
                selectChildPath("/EnumerationResults/Blobs", i, "/Name");
                if (storePrefixList)
                {
                    prefixes.add(getText());
                }
                reportWarning(getText());
            }
        }
    }

    private void fillContainerProperties(String name, ContainerInfo container)
    {
        container.reset();
        container.setETag(getResponseHeader("ETag"));
        container.setHasImmutabilityPolicy(compareIgnoreCase("true", getResponseHeader("x-ms-has-immutability-policy")) == 0);
        container.setHasLegalHold(compareIgnoreCase("true", getResponseHeader("x-ms-has-legal-hold")) == 0);
        container.setLeaseLocked(compareIgnoreCase("locked", getResponseHeader("x-ms-lease-status")) == 0);
        container.setLeaseInfinite(compareIgnoreCase("infinite", getResponseHeader("x-ms-lease-duration")) == 0);
        container.setLeaseState(parseLeaseState(getResponseHeader("x-ms-lease-state")));
        container.setLastModified(encryptPath(getResponseHeader("Last-Modified"), "ddd, dd MMM yyyy HH':'mm':'ss 'GMT'", dateFormat));
        container.setName(name);
        container.setPublicAccess(parseResourceType(getResponseHeader("x-ms-blob-public-access")));
    }

    private void setCopyProperties()
    {
        copyId.setText(getResponseHeader("x-ms-copy-id"));
        copyProgress.setText(getResponseHeader("x-ms-copy-progress"));
        copyStatus.setText(getResponseHeader("x-ms-copy-status"));
        copyStatusDescription.setText(getResponseHeader("x-ms-copy-status-description"));
    }

    /**
     * Collects every response header that starts with x-ms-meta-. The 10-character prefix is
     * removed, so "x-ms-meta-owner" becomes the entry "owner".
     */
    private void collectMetadata(Vector items)
    {
        TextBuffer3 name = new TextBuffer3();
        Vector headers = getResponseHeaders();
        for (int i = 0; i < headers.size(); i++)
        {
            ResponseHeader header = (ResponseHeader)headers.get(i);
            name.setText(header.getName());

            if (name.startsWith("x-ms-meta-"))
            {
                name.removePrefix(10);
                MetadataEntry e = new MetadataEntry();

                e.setName(name.getText());
                e.setValue(header.getValue());
                items.add(e);
            }
        }
    }

    /**
     * Uploads one block for a block blob. The source is a remote URL when isUrl is set, the given
     * buffer when it is non-null, and the current upload body otherwise. With autoAddBlocks on,
     * the block's original id is added to blockList as type 1.
     */
    private void putBlock(String url, String blockId, TextBuffer3 encodedId, TextBuffer4 buffer, boolean isUrl)
    {
        TextBuffer3 tempUrl = new TextBuffer3();
        buildUrl(containerName.getText(), url, tempUrl);

        addQueryParam("comp", "block");
        encodedId.clear();
        // With encodeBlockIds on, the id is encoded before it goes into the query, and the encoded
        // form is returned to the caller through encodedId.
        if (encodeBlockIds)
        {
            encodedId.setText(blockId);
            encodedId.encode();
        }
        else
        {
            encodedId.setText(blockId);
        }

        addQueryParam("blockid", encodedId.getText());
        addOptionalHeader("x-ms-lease-id", leaseId.getText());
        if (isUrl)
        {
            addHeader("x-ms-copy-source", copySource.getText());
            // copySourceRange holds the range without its unit. For example, "0-511" is sent as
            // "bytes=0-511".
            if (copySourceRange.length() > 0)
            {
                TextBuffer3 encodedRange = new TextBuffer3();

                encodedRange
                    .setFormatted("bytes=%s", new Object[] { copySourceRange.getText() });

                addHeader("x-ms-source-range", encodedRange
                    .getText());
            }
            sendRequest(tempUrl.getText(), 5, null, 0, false);
        }
        else
        {
            if (buffer != null)
            {
                sendRequest(tempUrl.getText(), 5, buffer.getBytes(), buffer.length(), false);
            }
            else
            {
                uploadContent(tempUrl.getText(), false);
            }
        }

        // The unencoded id is added to blockList, so later list handling must encode it the same
        // way putBlock did.
        if (autoAddBlocks)
            addBlock(blockId, 1);
    }

    /**
     * Sends the current body as the request's content, its length set for the signature. The
     * spooling of an upload stream to a temporary file (autoFetch) needs the upload source stream
     * and temporary-file setting of a component base this client does not have; the body is always
     * sent from memory.
     */
    private void uploadContent(String url, boolean autoFetch)
    {
        bytesUploaded = 0L;
        long bodyContentLength = body.length();
        try
        {
            setContentLength(bodyContentLength);
            sendRequest(url, 5, body
                .getBytes(), body.length(), false);
        }
        finally
        {
            endUpload();
        }
    }

    /** Adds a header to the next request when value is not empty. */
    private void addOptionalHeader(String name, String value)
    {
        if (lengthOf(value) > 0)
            addHeader(name, value);
    }

    /** Adds a name/value pair (a header or query parameter to sign) to list. */
    private static void addPair(Vector list, String name, String value)
    {
        HeaderPair pair = new HeaderPair();
        pair.setName(name);
        pair.setValue(value);
        list.add(pair);
    }

    private void requireContainer()
    {
        if (containerName.length() == 0)
            throw new SshException(604, "The Container property must be set before calling this method.");
    }

    /**
     * Uploads one chunk as a block with a generated id. Block-id encoding and auto-adding are
     * forced on for this call, so each chunk is recorded in blockList. The caller's settings are
     * restored afterwards even if the upload throws.
     */
    @Override
    protected void uploadBlock(ByteBuffer4 block, long offset)
    {
        TextBuffer4 buffer = new TextBuffer4();
        buffer.setBytes(block.toBytes());
        boolean autoAdd = autoAddBlocks;
        boolean uuencode = encodeBlockIds;
        encodeBlockIds = true;
        autoAddBlocks = true;
        try
        {
            TextBuffer3 encodedBlockUuid = new TextBuffer3();
            encodedBlockUuid.setText(java.util.UUID.randomUUID().toString());
            putBlock(blobName.getText(), encodedBlockUuid
                .getText(), scratch, buffer, false);

            bytesUploaded += (long)buffer.length();
        }
        finally
        {
            autoAddBlocks = autoAdd;
            encodeBlockIds = uuencode;
        }
    }

    /**
     * Copies the headers vector into the query parameters. With metaOnly set, a name already
     * queued is not added again.
     */
    private void applyExtraParams(boolean metaOnly)
    {
        for (int i = 0; i < headers.size(); i++)
        {
            HeaderEntry header = (HeaderEntry)headers.get(i);

            if ((!metaOnly) || (!containsKey(queryParams, header
                .getName())))
            {
                addQueryParam(header.getName(), header
                    .getValue());
            }
        }
    }

    /**
     * Accepts a SAS with or without a leading '?' or URL part and keeps only the text after the
     * first '?'. It is joined with '&' when the URL already has a query.
     */
    private void appendSharedAccessSignature(TextBuffer3 url)
    {
        if (lengthOf(getSharedAccessSignature()) > 0)
        {
            TextBuffer3 queryString = new TextBuffer3();
            queryString.setText(getSharedAccessSignature());

            int qpos = queryString.indexOf('?');
            if (qpos > -1)
                queryString.removePrefix(qpos + 1);
            if (url.indexOf('?') == -1)
                url.append("?");
            else
                url.append("&");

            url.append(queryString.getText());
        }
    }

    /**
     * Builds the final request URL into sasParams from the given URL plus the queued query
     * parameters. Any query string already on the URL is split off and re-added through
     * addQueryParam, so every parameter is emitted, and signed, from the single queryParams list.
     */
    private void buildRequestUrl(String url, TextBuffer3 sasParams)
    {
        sasParams.setText(url);
        sasParams.strip();

        // Query parameters already in the URL are moved into the parameter list
        int qpos = sasParams.indexOf('?');
        if (qpos > -1)
        {
            StringList2 pairList = new StringList2();
            split(sasParams.substringFrom(qpos + 1), "&", pairList);

            sasParams.keepRange(0, qpos);

            TextBuffer3 entry = new TextBuffer3();
            TextBuffer3 value = new TextBuffer3();
            for (int i = 0; i < pairList.size(); i++)
            {
                entry.setText(pairList.get(i));

                int epos = entry.indexOf('=');
                // A pair with no '=' or with '=' as its last character is queued with an empty
                // value. For example, "comp" and "comp=" both become the name "comp" with an empty
                // value.
                if ((epos < 0) || (epos >= entry.length() - 1))
                {
                    value.clear();
                }
                else
                {
                    // A pair that starts with '=' and has text after it, such as "=x", has no name
                    // and is dropped without being queued.
                    if (epos <= 0) continue;
                    value.setText(entry.substringFrom(epos + 1));

                    // Values are URL-decoded here because the loop below encodes every name and
                    // value again. Skipping the decode would double-encode any value that arrived
                    // already encoded.
                    value.urlDecode();
                    entry.keepRange(0, epos);
                }

                addQueryParam(entry
                    .getText(), value
                    .getText());
            }
        }

        for (int i = 0; i < queryParams.size(); i++)
        {
            HeaderPair header = (HeaderPair)queryParams.get(i);

            // The first parameter opens the query with '?' and the rest are joined with '&'. The
            // base URL's own query was cut off above, so this never produces a second '?'.
            sasParams.append(i > 0 ? '&' : '?');
            sasParams.appendEncoded(header.getName());
            sasParams.append('=');
            sasParams.appendEncoded(header.getValue());
        }
    }

    /**
     * Adds x-ms-version, then parses rawHeaders as CRLF-separated "Name: value" lines. Anything
     * before the first colon-bearing line is ignored because no header exists yet to continue.
     */
    private void buildRequestHeaders()
    {
        TextBuffer3 lineBuffer = new TextBuffer3();
        addHeader("x-ms-version", apiVersion.getText());

        DelimitedTokenizer st = new DelimitedTokenizer();
        HeaderPair now = null;
        st.setInput(rawHeaders.getText(), "\r\n");
        st.setSkipDelimiters(true);
        while (st.hasMoreTokens())
        {
            lineBuffer.setText(st.nextToken());
            int colonPos = lineBuffer.indexOf(':');
            if (colonPos >= 0)
            {
                now = new HeaderPair();
                now.setName(lineBuffer.getText(), colonPos);
                lineBuffer.removeHead(colonPos + 1);
                lineBuffer.trim();
                now.setValue(lineBuffer.getText());
                headerList.add(now);
            }
            else if (now != null)
            {
                // A line without a colon continues the previous header
                lineBuffer.trim();
                now.appendValue(" ");
                now.appendValue(lineBuffer.getText());
            }
        }
    }

    /**
     * The computed Authorization value is stored through the base class's request-body-override
     * slot, which the base sends as the authorization. The class's own requestBodyOverride field
     * stays unchanged.
     */
    private void signRequest(int method, String bodyOverride)
    {
        TextBuffer3 authBuffer = new TextBuffer3();

        computeAuthorization(method, bodyOverride, queryParams, headerList, false, authBuffer);

        super.setAuthorization(authBuffer.getText());
    }

    /**
     * Produces the Authorization value for one request. An explicit requestBodyOverride wins over
     * everything. Next comes a token held by logHandler. Shared Key signing with the account name
     * and key is used only when neither is set.
     */
    private void computeAuthorization(int method, String path, Vector xMsHeaders, Vector headers, boolean subQueries, TextBuffer3 out)
    {
        if (requestBodyOverride.length() == 0)
        {
            if (lengthOf(logHandler.getToken()) > 0)
            {
                out.setText(logHandler.getToken());
                return;
            }

            ByteBuffer3 verb = new ByteBuffer3();
            TextBuffer3 mru_extra = new TextBuffer3();
            getMethodName(method, verb);

            // Batch subrequests carry no body, so the signed content length is forced to 0.
            // Otherwise the outer request's length would leak into each part's signature.
            if (subQueries)
            {
                signer.setContentLength(0L);
            }

            signer.setCredentials(accountName
                .getText(), accountKey.getText());

            signer.sign(verb.getText(), path, xMsHeaders, headers, mru_extra);

            out.setText(mru_extra.getText());
        }
        else
        {
            out.setText(requestBodyOverride.getText());
        }
    }

    /**
     * Serialises requestHeaders into the base class's raw header text, one "Name: value\r\n" line
     * each.
     */
    private void applyRequestHeaders()
    {
        TextBuffer3 lineBuffer = new TextBuffer3();
        HeaderPair now = null;
        for (int i = 0; i < headerList.size(); i++)
        {
            now = (HeaderPair)headerList.get(i);

            lineBuffer.append(now.getName());
            lineBuffer.append(": ");
            lineBuffer.append(now.getValue());
            lineBuffer.append("\r\n");
        }
        super.setOtherHeaders(lineBuffer.getText());
    }

    /**
     * The order is fixed: extra parameters, then the URL, then headers, then the signature, then
     * raw headers, then the body. The signature covers the final URL, the query parameters and the
     * request headers, so all of them must be complete before signRequest runs.
     */
    @Override
    protected void sendData(String blob, int method, byte[] buffer, int count, boolean forceErrorResponse)
    {
        // A negative count means "send the whole buffer". In that case buffer must not be null.
        if (count < 0)
            count = buffer.length;

        // A refreshed token is used only when no explicit override is set and no account key
        // exists. With an account key the request is signed with Shared Key instead.
        if ((logHandler.isEnabled()) && (logHandler.needsRefresh()) && (requestBodyOverride.length() == 0) && 
            (accountKey.length() == 0))
        {
            logHandler.refresh(false);
            super.setAuthorization(logHandler.getToken());
        }

        try
        {
            TextBuffer3 authEncoded = new TextBuffer3();

            applyExtraParams(false);
            buildRequestUrl(blob, authEncoded);
            buildRequestHeaders();

            // The signer is given a content length only for a non-empty body. Zero keeps whatever
            // length the caller already set on the signer; uploadContent, for example, sets it
            // before a streamed send.
            if (count > 0)
                signer.setContentLength(count);
            signRequest(method, authEncoded.getText());

            applyRequestHeaders();

            super.setRequestUrl(authEncoded.getText());
            setRequestData(buffer, 0, count);

            performRequest(method, forceErrorResponse);

            // The status and headers of the response go to the listeners.
            onCode(StringUtils.toInt(extractStatusCode(getStatusLine()), 0));
            Vector responseHeaders = getResponseHeaders();
            for (int i = 0; i < responseHeaders.size(); i++)
            {
                ResponseHeader header = (ResponseHeader)responseHeaders.get(i);
                onHeader(header.getName(), header.getValue());
            }
        }
        finally
        {
            if (!persistent)
                closeConnection();
            clearRequest();
            resetResponseFields();
        }
    }

    /**
     * Clears the per-request override, response text, raw headers and status text after every
     * request. A one-off authorization or header set is therefore never reused.
     */
    @Override
    protected void resetResponseFields()
    {
        super.resetResponseFields();

        super.setAuthorization("");
        super.setOtherHeaders("");
    }

    /**
     * Throws only when the response carries x-ms-error-code. AuthenticationFailed maps to error
     * 603 so callers can tell credential problems from other server errors, which map to 600.
     */
    @Override
    protected void checkErrorHeader()
    {
        String errorCode = getResponseHeader("x-ms-error-code");
        if (lengthOf(errorCode) <= 0)
            return;
        TextBuffer3 message = new TextBuffer3();
        try
        {
            message.setFormatted("Server Error [%s]: ", new Object[] { errorCode });

            // The reason phrase of the status line ("HTTP/1.1 403 Server failed to authenticate").
            String statusLine = getStatusLine();
            int reasonStart = statusLine.indexOf(' ', statusLine.indexOf(' ') + 1);
            message.append(reasonStart > 0 ? statusLine.substring(reasonStart + 1) : statusLine);
        }
        catch (Exception e) {}
        if (message.length() > 0)
        {
            if (message.contains("AuthenticationFailed"))
            {
                throw new SshException(603, message
                    .getText());
            }
            throw new SshException(600, message
                .getText());
        }
    }

    /**
     * Builds the message from the XML error body: code, message, and any reason, header name or
     * query parameter name. A body that does not parse as XML returns without throwing, which
     * leaves error handling to the caller.
     */
    @Override
    protected void parseErrorBody(ByteBuffer3 body)
    {
        TextBuffer3 message = new TextBuffer3();

        resetParser();
        try
        {
            responseParser.setInput(body.getText());
            responseParser.parseInput();

            selectXPath("/Error/Code");

            message.setFormatted("Server Error [%s]", new Object[] { getText() });

            if (hasXPath("/Error/Message"))
            {
                message.append(": ");
                message.append(getText());
            }

            if (hasXPath("/Error/Reason"))
            {
                message.append(" (Reason: ");
                message.append(getText());
                message.append(')');
            }

            if (hasXPath("/Error/HeaderName"))
            {
                message.append(" (HeaderName: ");
                message.append(getText());
                message.append(')');
            }

            if (hasXPath("/Error/QueryParameterName"))
            {
                message.append(" (QueryParameterName: ");
                message.append(getText());
                message.append(')');
            }
        }
        catch (Exception e) {
            return;
        }
        
        if (message.contains("AuthenticationFailed"))
        {
            throw new SshException(603, message
                .getText());
        }
        throw new SshException(600, message
            .getText());
    }

    // ---- connection settings: firewall, proxy and certificates ----

    /** Starts the firewall settings afresh. */
    public void enableFirewall()
    {
        setFirewall(new FirewallSettings());
    }

    public void setFirewallType(int type)
    {
        getFirewall().setType(type);
    }

    public void setFirewallHost(String host)
    {
        getFirewall().setHost(host);
    }

    public void setFirewallPort(int port)
    {
        getFirewall().setPort(port);
    }

    public void setFirewallUser(String user)
    {
        getFirewall().setUser(user);
    }

    public void setFirewallPassword(String password)
    {
        getFirewall().setPassword(password);
    }

    /** The proxy at server:port; it replaces the proxy settings made before. */
    public void setProxy(String server, int port)
    {
        setProxy(new ProfileProvider(server, port));
    }

    /** The proxy authentication scheme by name: BASIC, DIGEST, PROPRIETARY, NONE, NTLM or NEGOTIATE. */
    public void setProxyAuthScheme(String scheme)
    {
        String[] schemes = { "BASIC", "DIGEST", "PROPRIETARY", "NONE", "NTLM", "NEGOTIATE" };
        for (int i = 0; i < schemes.length; i++)
        {
            if (schemes[i].equalsIgnoreCase(scheme))
            {
                getProxy().setScheme(i);
                return;
            }
        }
        throw new SshException("The Enum string value '" + scheme + "' is invalid.");
    }

    public void setProxyUser(String user)
    {
        getProxy().setUsername(user);
    }

    public void setProxyPassword(String password)
    {
        getProxy().setPassword(password);
    }

    public void setProxySslType(int type)
    {
        getProxy().setMode(type);
    }

    public void setClientCert(int storeType, String store, String password, String subject)
    {
        setClientCert(new Certificate2(storeType, store, password, subject));
    }

    /** The server certificate accepted (encoded or a file); it replaces one set before. */
    public void setServerCertFile(String certificate)
    {
        setServerCert(new Certificate2(certificate));
    }

    /** The server certificate accepted, from a certificate store. */
    public void setServerCert(int storeType, String store, String password, String subject)
    {
        setServerCert(new Certificate2(storeType, store, password, subject));
    }

    /** Adds a listener of the component's events (status, headers, data, log lines). */
    public void addEventListener(EventSink eventListener)
    {
        if (eventListener != null && !eventListeners.contains(eventListener))
            eventListeners.add(eventListener);
    }

    /**
     * Each event callback below forwards only when a listener exists; otherwise it does nothing.
     * The transfer events also go to the listeners added with addEventListener.
     */
    @Override
    public void onCode(int status)
    {
        if (listener != null)
            listener.onCode(status);
        for (int i = 0; i < eventListeners.size(); i++)
            ((EventSink)eventListeners.get(i)).onCode(status);
    }

    @Override
    public void onMessage(int code, String message)
    {
        if (listener != null)
            listener.onMessage(code, message);
        for (int i = 0; i < eventListeners.size(); i++)
            ((EventSink)eventListeners.get(i)).onMessage(code, message);
    }

    @Override
    public void onHeader(String name, String value)
    {
        if (listener != null)
            listener.onHeader(name, value);
        for (int i = 0; i < eventListeners.size(); i++)
            ((EventSink)eventListeners.get(i)).onHeader(name, value);
    }

    @Override
    public void onError(int level, String message, String logType)
    {
        if (listener != null)
            listener.onError(level, message, logType);
        for (int i = 0; i < eventListeners.size(); i++)
            ((EventSink)eventListeners.get(i)).onError(level, message, logType);
    }

    @Override
    public void onTransfer(int direction, long transferred, long total, int percent)
    {
        if (listener != null)
            listener.onTransfer(direction, transferred, total, percent);
        for (int i = 0; i < eventListeners.size(); i++)
            ((EventSink)eventListeners.get(i)).onTransfer(direction, transferred, total, percent);
    }

    @Override
    public void onCount(int count)
    {
        if (listener != null)
            listener.onCount(count);
        for (int i = 0; i < eventListeners.size(); i++)
            ((EventSink)eventListeners.get(i)).onCount(count);
    }

    @Override
    public void onData(int direction, long transferred, int percent, byte[] data)
    {
        if (listener != null)
            listener.onData(direction, transferred, percent, data);
        for (int i = 0; i < eventListeners.size(); i++)
            ((EventSink)eventListeners.get(i)).onData(direction, transferred, percent, data);
    }

    @Override
    public void write(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept)
    {
        if (listener != null)
            listener.write(certEncoded, subject, issuer, status, accept);
        for (int i = 0; i < eventListeners.size(); i++)
            ((EventSink)eventListeners.get(i)).write(certEncoded, subject, issuer, status, accept);
    }

    @Override
    public void onMessage(String message)
    {
        if (listener != null)
            listener.onMessage(message);
        for (int i = 0; i < eventListeners.size(); i++)
            ((EventSink)eventListeners.get(i)).onMessage(message);
    }

    @Override
    public void onTableDefined(String host, String database, int type, String table, long rows, String system, String synonym, String description, String owner, boolean identityColumn, boolean virtual, int cols)
    {
        if (listener != null)
            listener.onTableDefined(host, database, type, table, rows, system, synonym, description, owner, identityColumn, virtual, cols);
    }

    @Override
    public void onIndexDefined(String host, String database, String table, boolean primaryKey, int cols)
    {
        if (listener != null)
            listener.onIndexDefined(host, database, table, primaryKey, cols);
    }

    @Override
    public void sendFlags(int msgtlen, int msgtextno, boolean[] veryFirst)
    {
        if (listener != null)
            listener.sendFlags(msgtlen, msgtextno, veryFirst);
    }

    @Override
    public void onConstraintDefined(String host, String database, String table, String conname, String isnull)
    {
        if (listener != null)
            listener.onConstraintDefined(host, database, table, conname, isnull);
    }

    @Override
    public void reportWarning(String warn)
    {
        if (listener != null)
            listener.reportWarning(warn);
    }
}
