package LorbeVel;

import java.util.StringTokenizer;
import java.util.Vector;

/** 
 * Proxy class for SharePoint DocumentLibrary operations.
 */
public class DocumentLibraryClient extends SharePointAuthenticator
{
    private DataSink3 connection = null;
    private TextBuffer2 library = new TextBuffer2();
    private TextBuffer2 rawEntry = new TextBuffer2();
    private TextBuffer2 subfolder = new TextBuffer2();
    private TextBuffer2 pagingId = new TextBuffer2();
    private TextBuffer2 viewScope = new TextBuffer2();
    private TextBuffer2 docMetaInfo = new TextBuffer2();
    private TextBuffer2 docComment = new TextBuffer2();
    private TextBuffer2 rowLimit = new TextBuffer2();
    private TextBuffer2 resolvedLibrary = new TextBuffer2();
    private TextBuffer2 viewId = new TextBuffer2();
    private TextBuffer2 lastModified = new TextBuffer2();
    private TextBuffer2 query = new TextBuffer2();
    private TextBuffer2 pagingPosition = new TextBuffer2();
    private boolean checkOutToLocal;
    private boolean useSoap;
    private boolean includeOrderById;
    private boolean includeFieldsWithViewId;
    private boolean allowTransferEventOnly;
    private boolean useDownloadPage;
    private int checkInType;
    private int documentIndex;
    private Vector rowValues = new Vector();
    private Vector documentFieldSets = new Vector();
    private TextBuffer2 responseBuffer = new TextBuffer2();
    private TextBuffer2 requestBuffer = new TextBuffer2();
    private TextBuffer2 requestUrl = new TextBuffer2();
    private TextBuffer2 libraryPath = new TextBuffer2();
    private TextBuffer2 serverUrl = new TextBuffer2();
    private TextBuffer2 versionUrl = new TextBuffer2();
    private TextBuffer2 outputRequested = new TextBuffer2();
    private boolean needsSetup;
    private boolean resolveLibraryNames;
    private boolean useDisplayNames;
    private boolean storeDocumentList;
    private StringList documentFileNames = new StringList();
    private StringList documentFileRefs = new StringList();
    private StringList documentCreatedDates = new StringList();
    private StringList documentModifiedDates = new StringList();
    private StringList documentAuthors = new StringList();
    private StringList documentCheckedOutBy = new StringList();
    private StringList documentSourceVersions = new StringList();
    private StringList documentIsFolders = new StringList();
    private OptionList documentFields = new OptionList();
    private int statusCode;
    private long rangeStart;
    public boolean busy;

    /** 
     * Constructs a DocumentLibraryClient without a pipeline.
     */
    public DocumentLibraryClient(Object connection) {
        this(connection, null);
    }

    /** 
     * Constructs a DocumentLibraryClient.
     *
     * @param connection the connection reference for callbacks
     */
    public DocumentLibraryClient(Object connection, Object pipeline) {
        super(pipeline);
        if (connection instanceof DataSink3) {
            this.connection = (DataSink3)connection;
        }
        initialize();
        resolveLibraryNames = true;
        checkOutToLocal = false;
        useSoap = false;
        checkInType = -1;
        storeDocumentList = false;
    }

    /** 
     * Sets the connection instance.
     */
    public void setConnection(DataSink3 connection) {
        this.connection = connection;
    }

    public DataSink3 getConnection() {
        return connection;
    }

    public String getEnvelopePrefix() {
        return serverUrl.getText();
    }

    /** 
     * Returns the library input.
     *
     * @return the library input
     */
    protected String buildErrorPaths() {
        return library.getText();
    }

    /** 
     * Resolve the library name to its path ID if contains funky characters.
     *
     * @return the resolved library name
     * @throws ODataException
     */
    private String resolveLibraryName() throws ODataException {
        // resolvedLibrary is cleared whenever the library name changes, so an empty buffer means
        // the current name has not been resolved yet.
        if (resolvedLibrary.length() == 0) {
             resolveDocumentUrl(library.getText(), resolvedLibrary);
             if (resolvedLibrary.length() == 0) {
                 resolvedLibrary.setText(library.getText());
             }
        }
        return resolvedLibrary.getText();
    }

    /** 
     * Sets the paging id value.
     */
    public void setPagingId(String pagingId) {
        // Keeps pagingPosition in step with the id. An empty id drops the whole position string,
        // so the next list request starts from the first page.
        this.pagingId.setText(pagingId);
        if (this.pagingId.length() == 0) {
            this.pagingPosition.clear();
        }
        else if (this.pagingPosition.length() > 0) {
            TextBuffer2 tempPosition = new TextBuffer2();
            // The 5 skips the length of "p_ID=". If the marker is missing, indexOf gives -1 and
            // pos becomes 4, so the first four characters are kept.
            int pos = this.pagingPosition.indexOf("p_ID=") + 5;
            tempPosition.setText(this.pagingPosition.getText());
            this.pagingPosition.keepRange(0, pos);
            this.pagingPosition.append(pagingId);
            // The tail search starts from the original value's p_ID offset, and only a later "&"
            // restores the remaining parameters. Otherwise the new id ends the string.
            pos = tempPosition.indexOfFrom("&", pos);
            if (pos > 0) {
                tempPosition.dropPrefix(pos);
                this.pagingPosition.append(tempPosition.getText());
            }
        }
        else {
            this.pagingPosition.append("Paged=TRUE&p_ID=");
            this.pagingPosition.append(pagingId);
        }
    }

    /** 
     * Initializes class instance.
     */
    @Override
    public void initialize() {
        super.initialize();
        serverUrl.clear();
        libraryPath.setText("");
        library.setText("");
        rawEntry.setText("");
        subfolder.setText("");
        pagingId.setText("");
        viewScope.setText("");
        rowValues.clear();
        documentFieldSets.clear();
        documentFields.clear();
        responseBuffer.setText("");
        requestBuffer.setText("");
        requestUrl.setText("");
        viewId.setText("");
        query.setText("");
        pagingPosition.clear();
        documentFileNames.clear();
        documentFileRefs.clear();
        documentCreatedDates.clear();
        documentModifiedDates.clear();
        documentAuthors.clear();
        documentCheckedOutBy.clear();
        documentSourceVersions.clear();
        documentIsFolders.clear();
        needsSetup = false;
        includeOrderById = true;
        useDisplayNames = false;
        includeFieldsWithViewId = false;
        allowTransferEventOnly = false;
        useDownloadPage = false;
        busy = false;
        statusCode = 0;
        rangeStart = 0;
        documentIndex = -1;
	    columnList.setText("LinkFilename,Created Date,Last Modified,Editor,CheckoutUser,owshiddenversion,FSObjType");
    }

    /** 
     * Parse SP HTTP response message.
     *
     * @param response http page returned from SP
     */
    private void parseResponse(String response) throws ODataException {
        if (textLength(response) == 0) {
            throw ErrorMessages2.createException("Request error, empty http response.");
        }
        // "&#" is rewritten to "&" before HTML unescaping, so numeric references come out in the
        // form the unescaper receives.
        String text = StringUtils.unescapeHtml(response.replaceAll("&#", "&"));
        TextBuffer2 msg = new TextBuffer2();
        msg.setText(text);
        TextBuffer2 tempBuffer = new TextBuffer2();
        tempBuffer.setText(text);
        int pos = tempBuffer.indexOf("<li>status=");
        // pos > 0 rather than >= 0: a marker at the very start of the text is treated as absent.
        if (pos > 0) {
            // 11 is the length of "<li>status=". The value runs to the next newline.
            tempBuffer.keepRange((pos + 11), tempBuffer.indexOfCharFrom('\n', pos));
            statusCode = tempBuffer.toInt();
        }
        else {
            statusCode = 0;
        }
        pos = msg.indexOf("msg=");
        if (pos > 0) {
            // 4 is the length of "msg=". The message runs up to the next newline and becomes the
            // exception text.
            msg.keepRange((pos + 4), msg.indexOfCharFrom('\n', pos));
            throw ErrorMessages2.createException(msg.getText());
        }
    }

    /** 
     * Sends the given request body and stores the response text.
     *
     * @param text request body
     * @param result result output text
     */
    private void computeTokenTimes(TextBuffer2 text, TextBuffer2 result) throws ODataException {
        super.resetRequest();
        setHttpMethod(1);
        setAuthUser(getUser());
        setAuthPassword(getPassword());
        setContentType("application/x-vermeer-urlencoded");
        setHeader("X-Vermeer-Content-Type", "application/x-vermeer-urlencoded");
        setResponseMode(0);
        applyRequestSettings();
        applyTransportSettings();
        // needsSetup is set to false after every send, so the source path or stream reuse below
        // applies to at most one request.
        if (needsSetup) {
            if (serverUrl.length() > 0) {
                setSourcePath(getEnvelopePrefix());
                setNewConnection(false);
            }
            else if (getDefaultStream() != null) {
                setStream(getDefaultStream());
                setNewConnection(false);
            }
        }
        setPostData(text.getBytes());
        if (siteUrl.length() > 0) {
            setUrl(siteUrl.getText());
            sendRequest(2);
        }
        else {
            TextBuffer2 auxURL = new TextBuffer2();
            auxURL.setText(webUrl.getText());
            // webUrl is concatenated directly, so it must already end with "/".
            auxURL.append("_vti_bin/_vti_aut/author.dll");
            setUrl(auxURL.getText());
            sendRequest(2);
        }
        result.setText(getResponseText());
        needsSetup = false;
    }

    /** 
     * Escapes square brackets not already preceded by a backslash.
     */
    private void noopHeaderHook(String inputStr, TextBuffer2 outputBuf) {
        int length = textLength(inputStr);
        for (int _i = 0; _i < length; _i ++) {
            char character;
            character = inputStr.charAt(_i);
            if ((character == '[' || character == ']')) {
                char prevChar;
                prevChar = (_i > 0 ? inputStr.charAt(_i - 1) : '\0');
                if (prevChar != '\\') {
                    outputBuf.appendChar('\\');
                }
            }
            outputBuf.appendChar(character);
        }
    }

    /** 
     * Downloads a file from the library.
     *
     * @param fileName the relative URL of the file to retrieve
     */
    public void sendAuthenticated(String fileName) throws ODataException {
        prepareLibrary();
        if (!outputRequested.contentEquals("DownloadDocument") && !allowTransferEventOnly) {
            if (serverUrl.length() == 0 && getStream() == null) {
                throw ErrorMessages2.createException("The input '{0}' must be specified.", "File");
            }
        }
        if (fileName.length() == 0) {
            throw ErrorMessages2.createException("The value of the {0} input provided is invalid.", "RemoteFile");
        }
        super.resetRequest();
        setHttpMethod(1);
        setAuthUser(getUser());
        setAuthPassword(getPassword());
        applyRequestSettings();
        applyTransportSettings();
        // Tracks whether a Range header was added so the finally block removes it. Otherwise it
        // would stick to later requests on this client.
        boolean rangeHeaderSpecified = false;
        if (rangeStart > 0) {
            // Produces an open-ended range such as "bytes=500", which asks for everything from
            // offset 500. A zero rangeStart requests the whole file.
            setHeader("Range", "bytes=" + rangeStart);
            rangeHeaderSpecified = true;
        }
        if (super.getStream() != null) {
            super.setStream(super.getStream());
        }
        else {
            super.setTargetPath(getEnvelopePrefix());
        }
        // A VersionURL setting overrides the computed URL. It is cleared after use, so it affects
        // only the next download.
        if (versionUrl.length() == 0) {
           requestUrl.setText(webUrl.getText());
           // Auth type 7, or the download page option, fetches through download.aspx with the
           // whole path URL-encoded as SourceUrl. Otherwise the file is addressed directly under
           // the library path.
           if (getAuthType() != 7 && !useDownloadPage) {
               requestUrl.appendEncodedPath(resolveLibraryName());
               requestUrl.append("/");
               requestUrl.appendEncodedPath(fileName);
           }
           else {
               requestUrl.append("_layouts/download.aspx?SourceUrl=");
               requestUrl.appendUrlEncoded(resolveLibraryName() + "/" + fileName);
           }
        }
        else {
            requestUrl.copyFrom(versionUrl);
        }
        // Redirects are not followed for downloads.
        followRedirects = false;
        setUrl(requestUrl.getText());
        setListener((Object)connection);
        try {
            sendRequest(1);
        }
        finally {
            // reset http headers
            if (rangeHeaderSpecified) {
                setHeader("Range", (String) null);
            }
        }
        if (versionUrl.length() > 0) {
            versionUrl.clear();
        }
        // Cleared only when sendRequest returns normally. After an exception the target path stays
        // set.
        super.setTargetPath(null);
    }

    /** 
     * Gets List Items.
     */
    public void getListItems()
		throws ODataException {
        TextBuffer2 soapRequest = new TextBuffer2();
        new TextBuffer2();
        TextBuffer2 queryOptions = new TextBuffer2();
        prepareLibrary();
        applyCredentials();
        buildSoapRequest("GetListItems", soapRequest);
        setRequestHeader2("listName", buildErrorPaths());
        setRequestHeader2("viewName", viewId.getText());
        if (query.length() > 0) {
            putHeader("query", query.getText());
        }
        else {
            // With no custom query and IncludeOrderById on, rows are ordered by ID, keeping page
            // order stable across paging.
            putHeader("query", includeOrderById ? ("<Query><OrderBy><FieldRef Name=\"ID\" /></OrderBy></Query>") : "");
        }
        TextBuffer2 viewFields = new TextBuffer2();
        buildViewFields(viewFields, useDisplayNames);
        // A view id normally supplies its own fields, so viewFields goes out empty unless
        // IncludeFieldsWithViewId forces it.
        putHeader("viewFields", includeFieldsWithViewId ? viewFields.getText() : viewId.length() > 0 ? "" : viewFields.getText());
        setRequestHeader2("rowLimit", rowLimit.getText());
        noopWithBuffer(queryOptions);
        putHeader("queryOptions", queryOptions.getText());
        setRequestHeader2("webID", "");
        // send request 
        setParseXml(true);
        processCookieHeader(listsService.getText(), soapRequest.getText() + "/listitems/rs:data/*/");
        // extract the paging id from the next-page position
        TextBuffer2 positionString = new TextBuffer2();
        // pagingId stays empty when the response has no further page, which tells callers the
        // listing is complete.
        pagingId.clear();
        pagingPosition.setText(selectResponseValue("ListItemCollectionPositionNext"));
        positionString.setText(pagingPosition.getText());
        if (positionString.indexOf("Paged=TRUE") > -1) {
            int i1 = positionString.indexOf("p_ID=") + 5;
            int i2 = positionString.indexOfFrom("&", i1); 
            // For "Paged=TRUE&p_ID=42&x=y" this keeps "42". With no trailing "&", the id runs to
            // the end of the string.
            positionString.keepRange(i1, ( i2 > 0 ? i2 : positionString.length()));
            pagingId.setText(positionString.getText());
        }
        // gather returned rows
        if (storeDocumentList) {
            documentFileNames.clear();
            documentFileRefs.clear();
            documentCreatedDates.clear();
            documentModifiedDates.clear();
            documentAuthors.clear();
            documentCheckedOutBy.clear();
            documentSourceVersions.clear();
            documentIsFolders.clear();
            documentFieldSets.clear();
        }
        documentIndex = -1;
        StringTokenizer columnTokens = new StringTokenizer(columnList.getText(), ",");
        StringList columnInternalNames = new StringList();
        StringList columnDisplayNames = new StringList();
        while (columnTokens.hasMoreTokens()) {
            String columnName = columnTokens.nextToken();
            TextBuffer2 encodedColumnName = new TextBuffer2();
            columnDisplayNames.add(columnName);
            // Unless display names are used, columns are matched by their encoded internal names,
            // while the display names stay the output keys.
            if (!useDisplayNames) {
                TextBuffer2 workingBuffer = new TextBuffer2();
                workingBuffer.setText(columnName);
                encodeFieldName(workingBuffer, encodedColumnName);
                columnInternalNames.add(encodedColumnName.getText());
            }
            else {
                columnInternalNames.add(columnName);
            }
        }
        for (int i = 0; i < responseRows.size(); i ++) { 
            currentRow = responseRows.get(i);
            new TextBuffer2();
            OptionList documentAndFields = new OptionList();
            // documentFields is refilled for each row, so after the loop it holds only the last
            // row.
            documentFields.clear();
            for (int idx = 0; idx < columnInternalNames.size(); idx ++) {
                TextBuffer2 fieldValue = new TextBuffer2();
                TextBuffer2 columnKey = new TextBuffer2();
                // try the ows_-prefixed column first
                columnKey.setText("ows_");
                columnKey.append(columnInternalNames.get(idx));
                extractFieldValue(columnKey.getText(), fieldValue);
                if (fieldValue.length() == 0) {
                    extractFieldValue(columnInternalNames.get(idx), fieldValue);
                }
                if (fieldValue.length() > 0) {
                    documentFields.add(columnDisplayNames.get(idx), fieldValue.getText());
                    if (storeDocumentList) {
                        documentAndFields.add(columnDisplayNames.get(idx), fieldValue.getText());
                    }
                }
            }
            TextBuffer2 linkFilename = new TextBuffer2();
            TextBuffer2 fileRef = new TextBuffer2();
            TextBuffer2 createdDate = new TextBuffer2();
            TextBuffer2 modifiedDate = new TextBuffer2();
            TextBuffer2 editor = new TextBuffer2();
            TextBuffer2 checkoutUser = new TextBuffer2();
            TextBuffer2 ovshiddenversion = new TextBuffer2();
            TextBuffer2 isFolder = new TextBuffer2();
            extractFieldValue("ows_LinkFilename", linkFilename);
            // Rows without LinkFilename fall back to NameOrTitle.
            if (linkFilename.length() == 0) {
                extractFieldValue("ows_NameOrTitle", linkFilename);
            }
            extractFieldValue("ows_FileRef", fileRef);
            extractFieldValue("ows_Created_x0020_Date", createdDate);
            extractFieldValue("ows_Last_x0020_Modified", modifiedDate);
            extractFieldValue("ows_Editor", editor);
            extractFieldValue("ows_CheckoutUser", checkoutUser);
            extractFieldValue("ows_owshiddenversion", ovshiddenversion);
            extractFieldValue("ows_FSObjType", isFolder);
            forwardRow(linkFilename.getText(),
                       fileRef.getText(),
                       createdDate.getText(),
                       modifiedDate.getText(),
                       editor.getText(),
                       checkoutUser.getText(),
                       ovshiddenversion.getText(),
                       (compareNoCase(isFolder.getText(), "1") == 0));
            rawEntry.clear();
            if (storeDocumentList) {
                documentFileNames.add(linkFilename.getText());
                documentFileRefs.add(fileRef.getText());
                documentCreatedDates.add(createdDate.getText());
                documentModifiedDates.add(modifiedDate.getText());
                documentAuthors.add(editor.getText());
                documentCheckedOutBy.add(checkoutUser.getText());
                documentSourceVersions.add(ovshiddenversion.getText());
                documentIsFolders.add((compareNoCase(isFolder.getText(), "1") == 0) ? "True" : "False");
                documentFieldSets.add(documentAndFields);
            }
        }
    }

    /** 
     * Extract the field value.
     */
    private void extractFieldValue(String name, TextBuffer2 val)
		throws ODataException {
        TextBuffer2 tempBuffer = new TextBuffer2();
        val.setText(selectResponseValue(name));
        tempBuffer.setText(";#");
        int pos = val.indexOf(tempBuffer.getText());
        if (pos >= 0) {
            if (pos + tempBuffer.length() == val.length()) {
                val.clear();
            }
            else {
                val.dropPrefix(pos + tempBuffer.length());
            }
        }
    }

    /** 
     * Given a library name containing funky characters, resolve the path name to its ID.
     *
     * @throws ODataException
     */
    private void prepareLibrary() throws ODataException {
        busy = true;
        try {
            validateUrl();
            if (library.length() == 0) {
                throw ErrorMessages2.createException("The input '{0}' must be specified.", "Library");
            }
            if (resolvedLibrary.length() == 0) {
                 resolveDocumentUrl(library.getText(), resolvedLibrary);
                 if (resolvedLibrary.length() == 0) {
                     resolvedLibrary.setText(library.getText());
                 }
            }
        }
        finally {
            busy = false;
        }
    }

    /** 
     * Return library input.
     */
    public String getLibrary() {
        return library.getText();
    }

    /** 
     * Set library input, clears resolvedLibrary variable if name changes.
     */
    public void getUserRealmUrl(String userRealmUrl) {
        if (compare(userRealmUrl, library.getText()) != 0) {
            resolvedLibrary.clear();
            library.setText(userRealmUrl);
        }
    }

    /** 
     * Processes GetDocsMetaInfo Action.
     */
    public void getDocsMetaInfo(String docName) throws ODataException {
        prepareLibrary();
        TextBuffer2 noopHdrBuf = new TextBuffer2();

        if (textLength(docName) == 0) {
            throw ErrorMessages2.createException("The document name you provided is invalid.");
        }
    
        // Brackets are escaped because the name is placed inside "url_list=[...]".
        noopHeaderHook(docName, noopHdrBuf);
    
        requestUrl.setText("method=getDocsMetaInfo:");
        requestUrl.append("&url_list=[");
        requestUrl.appendUrlEncoded(noopHdrBuf.getText());
        requestUrl.append("]");
        requestUrl.append("&listHiddenDocs=true&listLinkInfo=true");
        requestUrl.append("\n");

        requestBuffer.setText(requestUrl.getText());

        followRedirects = false;
        computeTokenTimes(requestBuffer, responseBuffer);
        parseResponse(responseBuffer.getText());
    }

    /** 
     * Processes GetDocument Action.
     */
    public void getDocument(String docName) throws ODataException {
        prepareLibrary();
        TextBuffer2 noopHdrBuf = new TextBuffer2();

        if (textLength(docName) == 0) {
            throw ErrorMessages2.createException("The document name you provided is invalid.");
        }
    
        noopHeaderHook(docName, noopHdrBuf);
    
        requestUrl.setText("method=get document:");
        requestUrl.append("&service_name=/");
        requestUrl.append("&document_name=");
        requestUrl.appendUrlEncoded(resolveLibraryName());
        requestUrl.append("/");
        requestUrl.appendUrlEncoded(noopHdrBuf.getText());
        requestUrl.append("&get_option=none");
        requestUrl.append("\n");

        requestBuffer.setText(requestUrl.getText());
        computeTokenTimes(requestBuffer, responseBuffer);
    }

    /** 
     * Resolve a document url name to its path ID if contains funky characters.
     *
     * @param inputString input string
     * @param outputString output string
     * @throws ODataException
     */
    private void resolveDocumentUrl(String inputString, TextBuffer2 outputString) throws ODataException {
        if (resolveLibraryNames) {
            TextBuffer2 soapRequest = new TextBuffer2();
            TextBuffer2 titleName = new TextBuffer2();
            TextBuffer2 defaultUrl = new TextBuffer2();
            TextBuffer2 libraryName = new TextBuffer2();
            TextBuffer2 restOfPath = new TextBuffer2();
            int posSlash;
            
            libraryName.setText(inputString);
            posSlash = libraryName.indexOf("/");
            if (posSlash != -1) {
                restOfPath.setText(inputString);
                libraryName.keepRange(0, posSlash);
                restOfPath.dropPrefix(posSlash);
            }
            applyCredentials();
            buildSoapRequest("GetListCollection", soapRequest);
            setParseXml(true);
            processCookieHeader(listsService.getText(), soapRequest.getText() + "/Lists/*/");
            for (int i = 0; i < responseRows.size(); i ++) { 
                currentRow = responseRows.get(i);
                defaultUrl.setText(selectResponseValue("DefaultViewUrl"));
                titleName.setText(selectResponseValue("Title"));
                // Only views under "/Forms/" yield a folder. For "/site/Shared
                // Documents/Forms/AllItems.aspx" this keeps "Shared Documents".
                if (defaultUrl.indexOf("/Forms/") > 0) {
                    defaultUrl.keepRange(0, defaultUrl.lastIndexOf("/Forms/"));
                    posSlash = defaultUrl.lastIndexOf("/");
                    defaultUrl.dropPrefix(posSlash + 1);
                }
                else {
                    defaultUrl.clear();
                }
                if (defaultUrl.length() > 0 && (titleName.equalsIgnoreCase(libraryName.getText()) 
                                          || defaultUrl.equalsIgnoreCase(libraryName.getText()))) {
                    outputString.setText(defaultUrl.getText());
    break;
                }
            }
            if (restOfPath.length() > 0) {
                outputString.append(restOfPath.getText());
            }
            // The list lookup changes the response mode, so it is put back to avoid affecting the
            // next request.
            super.setResponseMode(getDefaultResponseMode()); // restore the default response mode
        } // End if
        else {
            TextBuffer2 inputBuf = new TextBuffer2();
            outputString.clear();
            inputBuf.setText(inputString);
            for (int _i=0; _i < inputBuf.length(); _i++) {
                char character;
                character = inputBuf.charAt(_i);
                if (character > '\0' && character <= '\u0080') {
                    outputString.appendChar(character);
                }
            }
        }
    }

    /** 
     * Build the view string using class data.
     *
     * @param buffer the resulting string
     * @throws ODataException
     */
    private void noopWithBuffer(TextBuffer2 buffer) throws ODataException {
        buffer.setText("<QueryOptions>");
        if (subfolder.length() > 0) {
            TextBuffer2 encodedFolder = new TextBuffer2();
            // A subfolder that begins with the library name has that prefix replaced by the
            // resolved name. The folder path then matches the resolved library name.
            if (subfolder.startsWith(buildErrorPaths())  &&
                resolveLibraryNames) {
                TextBuffer2 wipBuffer = new TextBuffer2();
                wipBuffer.append(subfolder.getText());
                wipBuffer.dropPrefix(buildErrorPaths().length());
                encodedFolder.append(resolveLibraryName());
                encodedFolder.append(wipBuffer.getText());
            }
            else {
                encodedFolder.setText(subfolder.getText());
            }
            buffer.append("<Folder>");
            escapeXml(encodedFolder);
            buffer.append(encodedFolder.getText());
            buffer.append("</Folder>");
        }
        if (pagingPosition.length() > 0) {
            buffer.append("<Paging ListItemCollectionPositionNext=\"");
            // The paging position is attribute-escaped because it contains "&" characters.
            buffer.appendEscaped(pagingPosition.getText());
            buffer.append("\" />");
        }
        if (viewScope.length() > 0) {
            buffer.append("<ViewAttributes Scope=\"");
            buffer.append(viewScope.getText());
            buffer.append("\" />");
        }
        buffer.append("</QueryOptions>");
    }

    /** 
     * Applies settings to the specific component.
     *
     * @param item input setting
     * @return setting value
     * @throws ODataException
     */
    @Override
    protected String applySetting(ParameterToken item) throws ODataException {
        if (item.isNamed("RowLimit")) {
            if (item.isGet()) {
                return rowLimit.getText();
            }
            rowLimit.setText(item.getText());
        }
        else if (item.isNamed("RawEntry")) {
            if (item.isGet()) {
                return rawEntry.getText();
            }
            rawEntry.setText(item.getText());
        }
        else if (item.isNamed("Subfolder")) {
            if (item.isGet()) {
                return subfolder.getText();
            }
            subfolder.setText(item.getText());
        }
        else if (item.isNamed("DocMetaInfo")) {
            if (item.isGet()) {
                return docMetaInfo.getText();
            }
            docMetaInfo.setText(item.getText());
        }
        else if (item.isNamed("DocComment")) {
            if (item.isGet()) {
                return docComment.getText();
            }
            docComment.setText(item.getText());
        }
        else if (item.isNamed("PagingId")) {
            if (item.isGet()) {
                return pagingId.getText();
            }
            setPagingId(item.getText());
        }
        else if (item.isNamed("Scope")) {
            if (item.isGet()) {
                return viewScope.getText();
            }
            viewScope.setText(item.getText());
        }
        else if (item.isNamed("VersionURL")) {
            if (item.isGet()) {
                return versionUrl.getText();
            }
            versionUrl.setText(item.getValue());
        }
        else if (item.isNamed("ResolveLibraryNames")) {
            if (item.isGet()) {
                return ("" + resolveLibraryNames);
            }
            resolveLibraryNames = item.getBoolean();
        }
        else if (item.isNamed("LibraryName")) {
            // Reading this setting resolves the library if needed, so the read may itself send a
            // request.
            if (item.isGet()) {
                prepareLibrary();
                return resolvedLibrary.getText();
            }
            resolvedLibrary.setText(item.getValue());
        }
        else if (item.isNamed("ViewId")) {
            if (item.isGet()) {
                return viewId.getText();
            }
            viewId.setText(item.getText());
        }
        else if (item.isNamed("UseSOAP")) {
            if (item.isGet()) {
                return ("" + useSoap);
            }
            useSoap = item.getBoolean();
        }
        else if (item.isNamed("CheckInType")) {
            if (item.isGet()) {
                return ("" + checkInType);
            }
            checkInType = item.getInt();
        }
        else if (item.isNamed("CheckOutToLocal")) {
            if (item.isGet()) {
                return ("" + checkOutToLocal);
            }
            checkOutToLocal = item.getBoolean();
        }
        else if (item.isNamed("LastModified")) {
            if (item.isGet()) {
                return ("" + lastModified.getText());
            }
            lastModified.setText(item.getValue());
        }
        else if (item.isNamed("StoreDocumentList")) {
            if (item.isGet()) {
                return ("" + storeDocumentList);
            }
            storeDocumentList = item.getBoolean();
        }
        else if (item.isNamed("DocumentCount")) {
            if (item.isGet()) {
                return ("" + documentFileNames.size());
            }
        }
        else if (item.isNamed("DocumentIndex")) {
            if (item.isGet()) {
                return (documentIndex + "");
            }
            documentIndex = item.getInt();
        }
        else if (item.isNamed("DocumentFileName")) {
            if (item.isGet()) {
                int index = item.getIndex();
                if (index >= 0 && index < documentFileNames.size()) {
                    return documentFileNames.get(index);
                }
                return "";
            }
        }
        else if (item.isNamed("DocumentFileReference")) {
            if (item.isGet()) {
                int index = item.getIndex();
                if (index >= 0 && index < documentFileRefs.size()) {
                    return documentFileRefs.get(index);
                }
                return "";
            }
        }
        else if (item.isNamed("DocumentCreated")) {
            if (item.isGet()) {
                int index = item.getIndex();
                if (index >= 0 && index < documentCreatedDates.size()) {
                    return documentCreatedDates.get(index);
                }
                return "";
            }
        }
        else if (item.isNamed("DocumentModified")) {
            if (item.isGet()) {
                int index = item.getIndex();
                if (index >= 0 && index < documentModifiedDates.size()) {
                    return documentModifiedDates.get(index);
                }
                return "";
            }
        }
        else if (item.isNamed("DocumentAuthor")) {
            if (item.isGet()) {
                int index = item.getIndex();
                if (index >= 0 && index < documentAuthors.size()) {
                    return documentAuthors.get(index);
                }
                return "";
            }
        }
        else if (item.isNamed("DocumentCheckedOutBy")) {
            if (item.isGet()) {
                int index = item.getIndex();
                if (index >= 0 && index < documentCheckedOutBy.size()) {
                    return documentCheckedOutBy.get(index);
                }
                return "";
            }
        }
        else if (item.isNamed("DocumentSourceControlVersion")) {
            if (item.isGet()) {
                int index = item.getIndex();
                if (index >= 0 && index < documentSourceVersions.size()) {
                    return documentSourceVersions.get(index);
                }
                return "";
            }
        }
        else if (item.isNamed("DocumentIsFolder")) {
            if (item.isGet()) {
                int index = item.getIndex();
                if (index >= 0 && index < documentIsFolders.size()) {
                    return documentIsFolders.get(index);
                }
                return "";
            }
        }
        else if (item.isNamed("IncludeOrderById")) {
            if (item.isGet()) {
                return ("" + includeOrderById);
            }
            includeOrderById = item.getBoolean();
        }
        else if (item.isNamed("DocumentFieldCount")) {
            if (item.isGet()) {
                // A negative DocumentIndex selects the fields of the last row read. A non-negative
                // index selects from the stored rows, which exist only when StoreDocumentList was
                // on.
                if (documentIndex < 0) {
                    return documentFields.size() + "";
                }
                if (documentFieldSets.size() > documentIndex) {
                    return ((OptionList)documentFieldSets.get(documentIndex)).size() + "";
                }
                return "0";
            }
        }
        else if (item.isNamed("DocumentFieldName")) {
            if (item.isGet()) {
                if (documentIndex < 0) {
                    return documentFields.getName(item.getIndex());
                }
                if (documentFieldSets.size() > documentIndex) {
                    return ((OptionList)documentFieldSets.get(documentIndex)).getName(item.getIndex());
                }
                return "";
            }
        }
        else if (item.isNamed("DocumentFieldValue")) {
            // This branch returns a value even on a set, because it is not guarded by isGet.
            if (documentIndex < 0) {
                return documentFields.getDescription(item.getIndex());
            }
            if (documentFieldSets.size() > documentIndex) {
                return ((OptionList)documentFieldSets.get(documentIndex)).getDescription(item.getIndex());
            }
            return "";
        }
        else if (item.isNamed("Query")) {
            if (item.isGet()) {
                return query.getText();
            }
            query.setText(item.getValue());
        }
        else if (item.isNamed("GetDocsMetaInfo")) {
            if (!item.isGet()) {
                getDocsMetaInfo(item.getValue());
            }
        }
        else if (item.isNamed("GetDocument")) {
            if (!item.isGet()) {
                getDocument(item.getValue());
            }
        }
        else if (item.isNamed("IncludeFieldsWithViewId")) {
            if (item.isGet()) {
                return ("" + includeFieldsWithViewId);
            }
            includeFieldsWithViewId = item.getBoolean();
        }
        else if (item.isNamed("AllowTransferEventOnly")) {
            if (item.isGet()) {
                return ("" + allowTransferEventOnly);
            }
            allowTransferEventOnly = item.getBoolean();
        }
        else if (item.isNamed("UseDownloadPage")) {
            if (item.isGet()) {
                return ("" + useDownloadPage);
            }
            useDownloadPage = item.getBoolean();
        }
        else {
            return super.applySetting(item);
        }
        return "";
    }

    /** 
     * Called when the parse finds a record.
     *
     * @param fileName filename
     * @param fileRef file reference
     * @param createdDate creation date
     * @param lastModifiedDate last modified date
     * @param editor editor's name
     * @param checkedOutByUser user that has checked out
     * @param ovshiddenVersion versioning info
     * @param isFolder determines if its a folder
     */
    public void forwardRow(String fileName,
                           String fileRef,
                           String createdDate,
                           String lastModifiedDate,
                           String editor,
                           String checkedOutByUser,
                           String ovshiddenVersion,
                           boolean isFolder) {
        if (connection != null) {
            connection.record(fileName,
                                fileRef,
                                createdDate,
                                lastModifiedDate,
                                editor,
                                checkedOutByUser,
                                ovshiddenVersion,
                                isFolder);
        }
    }
}
