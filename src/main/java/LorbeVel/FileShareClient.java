package LorbeVel;

import java.util.Vector;

public class FileShareClient extends ServiceClientBase implements FileShareEventListener
{
  private Vector metadata = new Vector();
  private Vector requestHeaders = new Vector();
  private Vector pendingRecords = new Vector();
  private Vector entries = new Vector();
  private Vector statsResults = new Vector();
  private ByteBuffer3 accountKey = new ByteBuffer3();
  private ByteBuffer3 accountName = new ByteBuffer3();
  private ByteBuffer3 subscriptionId = new ByteBuffer3();
  private ByteBuffer3 resourceGroupName = new ByteBuffer3();
  private ByteBuffer3 copyId = new ByteBuffer3();
  private ByteBuffer3 copyProgress = new ByteBuffer3();
  private ByteBuffer3 copyStatus = new ByteBuffer3();
  private ByteBuffer3 copyStatusDescription = new ByteBuffer3();
  private int createShareQuota;
  private boolean deleteShareSnapshots;
  private ByteBuffer3 endpoint = new ByteBuffer3();
  private int maxResults;
  private ByteBuffer3 prefix = new ByteBuffer3();
  private ByteBuffer4 dbuf = new ByteBuffer4();
  private ByteBuffer3 marker = new ByteBuffer3();
  private boolean sendMetadata;
  private boolean sendMetadataOnCopy;
  private ByteBuffer3 shareName = new ByteBuffer3();
  private ByteBuffer3 sharedAccessSignature = new ByteBuffer3();
  private ByteBuffer3 tmps = new ByteBuffer3();
  private ByteBuffer3 extraHeaders = new ByteBuffer3();
  private boolean useHttps;
  private ByteBuffer3 requestBody = new ByteBuffer3();
  private Authenticator2 oauth;
  private DocumentReader xml;
  private DocumentReader json;
  private ByteBuffer3 oauthProfile = new ByteBuffer3();
  private ByteBuffer3 tenantId = new ByteBuffer3();
  private DecodeListener cb = null;
  private RequestSigner signer;
  private ByteBuffer3 bn = new ByteBuffer3();
  
  public FileShareClient(Object D, Object U)
  {
    super(D, U);
    if (D instanceof DecodeListener)
    {
      cb = ((DecodeListener) D);
    }
    signer = new RequestSigner(U);
    oauth = new Authenticator2(null, U, this);
    oauth.initialize("", "", "");
    xml = new DocumentReader(D, U);
    json = new DocumentReader(D, U);
    resetState();
  }
  
  private void resetState()
  {
    createShareQuota = 0;
    deleteShareSnapshots = false;
    // The default block size is 0x400000 bytes (4 MiB).
    fragmentSize = 0x400000;
    maxResults = -1;
    sendMetadata = false;
    sendMetadataOnCopy = false;
    useHttps = true;
    accountKey.clear();
    accountName.clear();
    signer.reset();
    copyId.clear();
    copyProgress.clear();
    copyStatus.clear();
    copyStatusDescription.clear();
    endpoint.setValue(".core.windows.net");
    metadata.clear();
    prefix.clear();
    requestHeaders.clear();
    pendingRecords.clear();
    entries.clear();
    dbuf.clear();
    marker.clear();
    shareName.clear();
    sharedAccessSignature.clear();
    statsResults.clear();
    tmps.clear();
    bn.clear();
    requestBody.clear();
    extraHeaders.clear();
    subscriptionId.clear();
    resourceGroupName.clear();
    oauthProfile.setValue("files");
    tenantId.clear();
    // The OAuth handler is reinitialized only on a reset after construction, since the constructor
    // has already initialized it.
    if (initialized)
    {
      oauth.initialize("", "", "");
    }
  }
  
  public void setAccountKey(String V)
  {
    accountKey.setValue(V);
  }
  
  public void setAccountName(String V)
  {
    accountName.setValue(V);
  }
  
  public String getEndpoint()
  {
    return endpoint.getValue();
  }
  
  public void setEndpoint(String V)
  {
    endpoint.setValue(V);
    endpoint.trim();
    // A blank endpoint falls back to the default suffix.
    if (endpoint.length() == 0)
    {
      endpoint.setValue(".core.windows.net");
    }
    else if (endpoint.endsWith("/"))
    {
      // A single trailing slash is removed, because buildFileUrl adds its own '/' after the
      // endpoint.
      endpoint.keepRange(0, endpoint.length() - 1);
    }
  }
  
  private int getMaxResults()
  {
    return maxResults;
  }
  
  private void setMaxResults(int V)
  {
    // Only -1 or a value from 1 to 5000 inclusive is accepted; 0 and other negative values throw.
    if ((V == -1) || (V >= 1) && (V <= 0x1388))
    {
      maxResults = V;
    }
    else
    {
      throw new ParseException(0xCA, "Valid values for MaxResults are -1 or 1-5000 (inclusive).");
    }
  }
  
  @Override
  public String getExtraHeaders()
  {
    return extraHeaders.getValue();
  }
  
  @Override
  public void setExtraHeaders(String V)
  {
    extraHeaders.setValue(V);
  }
  
  @Override
  public void setRange(String V)
  {
    range.setValue(V);
  }
  
  public String getMarker()
  {
    return marker.getValue();
  }
  
  public Vector getEntries()
  {
    return entries;
  }
  
  public Vector getItems()
  {
    return getEntries();
  }
  
  public String getShareName()
  {
    return shareName.getValue();
  }
  
  public void setShareName(String V)
  {
    shareName.setValue(V);
    // Every '/' is removed from the share name, so a value such as "/share/" becomes "share".
    shareName.replace("/", "");
    shareName.normalize();
  }
  
  public String getSharedAccessSignature()
  {
    return sharedAccessSignature.getValue();
  }
  
  @Override
  public String getRequestBody()
  {
    return requestBody.getValue();
  }
  
  @Override
  public void setRequestBody(String V)
  {
    requestBody.setValue(V);
  }
  
  private void setOAuthProfile(String V)
  {
    ByteBuffer3 tmp = new ByteBuffer3();
    tmp.setValue(V);
    // Only "files" and "shares" are accepted. Switching profile clears every cached token field so
    // the next request gets a new token.
    if ((tmp.equals("files")) || (tmp.equals("shares")))
    {
      oauthProfile.setValue(V);
      oauth.getTokenInfo().setAccessToken("");
      oauth.getTokenInfo().setRefreshToken("");
      oauth.getTokenInfo().setTokenType("");
      oauth.getTokenInfo().setExpiresIn("");
    }
    else
    {
      throw new ParseException(0xCA, "Valid values for OAuthProfile.");
    }
  }
  
  @Override
  public void reset()
  {
    super.reset();
    resetState();
  }
  
  @Override
  protected String getProperty(ParameterToken D)
    throws ParseException
  {
    if ((D.hasName("APIVersion")) && (D.isGet()))
    {
      return "2022-11-02";
    }
    if ((D.hasName("CopyId")) && (D.isGet()))
    {
      return copyId.getValue();
    }
    if ((D.hasName("CopyProgress")) && (D.isGet()))
    {
      return copyProgress.getValue();
    }
    if ((D.hasName("CopyStatus")) && (D.isGet()))
    {
      return copyStatus.getValue();
    }
    if ((D.hasName("CopyStatusDesc")) && (D.isGet()))
    {
      return copyStatusDescription.getValue();
    }
    if (D.hasName("CreateShareQuota"))
    {
      if (D.isGet())
      {
        return "" + createShareQuota;
      }
      createShareQuota = D.getInt();
    }
    else if (D.hasName("DeleteShareSnapshots"))
    {
      if (D.isGet())
      {
        return deleteShareSnapshots ? "True" : "False";
      }
      deleteShareSnapshots = D.getBool();
    }
    else if (D.hasName("Endpoint"))
    {
      if (D.isGet())
      {
        return getEndpoint();
      }
      setEndpoint(D.getString());
    }
    else
    {
      // Setting FragmentSize is ignored; reading it falls through to the base class.
      if ((D.hasName("FragmentSize")) && (!D.isGet()))
      {
        return "";
      }
      if ((D.hasName("LastStringToSign")) && (D.isGet()))
      {
        return signer.getLastStringToSign();
      }
      if (D.hasName("MaxResults"))
      {
        if (D.isGet())
        {
          return "" + getMaxResults();
        }
        setMaxResults(D.getInt());
      }
      else if (D.hasName("SendMetadata"))
      {
        if (D.isGet())
        {
          return sendMetadata ? "True" : "False";
        }
        sendMetadata = D.getBool();
      }
      else if (D.hasName("SendMetadataOnCopy"))
      {
        if (D.isGet())
        {
          return sendMetadataOnCopy ? "True" : "False";
        }
        sendMetadataOnCopy = D.getBool();
      }
      else if (D.hasName("SharedAccessSignature"))
      {
        if (D.isGet())
        {
          return sharedAccessSignature.getValue();
        }
        sharedAccessSignature.setValue(D.getString());
      }
      else if (D.hasName("SubscriptionID"))
      {
        if (D.isGet())
        {
          return subscriptionId.getValue();
        }
        subscriptionId.setValue(D.getString());
      }
      else if (D.hasName("ResourceGroupName"))
      {
        if (D.isGet())
        {
          return resourceGroupName.getValue();
        }
        resourceGroupName.setValue(D.getString());
      }
      else if (D.hasName("OAuthProfile"))
      {
        if (D.isGet())
        {
          return oauthProfile.getValue();
        }
        setOAuthProfile(D.getString());
      }
      else if (D.hasName("TenantID"))
      {
        if (D.isGet())
        {
          return tenantId.getValue();
        }
        tenantId.setValue(D.getString());
      }
      else
      {
        // OAuth-owned properties are handled before LogLevel, Range and the base class.
        if ((oauth != null) && (oauth.handlesProperty(D))) {
          return oauth.processProperty(D);
        }
        if (D.hasName("LogLevel"))
        {
          if (D.isGet())
          {
            return super.getProperty(D);
          }
          // LogLevel is set on the OAuth handler as well as on the base class, so both log at the
          // same level.
          oauth.processProperty(D);
          return super.getProperty(D);
        }
        if (D.hasName("Range"))
        {
          if (D.isGet())
          {
            return range.getValue();
          }
          range.setValue(D.getString());
        }
        else
        {
          return super.getProperty(D);
        }
      }
    }
    return "";
  }
  
  public void addMetadata(String key, String V)
  {
    MetadataEntry ns = new MetadataEntry();
    ns.setName(key);
    ns.setValue(V);
    metadata.add(ns);
  }
  
  public void downloadFile(String fp)
  {
    checkShareSet();
    checkRequired(fp, "FilePath must be specified when calling this method.", true);
    ByteBuffer3 u = new ByteBuffer3();
    ByteBuffer3 tmp = new ByteBuffer3();
    buildFileUrl(shareName.getValue(), fp, u);
    buildRangeHeader(tmp);
    putHeader("x-ms-range", tmp.getValue());
    try
    {
      setStreamResponse(true);
      setBinaryResponse(true);
      submit(u.getValue(), 1, "", false);
    }
    catch (ParseException ex)
    {
      // On code 301 the partial download data is discarded before the error is rethrown; a failure
      // during discard is ignored.
      if (ex.getCode() == 301) {
        try
        {
          discardDownload(dbuf);
        }
        catch (Exception ignored) {}
      }
      throw ex;
    }
    finally
    {
      // The download is ended whether or not the request succeeds, but finishDownload runs only on
      // success.
      endDownload();
    }
    finishDownload(dbuf, true);
  }
  
  public void deleteFile(String fp)
  {
    checkShareSet();
    checkRequired(fp, "FilePath must be specified when calling this method.", true);
    ByteBuffer3 u = new ByteBuffer3();
    buildFileUrl(shareName.getValue(), fp, u);
    execute(u.getValue(), 4, "");
  }
  
  public void getFileProperties(String fp)
  {
    checkShareSet();
    checkRequired(fp, "FilePath must be specified when calling this method.", true);
    fetchProperties(fp, 0);
  }
  
  public void getDirectoryProperties(String fp)
  {
    checkShareSet();
    checkRequired(fp, "FilePath must be specified when calling this method.", true);
    fetchProperties(fp, 1);
  }
  
  public void getShareStats()
  {
    checkShareSet();
    ValueSet props = new ValueSet();
    try
    {
      // keepAlive holds the connection open across both requests of the file-endpoint path and is
      // always restored in the finally block.
      persistent = true;
      closeConnection();
      ByteBuffer3 u = new ByteBuffer3();
      // The management path returns JSON, and usage, quota and metadata are read from the
      // "properties" node; the file-endpoint path needs two requests, one for share properties and
      // one for stats.
      if (isDirectRequest())
      {
        ByteBuffer3 jd = new ByteBuffer3();
        buildShareUrl(shareName.getValue(), u);
        addQueryParam("api-version", "2023-01-01");
        addQueryParam("$expand", "stats");
        execute(u.getValue(), 1, "");
        json.reset();
        json.setBuildDom(true);
        json.setInputFormat(3);
        getResponseText(jd);
        if (jd.length() > 0)
        {
          json.setInput(jd.getValue());
          json.parse();
          json.setXPath("/json/id");
          parseShareStats(DocumentNode.of(json), props);
        }
      }
      else
      {
        buildFileUrl(shareName.getValue(), "", u);
        addQueryParam("restype", "share");
        execute(u.getValue(), 3, "");
        fillShareProperties(shareName.getValue(), props);
        readMetadataHeaders();
        // The first execute clears the query parameters, so restype must be added again for the
        // stats request.
        addQueryParam("restype", "share");
        addQueryParam("comp", "stats");
        execute(u.getValue(), 1, "");
        selectXPath("/ShareStats/ShareUsageBytes");
        props.setUsageBytes(getTextLong());
      }
      statsResults.clear();
      statsResults.add(props);
    }
    finally
    {
      persistent = false;
    }
    // The callback fires only after keepAlive has been restored, and only when no request has
    // thrown.
    onShareInfo(props.getName(), props.getLastModified(), props.getETag(), props.getQuota());
  }
  
  public void listDirectory(String fp)
  {
    checkShareSet();
    ByteBuffer3 fa = new ByteBuffer3();
    ByteBuffer3 u = new ByteBuffer3();
    appendPath(fp, fa);
    buildFileUrl(shareName.getValue(), fa.getValue(), u);
    addQueryParam("restype", "directory");
    addQueryParam("comp", "list");
    addQueryParam("include", "Timestamps,ETag,Attributes");
    addQueryParamIfSet("marker", marker.getValue());
    addQueryParamIfSet("prefix", prefix.getValue());
    // maxResults is -1 by default, so the maxresults parameter is sent only after an explicit limit from
    // 1 to 5000 has been set.
    if (maxResults > 0) {
      addIntQueryParam("maxresults", maxResults);
    }
    execute(u.getValue(), 1, "");
    // Paging keeps earlier entries only when appendResults is set and a marker is in use; a fresh
    // listing with no marker always starts empty.
    if ((!appendResults) || (marker.length() == 0)) {
      entries.clear();
    }
    parseEntries(shareName.getValue(), fa.getValue());
    // A missing NextMarker clears the marker, so an empty marker after the call means the listing
    // is complete.
    if (!tryGetXPath("/EnumerationResults/NextMarker", marker)) {
      marker.clear();
    }
  }
  
  private void buildFileUrl(String bp, String fp, ByteBuffer3 url)
  {
    url.setValue(useHttps ? "https://" : "http://");
    url.append(accountName.getValue());
    url.append(".file");
    url.append(endpoint.getValue());
    url.append('/');
    if (safeLength(bp) > 0)
    {
      url.append(bp);
      if (safeLength(fp) > 0)
      {
        // A slash is inserted only when the file path does not already begin with one, so the URL
        // never gets a double slash.
        if (compareN("/", fp, 1) != 0) {
          url.append('/');
        }
        RequestSigner.appendEncodedPath(fp, url);
        // A trailing slash is dropped, so "dir/" and "dir" address the same resource.
        if (url.endsWith("/")) {
          url.keepRange(0, url.length() - 1);
        }
      }
    }
    // The SAS is appended last, after the path, so its query string ends the URL.
    appendSasQuery(url);
  }
  
  private void buildShareUrl(String sn, ByteBuffer3 url)
  {
    url.setValue(useHttps ? "https://" : "http://");
    url.append("management.azure.com/subscriptions/");
    url.append(subscriptionId.getValue());
    url.append("/resourceGroups/");
    url.append(resourceGroupName.getValue());
    url.append("/providers/Microsoft.Storage/storageAccounts/");
    url.append(accountName.getValue());
    url.append("/fileServices/default/shares");
    if (safeLength(sn) > 0)
    {
      url.append('/');
      url.append(sn);
    }
  }
  
  private void appendPath(String fp, ByteBuffer3 out)
  {
    out.clear();
    // The path is normalized to a leading slash and no trailing slash, except for the root "/"
    // itself: "a/b/" becomes "/a/b".
    if (compareN("/", fp, 1) != 0) {
      out.append('/');
    }
    out.append(fp);
    if ((out.length() > 1) && (out.endsWith("/"))) {
      out.keepRange(0, out.length() - 1);
    }
  }
  
  private void fetchProperties(String fp, int et)
  {
    ByteBuffer3 u = new ByteBuffer3();
    appendPath(fp, pathBuffer);
    buildFileUrl(shareName.getValue(), pathBuffer.getValue(), u);
    if (et == 1) {
      addQueryParam("restype", "directory");
    }
    FileEntry2 fe = new FileEntry2();
    execute(u.getValue(), 3, "");
    fillFileProperties(shareName.getValue(), pathBuffer.getValue(), et, fe);
    readMetadataHeaders();
    if (et == 0) {
      readCopyStatus();
    }
    entries.clear();
    entries.add(fe);
    onFileEntry(fe.getName(), fe.getPath(), fe.getShareName(), fe.getType(), fe.getLastModified(), fe.getSize(), fe.getETag());
  }
  
  private void readCopyStatus()
  {
    copyId.setValue(getResponseHeader("x-ms-copy-id"));
    copyProgress.setValue(getResponseHeader("x-ms-copy-progress"));
    copyStatus.setValue(getResponseHeader("x-ms-copy-status"));
    copyStatusDescription.setValue(getResponseHeader("x-ms-copy-status-description"));
  }
  
  private void readMetadataHeaders()
  {
    // Metadata is replaced rather than merged on every properties response.
    metadata.clear();
    ByteBuffer3 tmp = new ByteBuffer3();
    Vector hd = getResponseHeaders();
    for (int i = 0; i < hd.size(); i++)
    {
      ResponseHeader pp = (ResponseHeader)hd.get(i);
      tmp.setValue(pp.getName());
      if (tmp.startsWith("x-ms-meta-"))
      {
        // Removes the 10-character "x-ms-meta-" prefix, so "x-ms-meta-owner" is stored as key
        // "owner".
        tmp.keepFrom(10);
        addMetadata(tmp.getValue(), pp.getValue());
      }
    }
  }
  
  private void fillFileProperties(String bp, String fp, int et, FileEntry2 fe)
  {
    ByteBuffer3 tmp = new ByteBuffer3();
    ByteBuffer3 tx = new ByteBuffer3();
    fe.setContentMD5(getResponseHeader("Content-MD5"));
    fe.setContentType(getResponseHeader("Content-Type"));
    fe.setETag(getResponseHeader("ETag"));
    fe.setLastModified(getResponseHeader("Last-Modified"));
    fe.setCreationTime(getResponseHeader("x-ms-file-creation-time"));
    fe.setLastWriteTime(getResponseHeader("x-ms-file-last-write-time"));
    fe.setChangeTime(getResponseHeader("x-ms-file-change-time"));
    tx.setValue(fp);
    // The name is the text after the last '/'; with no '/', lastIndexOf gives -1 and the whole
    // path is kept.
    tx.keepFrom(tx.lastIndexOf('/') + 1);
    fe.setName(tx.getValue());
    fe.setPath(fp);
    fe.setShareName(bp);
    tx.setValue(getResponseHeader("Content-Length"));
    // A missing Content-Length yields size 0 instead of a parse failure.
    fe.setSize(tx.length() > 0 ? tx.toLong() : 0L);
    fe.setType(et);
    tmp.setValue(getResponseHeader("x-ms-file-attributes"));
    parseFileAttributes(tmp, fe);
  }
  
  private void parseEntries(String shareName, String folderPath)
  {
    selectXPath("/EnumerationResults/Entries");
    int count = getChildCount();
    ByteBuffer3 path = new ByteBuffer3();
    ByteBuffer3 name = new ByteBuffer3();
    ByteBuffer3 lastModified = new ByteBuffer3();
    ByteBuffer3 creationTime = new ByteBuffer3();
    ByteBuffer3 lastAccessTime = new ByteBuffer3();
    ByteBuffer3 lastWriteTime = new ByteBuffer3();
    ByteBuffer3 changeTime = new ByteBuffer3();
    ByteBuffer3 etag = new ByteBuffer3();
    ByteBuffer3 attributes = new ByteBuffer3();
    ByteBuffer3 encoded = new ByteBuffer3();
    for (int i = 1; i <= count; i++)
    {
      selectChild("/EnumerationResults/Entries", i);
      // Any element not named "File" is treated as a directory (type 1).
      int type = compare("File", getElementName()) == 0 ? 0 : 1;
      path.setValue(folderPath);
      // The root path already ends in '/', so a separator is added only for other directories: "/"
      // + "x" gives "/x", and "/d" + "x" gives "/d/x".
      if (!path.equals("/")) {
        path.append('/');
      }
      selectChildPath("/EnumerationResults/Entries", i, "/Name");
      name.setValue(getText());
      if (!tryGetAttribute(getAttributes(), "Encoded", encoded)) {
        encoded.setValue("");
      }
      // Names flagged Encoded="true" are URL-decoded before they are used in the name and path.
      if (encoded.equalsIgnoreCase("true")) {
        name.urlDecode();
      }
      path.append(name.getValue());
      selectChildPath("/EnumerationResults/Entries", i, "/Properties/Last-Modified");
      lastModified.setValue(getText());
      selectChildPath("/EnumerationResults/Entries", i, "/Properties/CreationTime");
      creationTime.setValue(getText());
      selectChildPath("/EnumerationResults/Entries", i, "/Properties/LastAccessTime");
      lastAccessTime.setValue(getText());
      selectChildPath("/EnumerationResults/Entries", i, "/Properties/LastWriteTime");
      lastWriteTime.setValue(getText());
      selectChildPath("/EnumerationResults/Entries", i, "/Properties/ChangeTime");
      changeTime.setValue(getText());
      selectChildPath("/EnumerationResults/Entries", i, "/Properties/Etag");
      etag.setValue(getText());
      selectChildPath("/EnumerationResults/Entries", i, "/Attributes");
      attributes.setValue(getText());
      FileEntry2 fe = new FileEntry2();
      fe.setName(name.getValue());
      fe.setPath(path.getValue());
      fe.setShareName(shareName);
      fe.setType(type);
      fe.setLastModified(lastModified.getValue());
      fe.setCreationTime(creationTime.getValue());
      fe.setLastAccessTime(lastAccessTime.getValue());
      fe.setLastWriteTime(lastWriteTime.getValue());
      fe.setChangeTime(changeTime.getValue());
      fe.setETag(etag.getValue());
      parseFileAttributes(attributes, fe);
      // Only files carry a Content-Length, so directories keep the default size.
      if (type == 0)
      {
        selectChildPath("/EnumerationResults/Entries", i, "/Properties/Content-Length");
        fe.setSize(getTextLong());
      }
      entries.add(fe);
      onFileEntry(fe.getName(), fe.getPath(), fe.getShareName(), fe.getType(), fe.getLastModified(), fe.getSize(), fe.getETag());
    }
  }
  
  private void parseShareStats(DocumentNode fd, ValueSet si)
  {
    while (fd != null)
    {
      if (compare(fd.getName(), "etag") == 0)
      {
        si.setETag(fd.getValue());
      }
      else if (compare(fd.getName(), "properties") == 0)
      {
        for (DocumentNode cfd = fd.getFirstChild(); cfd != null; cfd = cfd.getNextSibling()) {
          if (compare(cfd.getName(), "lastModifiedTime") == 0)
          {
            si.setLastModified(cfd.getValue());
          }
          else if (compare(cfd.getName(), "shareUsageBytes") == 0)
          {
            si.setUsageBytes(Long.parseLong(cfd.getValue()));
          }
          else if (compare(cfd.getName(), "shareQuota") == 0)
          {
            si.setQuota(Integer.parseInt(cfd.getValue()));
          }
          else if (compare(cfd.getName(), "metadata") == 0)
          {
            metadata.clear();
            for (DocumentNode cfd0 = cfd.getFirstChild(); cfd0 != null; cfd0 = cfd0.getNextSibling()) {
              addMetadata(cfd0.getName(), cfd0.getValue());
            }
          }
        }
      }
      else if (compare(fd.getName(), "name") == 0)
      {
        si.setName(fd.getValue());
      }
      fd = fd.getNextSibling();
    }
  }
  
  private void fillShareProperties(String sn, ValueSet si)
  {
    ByteBuffer3 tmp = new ByteBuffer3();
    si.setETag(getResponseHeader("ETag"));
    si.setLastModified(getResponseHeader("Last-Modified"));
    si.setName(sn);
    tmp.setValue(getResponseHeader("x-ms-share-quota"));
    si.setQuota(tmp.toInt());
  }
  
  private void parseFileAttributes(ByteBuffer3 attributes, FileEntry2 fe)
  {
    // Attributes are separated by '|'. Each known name sets its flag case-insensitively, and
    // unknown names are ignored.
    String[] fa = StringUtils.split(attributes.getValue(), true, "|", false);
    for (int i = 0; i < fa.length; i++)
    {
      String attr = fa[i];
      if (compareIgnoreCase(attr, "None") == 0) {
        fe.setNone(true);
      }
      if (compareIgnoreCase(attr, "ReadOnly") == 0) {
        fe.setReadOnly(true);
      }
      if (compareIgnoreCase(attr, "Hidden") == 0) {
        fe.setHidden(true);
      }
      if (compareIgnoreCase(attr, "System") == 0) {
        fe.setSystem(true);
      }
      if (compareIgnoreCase(attr, "Archive") == 0) {
        fe.setArchive(true);
      }
      if (compareIgnoreCase(attr, "Temporary") == 0) {
        fe.setTemporary(true);
      }
      if (compareIgnoreCase(attr, "Offline") == 0) {
        fe.setOffline(true);
      }
      if (compareIgnoreCase(attr, "NotContentIndexed") == 0) {
        fe.setNotContentIndexed(true);
      }
      if (compareIgnoreCase(attr, "NoScrubData") == 0) {
        fe.setNoScrubData(true);
      }
    }
  }
  
  private void uploadRange(String fp, long start, ByteBuffer4 buffer)
  {
    ByteBuffer3 tmp = new ByteBuffer3();
    // With no buffer the length comes from the pending upload data in dbuf rather than from a
    // block.
    long len = buffer != null ? buffer.length() : getUploadSize(dbuf);
    long eof = len;
    if (eof > 0L) {
      eof -= 1L;
    }
    // the range end offset is inclusive
    long end = eof + start;
    addQueryParam("comp", "range");
    addHeader("x-ms-write", "update");
    tmp.setValue("bytes=");
    tmp.appendLong(start);
    tmp.append('-');
    tmp.appendLong(end);
    addHeader("x-ms-range", tmp.getValue());
    try
    {
      setContentLength(len);
      if (buffer != null)
      {
        sendData(fp, 5, buffer.toBytes(), buffer.length(), false);
      }
      else if (hasUploadData(""))
      {
        sendData(fp, 5, dbuf.toBytes(), dbuf.length(), false);
      }
      else
      {
        // With no body to send, the signer still needs the declared length so the signed
        // Content-Length matches the header.
        signer.setContentLength(len);
        execute(fp, 5, "");
      }
    }
    finally
    {
      endUpload();
    }
  }
  
  private void checkShareSet()
  {
    if (shareName.length() == 0) {
      throw new ParseException(0x25C, "Share must be set before calling this method.");
    }
  }
  
  @Override
  protected void uploadBlock(ByteBuffer4 buf, long idx)
  {
    // Each block is written at the running uploadOffset, which is then advanced by the block
    // length so the next block follows it directly.
    uploadRange(bn.getValue(), uploadOffset, buf);
    uploadOffset += buf.length();
  }
  
  private void appendSasQuery(ByteBuffer3 url)
  {
    if (safeLength(getSharedAccessSignature()) > 0)
    {
      ByteBuffer3 sas = new ByteBuffer3();
      sas.setValue(getSharedAccessSignature());
      // A SAS given with a leading "?" or as a full URL keeps only the part after the first '?'.
      // It is joined with '&' when the URL already has a query.
      int qm = sas.indexOf('?');
      if (qm > -1) {
        sas.keepFrom(qm + 1);
      }
      if (url.indexOf('?') == -1) {
        url.append("?");
      } else {
        url.append("&");
      }
      url.append(sas.getValue());
    }
  }
  
  private void applyHeaders(boolean includeEaHeaders)
  {
    for (int i = 0; i < requestHeaders.size(); i++)
    {
      HeaderPair hp = (HeaderPair) requestHeaders.get(i);
      // With includeEaHeaders set, an entry is skipped when a query parameter of the same name
      // already exists; with it clear, every entry is added.
      if ((!includeEaHeaders) || (!containsKey(queryParams, hp.getName()))) {
        addQueryParam(hp.getName(), hp.getValue());
      }
    }
  }
  
  private void buildRequestUrl(String path, ByteBuffer3 out)
  {
    out.setValue(path);
    out.normalizeUrl();
    for (int i = 0; i < requestHeaders.size(); i++)
    {
      HeaderPair hp = (HeaderPair) requestHeaders.get(i);
      addQueryParam(hp.getName(), hp.getValue());
    }
    int qm = out.indexOf('?');
    if (qm > -1)
    {
      StringList lt = new StringList();
      splitInto(out.substring(qm + 1), "&", lt);
      // Any query already in the path is split off and merged into queryParams, so the whole query
      // is re-encoded in one place.
      out.keepRange(0, qm);
      ByteBuffer3 sk = new ByteBuffer3();
      ByteBuffer3 sv = new ByteBuffer3();
      for (int j = 0; j < lt.size(); j++)
      {
        sk.setValue(lt.get(j));
        int ei = sk.indexOf('=');
        // Pairs such as "k=" or with no '=' are kept with an empty value. "=v", with an empty
        // name, is dropped.
        if ((ei >= 0) && (ei < sk.length() - 1))
        {
          if (ei <= 0) {
            continue;
          }
          sv.setValue(sk.substring(ei + 1));
          sv.decodeQueryValue();
          sk.keepRange(0, ei);
        }
        else
        {
          sv.clear();
        }
        addQueryParam(sk.getValue(), sv.getValue());
      }
    }
    for (int i = 0; i < queryParams.size(); i++)
    {
      HeaderPair hp = (HeaderPair) queryParams.get(i);
      // The first parameter starts the query with '?' and each later one is joined with '&'.
      out.append(i > 0 ? '&' : '?');
      out.appendEncoded(hp.getName());
      out.append('=');
      out.appendEncoded(hp.getValue());
    }
  }
  
  private void parseResponseHeaders()
  {
    ByteBuffer3 tmp = new ByteBuffer3();
    // The service version header is added on every request, before the user's extra headers.
    addHeader("x-ms-version", "2022-11-02");
    DelimitedTokenizer st = new DelimitedTokenizer();
    DefaultFunctionSet fs = null;
    st.setInput(extraHeaders.getValue(), "\r\n");
    st.setSkipDelimiters(true);
    while (st.hasMoreTokens())
    {
      tmp.setValue(st.nextToken());
      int ci = tmp.indexOf(':');
      // A line without ':' continues the previous header and is joined to it with a space. Such a
      // line before any header is dropped.
      if (ci >= 0)
      {
        fs = new DefaultFunctionSet();
        fs.setNamePart(tmp.getValue(), ci);
        tmp.deleteTo(ci + 1);
        tmp.trim();
        fs.setValue(tmp.getValue());
        headerList.add(fs);
      }
      else if (fs != null)
      {
        // continuation line of the previous header
        tmp.trim();
        fs.appendValue(" ");
        fs.appendValue(tmp.getValue());
      }
    }
  }
  
  private void sendRequest(int requestType, String url)
  {
    // A non-empty request body set by the caller takes precedence and is sent as is, without
    // shared-key signing.
    if (requestBody.length() == 0)
    {
      // An available OAuth authorization is used instead of shared-key signing, and the method
      // returns before the signer is touched.
      if (safeLength(oauth.getAuthorization()) > 0)
      {
        addHeader("x-ms-file-request-intent", "backup");
        super.setRequestBody(oauth.getAuthorization());
        return;
      }
      ByteBuffer3 authorization = new ByteBuffer3();
      ByteBuffer3 methodName = new ByteBuffer3();
      getMethodName(requestType, methodName);
      // Shared-key signing covers the method, URL, query parameters and headers, so nothing may be
      // added to any of them after this call.
      signer.setCredentials(accountName.getValue(), accountKey.getValue());
      signer.sign(methodName.getValue(), url, queryParams, headerList, authorization);
      super.setRequestBody(authorization.getValue());
    }
    else
    {
      addHeader("x-ms-file-request-intent", "backup");
      super.setRequestBody(requestBody.getValue());
    }
  }
  
  private void serializeHeaders()
  {
    ByteBuffer3 tmp = new ByteBuffer3();
    HeaderPair hp = null;
    for (int i = 0; i < headerList.size(); i++)
    {
      hp = (HeaderPair) headerList.get(i);
      tmp.append(hp.getName());
      tmp.append(": ");
      tmp.append(hp.getValue());
      tmp.append("\r\n");
    }
    super.setExtraHeaders(tmp.getValue());
  }
  
  /**
   * Returns true when the request should go to the management URL or carry a caller-supplied or
   * OAuth authorization. Account name plus key, or a shared access signature, selects the file
   * endpoint instead; with no credentials at all it also returns true.
   */
  private boolean isDirectRequest()
  {
    if (requestBody.length() > 0) {
      return true;
    }
    if ((oauth.isEnabled()) && (oauth.getTokenInfo().getAccessToken().length() > 0)) {
      return true;
    }
    if ((accountName.length() > 0) && (accountKey.length() > 0)) {
      return false;
    }
    if (sharedAccessSignature.length() > 0) {
      return false;
    }
    return true;
  }
  
  @Override
  protected void sendData(String url, int requestType, byte[] data, int dataLen, boolean saveResponseData)
  {
    if (dataLen < 0) {
      dataLen = data.length;
    }
    // A refreshed OAuth token replaces the authorization value before the request is built, and
    // the flag is cleared so the swap happens once per refresh.
    if ((requestBody.length() == 0) && (isDirectRequest())) {
      if (oauth.isTokenRefreshed())
      {
        oauth.setTokenRefreshed(false);
        super.setRequestBody(oauth.getAuthorization());
      }
    }
    try
    {
      ByteBuffer3 tmp = new ByteBuffer3();
      // The order matters: query parameters must be final before the URL is built, headers must be
      // in headerList before signing, and signing must happen before the headers are serialized.
      applyHeaders(false);
      buildRequestUrl(url, tmp);
      parseResponseHeaders();
      // Only a positive length is handed to the signer, so zero-length requests keep whatever
      // length the signer already holds.
      if (dataLen > 0) {
        signer.setContentLength(dataLen);
      }
      sendRequest(requestType, tmp.getValue());
      serializeHeaders();
      super.setUrl(tmp.getValue());
      setRequestData(data, 0, dataLen);
      performRequest(requestType, saveResponseData);
    }
    finally
    {
      // A multi-request operation sets keepAlive so the connection survives between its calls;
      // otherwise it is closed after each request.
      if (!persistent) {
        closeConnection();
      }
      // Request and response state is cleared even when the request throws, so one failed call
      // does not leak headers or parameters into the next.
      clearRequest();
      resetResponseFields();
    }
  }
  
  @Override
  protected void resetResponseFields()
  {
    super.resetResponseFields();
    super.setRequestBody("");
    super.setStatusText("");
    super.setExtraHeaders("");
    super.setRange("");
  }
  
  @Override
  protected void checkErrorHeader()
  {
    String em = getResponseHeader("x-ms-error-code");
    if (safeLength(em) <= 0) {
      return;
    }
    ByteBuffer3 tmp = new ByteBuffer3();
    try
    {
      // Any failure while building the message leaves tmp partly filled or empty; an empty message
      // causes no exception to be thrown.
      tmp.format("Server Error [%s]: ", new Object[]{em});
      tmp.append(decodeText(getResponseData()));
    }
    catch (Exception ignored) {}
    if (tmp.length() == 0) {
      return;
    }
    // Authentication failures get their own error code so callers can tell them apart from other
    // server errors.
    if (tmp.contains("AuthenticationFailed")) {
      throw new ParseException(0x25B, tmp.getValue());
    }
    throw new ParseException(0x258, tmp.getValue());
  }
  
  @Override
  protected void parseErrorBody(ByteBuffer3 fc)
  {
    ByteBuffer3 em = new ByteBuffer3();
    resetParser();
    try
    {
      responseParser.setInput(fc.getValue());
      responseParser.parseInput();
      selectXPath("/Error/Code");
      em.format("Server Error [%s]", new Object[]{getText()});
      if (hasXPath("/Error/Message"))
      {
        em.append(": ");
        em.append(getText());
      }
      if (hasXPath("/Error/Reason"))
      {
        em.append(" (Reason: ");
        em.append(getText());
        em.append(')');
      }
      if (hasXPath("/Error/HeaderName"))
      {
        em.append(" (HeaderName: ");
        em.append(getText());
        em.append(')');
      }
    }
    catch (Exception ignored)
    {
      // An error body that cannot be parsed still throws, with a generic message.
      em.setValue("Unable to parse the response error from the received data.");
    }
    if (em.contains("AuthenticationFailed")) {
      throw new ParseException(0x25B, em.getValue());
    }
    throw new ParseException(0x258, em.getValue());
  }
  
  @Override
  public void onProgress(int current, int total, boolean[] cancel)
  {
    if (cb != null) {
      cb.onSegment(current, total, cancel);
    }
  }
  
  @Override
  public void onFileEntry(String name, String path, String shareName, int type, String lastModified, long size, String etag)
  {
    if (cb != null) {
      cb.onFile(name, path, shareName, type, lastModified, size, etag);
    }
  }
  
  @Override
  public void onShareInfo(String name, String lastModified, String etag, int quota)
  {
    if (cb != null) {
      cb.onRecord(name, lastModified, etag, quota);
    }
  }
}
