package LorbeVel;

import java.util.Vector;

/**
 * Google Drive connector: wraps HTTP requests with OAuth, query building, export-format mapping
 * and resumable chunked uploads.
 */
public class DriveConnector extends HttpComponent implements BatchVisitor {

  private TransferState authHelper = new TransferState();
  private Vector pendingParams = new Vector();
  private Vector queuedHeaders = new Vector();
  private Vector selectedParams = new Vector();
  private Vector filters = new Vector();
  private Vector resourceItems = new Vector();
  private Vector cachedItems = new Vector();
  private ByteBuffer3 requestBody = new ByteBuffer3();
  private ByteBuffer3 sharedScratch = new ByteBuffer3();
  private ByteBuffer3 listBuffer = new ByteBuffer3();
  private ByteBuffer3 docsExportFormat = new ByteBuffer3();
  private ByteBuffer3 drawingsExportFormat = new ByteBuffer3();
  private ByteBuffer3 sheetsExportFormat = new ByteBuffer3();
  private ByteBuffer3 slidesExportFormat = new ByteBuffer3();
  private boolean includeFolderProperties;
  private boolean includeItemsFromAllDrives;
  private int listResourcesMode;
  private int listResourcesScope;
  private int maxPermissionResults;
  private int maxResults;
  private int pendingIndex;
  private int maxSharedDriveResults;
  private ByteBuffer3 requestRange = new ByteBuffer3();
  private ByteBuffer3 uploadPayload = new ByteBuffer3();
  private ByteBuffer4 uploadChunk = new ByteBuffer4();
  private ByteBuffer3 contentType = new ByteBuffer3();
  private ByteBuffer3 uploadUrl = new ByteBuffer3();
  private ByteBuffer3 uploadSessionUrl = new ByteBuffer3();
  private boolean searchIncomplete;
  private ByteBuffer3 sharedDriveId = new ByteBuffer3();
  private ByteBuffer3 lastTransferId = new ByteBuffer3();
  private boolean transferOwnership;
  private boolean useDomainAdminAccess;
  private ByteBuffer3 requestedFields = new ByteBuffer3();
  private ByteBuffer3 clientCreatedTime = new ByteBuffer3();
  private ByteBuffer3 clientModifiedTime = new ByteBuffer3();
  private ByteBuffer3 revisionId = new ByteBuffer3();
  private ByteBuffer3 updateResourceFields = new ByteBuffer3();
  private ByteBuffer3 defaultFields = new ByteBuffer3();
  private boolean fieldsInitialized;
  private BatchVisitor parentListener = null;
  private Authenticator2 oauthClient;
  private ByteBuffer3 baseUrl = new ByteBuffer3();
  private boolean uploadInProgress;
  private boolean suppressReset;

  public DriveConnector(Object listener, Object config) {
    super(listener, config);
    if (listener instanceof BatchVisitor) {
      this.parentListener = ((BatchVisitor) listener);
    }
    // The OAuth endpoints and mode set here are set again in resetState, so they survive a reset.
    this.oauthClient = new Authenticator2(null, config, this);
    this.oauthClient.setEndpoints("https://accounts.google.com/o/oauth2/auth", "https://accounts.google.com/o/oauth2/token", "https://www.googleapis.com/auth/drive");
    this.oauthClient.getConfig().setMode(1);
    resetState();
  }

  /**
   * Returns every setting to its default. It runs from the constructor and from resetAll.
   */
  private void resetState() {
    this.uploadInProgress = false;
    this.includeFolderProperties = false;
    this.includeItemsFromAllDrives = true;
    this.listResourcesMode = 0;
    this.listResourcesScope = 0;
    this.maxPermissionResults = -1;
    this.maxResults = -1;
    this.maxSharedDriveResults = -1;
    this.searchIncomplete = false;
    this.suppressReset = false;
    this.transferOwnership = false;
    this.useDomainAdminAccess = false;
    this.pendingIndex = -1;
    setContentType("application/json");
    this.authHelper.reset();
    this.pendingParams.clear();
    this.queuedHeaders.clear();
    this.sharedScratch.clear();
    this.listBuffer.clear();
    this.docsExportFormat.set("docx");
    this.drawingsExportFormat.set("png");
    this.sheetsExportFormat.set("xlsx");
    this.slidesExportFormat.set("pptx");
    this.baseUrl.set("https://www.googleapis.com");
    this.requestRange.clear();
    this.selectedParams.clear();
    this.uploadPayload.clear();
    this.filters.clear();
    this.resourceItems.clear();
    this.uploadChunk.clear();
    this.contentType.clear();
    this.requestedFields.set("default");
    this.uploadSessionUrl.clear();
    this.sharedDriveId.clear();
    this.cachedItems.clear();
    this.lastTransferId.clear();
    this.clientCreatedTime.clear();
    this.clientModifiedTime.clear();
    this.uploadUrl.clear();
    this.revisionId.clear();
    this.requestBody.clear();
    this.updateResourceFields.clear();
    // Field mask used when RequestedFields is "default". Keeping nextPageToken and
    // incompleteSearch in it lets paging and the SearchIncomplete flag work.
    this.defaultFields.set("files(copyRequiresWriterPermission,createdTime,description,fullFileExtension,iconLink,id,md5Checksum,mimeType,modifiedTime,name,originalFilename,owners(displayName,emailAddress),parents,driveId,resourceKey,size,starred,trashed,viewedByMe,webViewLink),nextPageToken,incompleteSearch");
    this.fieldsInitialized = false;
    if (initialized) {
      this.oauthClient.setEndpoints("https://accounts.google.com/o/oauth2/auth", "https://accounts.google.com/o/oauth2/token", "https://www.googleapis.com/auth/drive");
      this.oauthClient.getConfig().setMode(1);
    }
  }

  @Override
  public void setRequestBody(String value) {
    this.requestBody.set(value);
    super.setRequestBody(value);
  }

  @Override
  public String getRequestBody() {
    return this.requestBody.get();
  }

  public int getListResourcesMode() {
    return this.listResourcesMode;
  }

  public void setListResourcesMode(int mode) {
    if ((mode < 0) || (mode > 2)) {
      throw new ParseException(202, "ListResourcesMode must be set to 0, 1, or 2.");
    }
    this.listResourcesMode = mode;
  }

  public int getListResourcesScope() {
    return this.listResourcesScope;
  }

  public void setListResourcesScope(int scope) {
    if ((scope < 0) || (scope > 3)) {
      throw new ParseException(202, "ListResourcesScope must be set to 0, 1, 2, or 3.");
    }
    this.listResourcesScope = scope;
  }

  public int getMaxPermissionResults() {
    return this.maxPermissionResults;
  }

  public void setMaxPermissionResults(int value) {
    // Accepts -1 or 1 to 100. Zero and anything below -1 are rejected.
    if (((value != -1) && (value < 1)) || (value > 100)) {
      throw new ParseException(202, "Valid values for MaxPermissionResults are -1 or 1-100 (inclusive).");
    }
    this.maxPermissionResults = value;
  }

  public int getMaxResults() {
    return this.maxResults;
  }

  public void setMaxResults(int value) {
    // Accepts -1 or 1 to 1000.
    if (((value != -1) && (value < 1)) || (value > 1000)) {
      throw new ParseException(202, "Valid values for MaxResults are -1 or 1-1000 (inclusive).");
    }
    this.maxResults = value;
  }

  public int getMaxSharedDriveResults() {
    return this.maxSharedDriveResults;
  }

  public void setMaxSharedDriveResults(int value) {
    if (((value != -1) && (value < 1)) || (value > 100)) {
      throw new ParseException(202, "Valid values for MaxSharedDriveResults are -1 or 1-100 (inclusive).");
    }
    this.maxSharedDriveResults = value;
  }

  @Override
  public void setRangeHeader(String value) {
    this.range.set(value);
  }

  public String getSharedDriveId() {
    return this.sharedDriveId.get();
  }

  public void setSharedDriveId(String value) {
    this.sharedDriveId.set(value);
  }

  @Override
  public void resetAll() {
    super.resetAll();
    resetState();
  }

  /**
   * One entry point for both reads and writes. A valueless attribute returns the current value;
   * otherwise the value is stored and "" is returned.
   */
  @Override
  protected String getProperty(ParameterToken attribute) throws ParseException {
    if (attribute.nameEquals("ClientCreatedTime")) {
      if (attribute.isValueless()) {
        return this.clientCreatedTime.get();
      }
      this.clientCreatedTime.set(attribute.getValue());
    }
    else if (attribute.nameEquals("ClientModifiedTime")) {
      if (attribute.isValueless()) {
        return this.clientModifiedTime.get();
      }
      this.clientModifiedTime.set(attribute.getValue());
    }
    else if (attribute.nameEquals("DocsExportFormat")) {
      if (attribute.isValueless()) {
        return this.docsExportFormat.get();
      }
      this.docsExportFormat.set(attribute.getValue());
    }
    else if (attribute.nameEquals("DrawingsExportFormat")) {
      if (attribute.isValueless()) {
        return this.drawingsExportFormat.get();
      }
      this.drawingsExportFormat.set(attribute.getValue());
    }
    else if ((attribute.nameEquals("HostName")) || (attribute.nameEquals("URL"))) {
      if (attribute.isValueless()) {
        return this.baseUrl.get();
      }
      this.baseUrl.set(attribute.getValue());
    }
    else if ((attribute.nameEquals("IconLink")) && (attribute.isValueless())) {
      int i = attribute.getIndex();
      // The index must fall inside the current resourceItems list; any other index throws 605.
      if ((i >= 0) && (i < this.resourceItems.size())) {
        return ((DriveResource) this.resourceItems.get(i)).getIconLink();
      }
      throw new ParseException(605, "Invalid index.");
    }
    else if (attribute.nameEquals("IncludeFolderProperties")) {
      if (attribute.isValueless()) {
        return this.includeFolderProperties ? "True" : "False";
      }
      this.includeFolderProperties = attribute.asBoolean();
    }
    else if (attribute.nameEquals("IncludeItemsFromAllDrives")) {
      if (attribute.isValueless()) {
        return this.includeItemsFromAllDrives ? "True" : "False";
      }
      this.includeItemsFromAllDrives = attribute.asBoolean();
    }
    else if (attribute.nameEquals("ListResourcesMode")) {
      if (attribute.isValueless()) {
        return "" + getListResourcesMode();
      }
      setListResourcesMode(attribute.asInt());
    }
    else if (attribute.nameEquals("ListResourcesScope")) {
      if (attribute.isValueless()) {
        return "" + getListResourcesScope();
      }
      setListResourcesScope(attribute.asInt());
    }
    else if (attribute.nameEquals("MaxPermissionResults")) {
      if (attribute.isValueless()) {
        return "" + getMaxPermissionResults();
      }
      setMaxPermissionResults(attribute.asInt());
    }
    else if (attribute.nameEquals("MaxResults")) {
      if (attribute.isValueless()) {
        return "" + getMaxResults();
      }
      setMaxResults(attribute.asInt());
    }
    else if (attribute.nameEquals("MaxSharedDriveResults")) {
      if (attribute.isValueless()) {
        return "" + getMaxSharedDriveResults();
      }
      setMaxSharedDriveResults(attribute.asInt());
    }
    else if ((attribute.nameEquals("NormalizedFileName")) && (attribute.isValueless())) {
      int i = attribute.getIndex();
      if ((i >= 0) && (i < this.resourceItems.size())) {
        ByteBuffer3 normalized = new ByteBuffer3();
        normalizeFileName((DriveResource) this.resourceItems.get(i), normalized);
        return normalized.get();
      }
      throw new ParseException(605, "Invalid index.");
    }
    else if ((attribute.nameEquals("ResourceKey")) && (attribute.isValueless())) {
      int i = attribute.getIndex();
      if ((i >= 0) && (i < this.resourceItems.size())) {
        return ((DriveResource) this.resourceItems.get(i)).getResourceKey();
      }
      throw new ParseException(605, "Invalid index.");
    }
    else if ((attribute.nameEquals("SearchIncomplete")) && (attribute.isValueless())) {
      return "" + this.searchIncomplete;
    }
    else if (attribute.nameEquals("SharedDriveId")) {
      if (attribute.isValueless()) {
        return getSharedDriveId();
      }
      setSharedDriveId(attribute.getValue());
    }
    else if (attribute.nameEquals("SheetsExportFormat")) {
      if (attribute.isValueless()) {
        return this.sheetsExportFormat.get();
      }
      this.sheetsExportFormat.set(attribute.getValue());
    }
    else if (attribute.nameEquals("SlidesExportFormat")) {
      if (attribute.isValueless()) {
        return this.slidesExportFormat.get();
      }
      this.slidesExportFormat.set(attribute.getValue());
    }
    else if (attribute.nameEquals("TransferOwnership")) {
      if (attribute.isValueless()) {
        return this.transferOwnership ? "True" : "False";
      }
      this.transferOwnership = attribute.asBoolean();
    }
    else if (attribute.nameEquals("UseDomainAdminAccess")) {
      if (attribute.isValueless()) {
        return this.useDomainAdminAccess ? "True" : "False";
      }
      this.useDomainAdminAccess = attribute.asBoolean();
    }
    else if (attribute.nameEquals("IncludeAllFields")) {
      if (attribute.isValueless()) {
        return this.requestedFields.isEqual("*") ? "True" : "False";
      }
      if (attribute.asBoolean()) {
        this.requestedFields.set("*");
      }
      else {
        this.requestedFields.set("default");
      }
    }
    else if (attribute.nameEquals("RequestedFields")) {
      if (attribute.isValueless()) {
        return this.requestedFields.get();
      }
      this.requestedFields.set(attribute.getValue());
    }
    else if (attribute.nameEquals("RevisionId")) {
      if (attribute.isValueless()) {
        return this.revisionId.get();
      }
      this.revisionId.set(attribute.getValue());
    }
    else if (attribute.nameEquals("UpdateResourceFields")) {
      if (attribute.isValueless()) {
        return this.updateResourceFields.get();
      }
      this.updateResourceFields.set(attribute.getValue());
    }
    else if ((this.oauthClient != null) && (this.oauthClient.handlesProperty(attribute))) {
      return this.oauthClient.handleProperty(attribute);
    }
    else if (attribute.nameEquals("LogLevel")) {
      if (attribute.isValueless()) {
        return super.getProperty(attribute);
      }
      // LogLevel is passed to the OAuth client as well as to the base class, so both log at the
      // same level.
      this.oauthClient.handleProperty(attribute);
      return super.getProperty(attribute);
    }
    else if (attribute.nameEquals("Range")) {
      if (attribute.isValueless()) {
        return this.range.get();
      }
      this.range.set(attribute.getValue());
    }
    else {
      return super.getProperty(attribute);
    }
    return "";
  }

  /**
   * Adds the export extension to Google-native files. For example, a Docs item "Report" with
   * format "docx" becomes "Report.docx". The name is left as is if it already ends in ".docx",
   * compared without regard to case.
   */
  private void normalizeFileName(DriveResource item, ByteBuffer3 target) {
    ByteBuffer3 googleType = new ByteBuffer3();
    ByteBuffer3 exportMime = new ByteBuffer3();

    target.set(item.getName());
    googleType.set(item.getMimeType());
    if ((target.length() > 0) && (googleType.length() > 0)) {
      mapExportFormat(googleType, exportMime);
      if ((googleType.length() > 0) && (exportMime.length() > 0)) {
        ByteBuffer3 lowerName = new ByteBuffer3();
        ByteBuffer3 lowerExtension = new ByteBuffer3();
        lowerName.append(target);
        lowerExtension.append(exportMime);
        lowerName.foldCase();
        lowerExtension.foldCase();
        // Append the export extension unless the name already ends with it
        if (!lowerName.endsWith(lowerExtension.get())) {
          target.append(exportMime.get());
        }
      }
    }
  }

  /**
   * Reads a 308 status's "Range: bytes=0-N" and sets uploadOffset to N+1. For example,
   * "bytes=0-524287" gives 524288. Returns 0 on success and 600 otherwise.
   */
  private int resumeUpload() {
    ByteBuffer3 range = new ByteBuffer3();
    ByteBuffer3 statusLine = new ByteBuffer3();
    statusLine.set(getStatusLine());
    // 308 means the upload is incomplete; the Range header tells how much was received
    if (statusLine.indexOf("308") > 0) {
      range.set(getResponseHeader("Range"));
      if (range.length() > 0) {
        int i = range.indexOf("-");
        if (i > 0) {
          range.removeFirst(i + 1);
          this.uploadOffset = (range.toLong() + 1L);
          return 0;
        }
      }
    }
    return 600;
  }

  /**
   * Maps a Google-native MIME type to its export MIME type, overwriting the input, and writes
   * ".ext" into extension. A format of "ext,mime/type" supplies the MIME type directly, and a
   * leading "." on the format is ignored. Unknown types clear both buffers.
   */
  private void mapExportFormat(ByteBuffer3 mimeType, ByteBuffer3 extension) {
    ByteBuffer3 temp = new ByteBuffer3();
    if (mimeType.isEqual("application/vnd.google-apps.document")) {
      temp.set(this.docsExportFormat.get());
      if (temp.indexOf('.') == 0) {
        temp.removeFirst(1);
      }
      int delimiterIndex;
      if ((delimiterIndex = temp.indexOf(',')) != -1) {
        mimeType.set(temp.substring(delimiterIndex + 1));
        temp.retainRange(0, delimiterIndex);
      }
      else if (StringUtils.compare(temp.get(), "docx") == 0) {
        mimeType.set("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
      }
      else if (StringUtils.compare(temp.get(), "epub") == 0) {
        mimeType.set("application/epub+zip");
      }
      else if ((StringUtils.compare(temp.get(), "htm") == 0) || (StringUtils.compare(temp.get(), "html") == 0)) {
        mimeType.set("text/html");
      }
      else if (StringUtils.compare(temp.get(), "odt") == 0) {
        mimeType.set("application/vnd.oasis.opendocument.text");
      }
      else if (StringUtils.compare(temp.get(), "pdf") == 0) {
        mimeType.set("application/pdf");
      }
      else if (StringUtils.compare(temp.get(), "rtf") == 0) {
        mimeType.set("application/rtf");
      }
      else if (StringUtils.compare(temp.get(), "txt") == 0) {
        mimeType.set("text/plain");
      }
      else if (StringUtils.compare(temp.get(), "zip") == 0) {
        mimeType.set("application/zip");
      }
      else {
        // Only names listed above, or the "ext,mime" form, are accepted. Anything else throws 202.
        throw new ParseException(202, "Invalid value set for DocsExportFormat setting.");
      }
    }
    else if (mimeType.isEqual("application/vnd.google-apps.drawing")) {
      temp.set(this.drawingsExportFormat.get());
      if (temp.indexOf('.') == 0) {
        temp.removeFirst(1);
      }
      int delimiterIndex;
      if ((delimiterIndex = temp.indexOf(',')) != -1) {
        mimeType.set(temp.substring(delimiterIndex + 1));
        temp.retainRange(0, delimiterIndex);
      }
      else if ((StringUtils.compare(temp.get(), "jpg") == 0) || (StringUtils.compare(temp.get(), "jpeg") == 0)) {
        mimeType.set("image/jpeg");
      }
      else if (StringUtils.compare(temp.get(), "pdf") == 0) {
        mimeType.set("application/pdf");
      }
      else if (StringUtils.compare(temp.get(), "png") == 0) {
        mimeType.set("image/png");
      }
      else if (StringUtils.compare(temp.get(), "svg") == 0) {
        mimeType.set("image/svg+xml");
      }
      else {
        throw new ParseException(202, "Invalid value set for DrawingsExportFormat setting.");
      }
    }
    else if (mimeType.isEqual("application/vnd.google-apps.form")) {
      mimeType.set("application/zip");
      temp.set("zip");
    }
    else if (mimeType.isEqual("application/vnd.google-apps.script")) {
      mimeType.set("application/vnd.google-apps.script+json");
      temp.set("json");
    }
    else if (mimeType.isEqual("application/vnd.google-apps.spreadsheet")) {
      temp.set(this.sheetsExportFormat.get());
      if (temp.indexOf('.') == 0) {
        temp.removeFirst(1);
      }
      int delimiterIndex;
      if ((delimiterIndex = temp.indexOf(',')) != -1) {
        mimeType.set(temp.substring(delimiterIndex + 1));
        temp.retainRange(0, delimiterIndex);
      }
      else if (StringUtils.compare(temp.get(), "csv") == 0) {
        mimeType.set("text/csv");
      }
      else if (StringUtils.compare(temp.get(), "ods") == 0) {
        mimeType.set("application/vnd.oasis.opendocument.spreadsheet");
      }
      else if (StringUtils.compare(temp.get(), "pdf") == 0) {
        mimeType.set("application/pdf");
      }
      else if (StringUtils.compare(temp.get(), "tsv") == 0) {
        mimeType.set("text/tab-separated-values");
      }
      else if (StringUtils.compare(temp.get(), "xlsx") == 0) {
        mimeType.set("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
      }
      else if (StringUtils.compare(temp.get(), "zip") == 0) {
        mimeType.set("application/zip");
      }
      else {
        throw new ParseException(202, "Invalid value set for SheetsExportFormat setting.");
      }
    }
    else if (mimeType.isEqual("application/vnd.google-apps.presentation")) {
      temp.set(this.slidesExportFormat.get());
      if (temp.indexOf('.') == 0) {
        temp.removeFirst(1);
      }
      int delimiterIndex;
      if ((delimiterIndex = temp.indexOf(',')) != -1) {
        mimeType.set(temp.substring(delimiterIndex + 1));
        temp.retainRange(0, delimiterIndex);
      }
      else if (StringUtils.compare(temp.get(), "odp") == 0) {
        mimeType.set("application/vnd.oasis.opendocument.presentation");
      }
      else if (StringUtils.compare(temp.get(), "pdf") == 0) {
        mimeType.set("application/pdf");
      }
      else if (StringUtils.compare(temp.get(), "pptx") == 0) {
        mimeType.set("application/vnd.openxmlformats-officedocument.presentationml.presentation");
      }
      else if (StringUtils.compare(temp.get(), "txt") == 0) {
        mimeType.set("text/plain");
      }
      else {
        throw new ParseException(202, "Invalid value set for SlidesExportFormat setting.");
      }
    }
    else {
      mimeType.clear();
      extension.clear();
    }
    if (temp.length() > 0) {
      extension.set(".");
      extension.append(temp.get());
    }
  }

  @Override
  protected void uploadChunk(ByteBuffer4 payload, long total) {
    this.uploadInProgress = true;
    // Example: a 100-byte chunk at offset 200 of 1000 sends "bytes 200-299/1000".
    sendContentHeaders(payload.length(), this.uploadOffset, this.uploadOffset + payload.length() - 1L, total);
    try {
      sendRequest(this.uploadSessionUrl.get(), 5, payload.toBytes(), payload.length(), true);
      this.uploadOffset = total;
    }
    catch (ParseException e) {
      this.uploadInProgress = false;
      if (resumeUpload() > 0) {
        throw e;
      }
    }
  }

  private void sendContentHeaders(long length, long from, long to, long total) {
    ByteBuffer3 temp = new ByteBuffer3();
    temp.set("Content-Length: ");
    temp.appendNumber(length);
    temp.append("\r\nContent-Range: bytes ");
    temp.appendNumber(from);
    temp.append('-');
    temp.appendNumber(to);
    temp.append('/');
    temp.appendNumber(total);
    temp.append("\r\n");
    setExtraHeaders(temp.get());
  }

  /**
   * Joins every "q" query param, plus each "q" filter, into one param of parenthesised clauses
   * linked by " and ". Other filters are added unchanged.
   */
  private void mergeQueryFilters() {
    ByteBuffer3 temp = new ByteBuffer3();
    // Walks backwards so that removeElementAt does not shift indexes that have yet to be visited.
    for (int i = this.queryParams.size() - 1; i >= 0; i--) {
      HeaderPair pair = (HeaderPair) this.queryParams.get(i);
      if (compareText(pair.getName(), "q") == 0) {
        if (temp.length() > 0) {
          temp.append(" and ");
        }
        temp.append('(');
        temp.append(pair.getValue());
        temp.append(')');
        this.queryParams.removeElementAt(i);
      }
    }
    int queryIndex = -1;
    if (temp.length() > 0) {
      queryIndex = this.queryParams.size();
      addQueryParam("q", temp.get());
    }

    for (int i = 0; i < this.filters.size(); i++) {
      HeaderPair f = (HeaderPair) this.filters.get(i);
      if (compareText(f.getName(), "q") == 0) {
        if (queryIndex >= 0) {
          if (textLength(f.getValue()) > 0) {
            HeaderPair existing = (HeaderPair) this.queryParams.get(queryIndex);
            ByteBuffer3 combined = new ByteBuffer3();
            combined.append('(');
            combined.append(existing.getValue());
            combined.append(") and (");
            combined.append(f.getValue());
            combined.append(')');
            existing.setValue(combined.get());
          }
          continue;
        }
        queryIndex = this.queryParams.size();
      }
      addQueryParam(f.getName(), f.getValue());
    }
  }

  private void buildRequestUrl(String path, ByteBuffer3 requestUrl) {
    // During an upload the path is the full session URL, so the base URL is not prepended.
    if (!this.uploadInProgress) {
      requestUrl.set(this.baseUrl.get());
      if (requestUrl.endsWith("/")) {
        requestUrl.retainRange(0, requestUrl.length() - 1);
      }
    }
    else {
      requestUrl.clear();
    }
    requestUrl.append(path);
    requestUrl.trim();

    mergeQueryFilters();

    // Any query string already in the path is split into separate params, so everything is
    // re-encoded the same way below.
    int queryIndex = requestUrl.indexOf('?');
    if (queryIndex > -1) {
      StringList parameters = new StringList();
      split(requestUrl.substring(queryIndex + 1), "&", parameters);
      requestUrl.retainRange(0, queryIndex);

      ByteBuffer3 pieces = new ByteBuffer3();
      ByteBuffer3 value = new ByteBuffer3();
      for (int i = 0; i < parameters.size(); i++) {
        pieces.set(parameters.get(i));
        int equalsIndex = pieces.indexOf('=');
        if ((equalsIndex < 0) || (equalsIndex >= pieces.length() - 1)) {
          value.clear();
        }
        else {
          if (equalsIndex <= 0) {
            continue;
          }
          value.set(pieces.substring(equalsIndex + 1));
          pieces.retainRange(0, equalsIndex);
        }
        addQueryParam(pieces.get(), value.get());
      }
    }

    for (int i = 0; i < this.queryParams.size(); i++) {
      HeaderPair param = (HeaderPair) this.queryParams.get(i);
      requestUrl.append(i > 0 ? '&' : '?');
      requestUrl.appendEncoded(param.getName());
      requestUrl.append('=');
      requestUrl.appendEncoded(param.getValue());
    }
  }

  @Override
  protected void sendRequest(String path, int method, byte[] content, int contentLen, boolean readResponse) {
    if (contentLen < 0) {
      contentLen = content.length;
    }
    // The OAuth header is added only when no explicit request body was set, and the token is
    // refreshed first if it has expired.
    if ((this.oauthClient.isEnabled()) && (this.requestBody.length() == 0)) {
      if (this.oauthClient.isTokenExpired()) {
        this.oauthClient.refreshToken(false);
      }
      super.setRequestBody(this.oauthClient.getAuthorizationHeader());
    }
    ByteBuffer3 fullPath = new ByteBuffer3();
    try {
      buildRequestUrl(path, fullPath);
      super.setUrl(fullPath.get());
      setPostData(content, 0, contentLen);
      execute(method, readResponse);
    }
    finally {
      if (!this.persistent) {
        closeConnection();
      }
      resetRequest();
      finishRequest();
    }
  }

  @Override
  protected void finishRequest() {
    // While suppressReset is set, the upload flag and base request state are kept across requests.
    if (!this.suppressReset) {
      this.uploadInProgress = false;
      super.finishRequest();
    }
  }

  @Override
  protected void parseErrorResponse(ByteBuffer3 content) {
    ByteBuffer3 message = new ByteBuffer3();
    resetParser();
    try {
      jsonParser.load(content.get());
      jsonParser.parse();
      jsonParser.select("/json/error/message");
      message.set(jsonParser.getText());
    }
    catch (Exception e) {
      message.set("Unable to parse the response error from the received data.");
    }
    // Credential errors map to 603 so callers can tell authentication failures apart from other
    // errors, which map to 600.
    if ((message.contains("Invalid Credentials")) || (message.contains("Login Required"))) {
      throw new ParseException(603, message.get());
    }
    throw new ParseException(600, message.get());
  }

  @Override
  public void notifyProgress(int current, int total, boolean[] cancel) {
    if (this.parentListener != null)
      this.parentListener.notifyProgress(current, total, cancel);
  }
}
