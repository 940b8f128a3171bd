package LorbeVel;

import java.util.HashSet;
import java.util.Hashtable;

public class ODataConnector extends ResponseParser {

  protected ConfigSession config;

  protected Hashtable<String, ColumnMetadata2> entityTypes = new Hashtable<>();
  protected String format = "";
  protected String charset = "utf-8";
  protected String serviceUrl = "";
  protected double odataVersion = -1;

  protected String dateFormat = "yyyy-MM-dd";
  protected String timeFormat = "HH:mm:ss";
  protected String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
  protected String dateTimeOffsetFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
  protected String timezone = null;

  private ResultBatch metadata = null;

  private static final byte[] UTF8_BOM = new byte[] {
    (byte) 0xEF, (byte) 0xBB, (byte) 0xBF
  };

  public ODataConnector() throws ConnectorException {}

  public ODataConnector(ConfigSession config) throws ConnectorException {
    this.config = config;

    if (!StringUtils.isNullOrEmpty(this.config.getProperty("TimeFormat"))) {
      timeFormat = this.config.getProperty("TimeFormat");
    }
    if (!StringUtils.isNullOrEmpty(this.config.getProperty("DateTimeFormat"))) {
      dateTimeFormat = this.config.getProperty("DateTimeFormat");
    }
    if (!StringUtils.isNullOrEmpty(this.config.getProperty("DateFormat"))) {
      dateFormat = this.config.getProperty("DateFormat");
    }
    if (!StringUtils.isNullOrEmpty(this.config.getProperty("DateTimeOffsetFormat"))) {
      dateTimeOffsetFormat = this.config.getProperty("DateTimeOffsetFormat");
    }

    if (!StringUtils.isNullOrEmpty(this.config.getProperty("ConvertToTimezone"))) {
      timezone = this.config.getProperty("ConvertToTimezone");
    }
  }

  /**
   * Used to call an OData service operation.
   *
   * @param url The url to the OData service operation.
   * @param tablename The kind of request: search, id, entityhref, or any other
   *     value to use the url directly.
   * @param httpmethod The HTTP method to use (GET, POST, PUT, PATCH, DELETE, or
   *     others).
   */
  public void query(String url, String tablename, String httpmethod)
      throws ConnectorException {
    // Determine server character set.
    setCharset(config.getProperty("charset"));

    // Prepare an HTTP request.
    HttpRequest httpReq =
        new HttpRequest(config.getConfig(), (Logger2) config.getObject("logger"));
    httpReq.setLogger((Logger4)config.getObject("logger"));

    // Prepare the HTTP Method (GET, POST, or PUT).
    String httpMethod;
    if (StringUtils.isNullOrEmpty(httpmethod)) {
      httpMethod = "GET";
    } else {
      httpMethod = httpmethod.toUpperCase();
    }

    InlineCountMode inlineCount =
        InlineCountMode.parse(config.getProperty("count"));

    // Build the url to the OData service operation.
    String reqUrl;
    if (tablename.equals("search")
        || tablename.equals("id")
        || tablename.equals("entityhref")) {
      if (!StringUtils.isNullOrEmpty(serviceUrl)) {
        reqUrl = buildUrl(serviceUrl, tablename);
      } else {
        reqUrl = buildUrl(url, tablename);
      }
    } else {
      reqUrl = validateUrl(url);
    }

    // Prepare the response handler to decode the service responses.
    ODataResponseHandler odh = new ODataResponseHandler(config);
    // The base url is picked up only after reqUrl is built, so it affects later calls, not this
    // one.
    if (StringUtils.isNullOrEmpty(serviceUrl)
        && !StringUtils.isNullOrEmpty(config.getProperty("baseurl"))) {
      serviceUrl = config.getProperty("baseurl");
    }
    if (!StringUtils.isNullOrEmpty(serviceUrl) && !serviceUrl.endsWith("/")) {
      // The trailing slash on serviceUrl is added after reqUrl is built. buildUrl adds its own
      // slash where needed.
      serviceUrl = (serviceUrl = serviceUrl + "/");
    }
    if (tablename.equals("id")) {
      odh.enabled = true;
    }
    if ("Singleton".equals(config.getProperty("kind"))) {
      odh.tolerant = true;
    }
    if (!StringUtils.isNullOrEmpty(config.getProperty("pushOnNavigation"))) {
      odh.navigationPrefix = config.getProperty("pushOnNavigation");
    }

    if (inlineCount != InlineCountMode.COUNTONLY) {
      // Add the accept request header, if needed.
      applyAcceptHeader(httpReq);
    }

    // Construct and add the necessary versions headers.
    applyVersionHeaders(httpReq);

    // Prepare the response entry.
    CacheEntry entry = null;

    // Entity-encoded apostrophes, for example in key literals, are restored before sending.
    reqUrl = StringUtils.replace(reqUrl, "&apos;", "'");

    String postdata = config.getProperty("postdata");
    if (StringUtils.isNullOrEmpty(postdata)) {
      postdata = "";
    }

    // Send the request and handle the response.
    if (httpMethod.equals("POST")) {
      entry = sendRequest(reqUrl, "", httpReq, odh, httpMethod, false, tablename);
    } else if (httpMethod.equals("GET")) {
      entry = sendRequest(reqUrl, "", httpReq, odh, "GET", false, tablename);
    } else if (httpMethod.equals("PUT")) {
      entry = sendRequest(reqUrl, postdata, httpReq, odh, "PUT", false, tablename);
    } else {
      // Methods other than GET, POST and PUT are tunnelled as a POST with x-http-method and an
      // empty body. Only PUT sends the postdata.
      httpReq.addHeader("x-http-method", httpMethod);
      entry = sendRequest(reqUrl, "", httpReq, odh, "POST", false, tablename);
    }

    byte[] data = entry.data;

    if (inlineCount == InlineCountMode.COUNTONLY) {
      int start = 0;
      // A UTF-8 byte order mark would otherwise become part of the stored count.
      if (entry.data.length >= 3
          && data[0] == UTF8_BOM[0]
          && data[1] == UTF8_BOM[1]
          && data[2] == UTF8_BOM[2]) {
        start = 3;
      }
      config.getSettings().setReadOnly(true);
      config.getSettings()
          .put("count", StringUtils.decodeBytes(data, start, data.length - start));
      config.save();
    }
  }

  /**
   * Get the retrieved metadata cached in the connector.
   *
   * @return The description of the service metadata
   */
  public ResultBatch getMetadata() {
    return metadata;
  }

  /** Clear the cached metadata; allows a new metadata load. */
  public void clearMetadata() {
    this.metadata = null;
  }

  /** Whether this load is a reload, whose model replaces the one cached for the service. */
  protected boolean refresh = false;

  public void setRefresh(boolean refresh) {
    this.refresh = refresh;
  }

  /**
   * Reads a document from a local file (in the response charset, UTF-8 when none is set) as if
   * it were the body of the response, then completes it.
   */
  public void loadFile(String path) throws ConnectorException {
    try {
      String charset = StringUtils.isNullOrEmpty(responseCharset) ? "UTF-8" : responseCharset;
      char[] body = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), charset).toCharArray();
      characters(body, 0, body.length);
    } catch (ConnectorException e) {
      throw e;
    } catch (Exception e) {
      throw ExceptionWrapper.wrap(e);
    }
    complete();
  }

  /** Releases the HTTP response read, once its result has been taken. */
  public void finish() {
    if (response != null) {
      response.releaseResources();
      response = null;
    }
  }

  /**
   * Shortcut method to call fetchMetadata with the Contained property set to
   * false.
   *
   * @param resetTB Whether or not this is a reload of metadata (rather than the
   *     initial load).
   */
  public void loadMetadata(boolean resetTB) throws ConnectorException {
    // HTTP request/response is handled within fetchMetadata.
    fetchMetadata(resetTB, false);
  }

  /**
   * Retrieve and cache the service document/metadata.
   *
   * @param resetTB Whether or not this is a reload of metadata, or the initial
   *     load.
   * @param containedMetaData Whether or not to request an Atom/XML response for
   *     the metadata.
   */
  public void fetchMetadata(boolean resetTB, boolean containedMetaData)
      throws ConnectorException {
    // Determine server character set.
    setCharset(config.getProperty("charset"));

    if (!StringUtils.isNullOrEmpty(config.getProperty("FeedURL"))) {
      FeedHandler feedHandler = new FeedHandler(config);
      feedHandler.setRequestUrl(config.getProperty("FeedURL"));
      HttpRequest httpReq =
          new HttpRequest(config.getConfig(), (Logger2) config.getObject("logger"));
      httpReq.setLogger((Logger4)config.getObject("logger"));

      applyVersionHeaders(httpReq);

      sendRequest(
          config.getProperty("FeedURL"), "", httpReq, feedHandler, "GET", false, "");

      feedHandler.complete();

      metadata = feedHandler.getResult();

    } else {
      // Metadata is always parsed as XML, and this also sets the connector's format for later
      // calls.
      format = "XML";

      // Create an XML parser that handles parsing metadata.
      MetadataParser parser = new MetadataParser(config);
      parser.setVersion("" + odataVersion);
      parser.setContentType(format);
      parser.setRefresh(resetTB);

      if (!StringUtils.isNullOrEmpty(config.getProperty("_metadatafile"))) {
        parser.loadFile(config.getProperty("_metadatafile"));
      } else {
        String reqUrl = "";
        // Build the url to the metadata.
        if (!StringUtils.isNullOrEmpty(config.getProperty("_odataserviceurl"))) {
          reqUrl =
              buildUrl(config.getProperty("_odataserviceurl"), "metadata");
        } else {
          if (!StringUtils.isNullOrEmpty(serviceUrl)) {
            reqUrl = buildUrl(serviceUrl, "metadata");
          } else {
            reqUrl = buildUrl(config.getProperty("url"), "metadata");
          }
        }

        // Prepare an HTTP request.
        HttpRequest req = new HttpRequest(config.getConfig(), (Logger2) config.getObject("logger"));
        req.setLogger((Logger4)config.getObject("logger"));

        String useAnnotations = config.getProperty("getannotations");
        if (StringUtils.toBoolean(useAnnotations, false)) {
          StringBuilder prefer = new StringBuilder();
          // Annotation inclusion is added to any existing Prefer value, separated by a comma,
          // instead of replacing it.
          if (req.getHeaders().containsKey("Prefer")) {
            prefer.append(req.getHeaders().get("Prefer")).append(",");
          }
          prefer.append("odata.include-annotations=\"*\"");
          req.getHeaders().put("Prefer", prefer.toString());
        }

        // Construct and add the necessary versions headers.
        applyVersionHeaders(req);

        if (req.getHeaders().containsKey("accept")) {
          req.getHeaders().remove("accept");
        }

        if (containedMetaData) {
          req.setAccept(
              "application/atom+xml,application/atomsvc+xml,application/xml");
        }

        // On a 404 the metadata url is taken from a cached @odata.context. If none is cached, the
        // service document is listed once to populate it, and the original error is rethrown if it
        // is still missing.
        try {
          sendRequest(reqUrl, "", req, parser, "GET", false, "");

        } catch (ConnectorException e) {
          // If the metadata request returns 404, use odata.context
          // to determine the metadata url
          if (StringUtils.containsText(
              StringUtils.getMessage(e), "404", false)) {
            String metaUrl = getContextUrl();
            if (!StringUtils.isNullOrEmpty(metaUrl)) {
              retryMetadata(parser, req, metaUrl);
            } else {
              ServiceInitializer si = new ServiceInitializer();
              config.listItems(si, config.getConfig());
              metaUrl = getContextUrl();
              if (StringUtils.isNullOrEmpty(metaUrl)) {
                throw e;
              } else {
                retryMetadata(parser, req, metaUrl);
              }
            }
          } else {
            throw e;
          }
        }
        metadata = parser.getResult();

        parser.finish();
      }

      // release runs in both branches of the XML path, but it is skipped when an exception
      // propagates.
      parser.close();
    }
  }

  private String getContextUrl() throws ConnectorException {
    Object cache = SessionUtils.getCache(config);
    return (String) SessionUtils.getCachedValue(cache, "@odata.context");
  }

  private void retryMetadata(
      MetadataParser parser, HttpRequest req, String metaUrl) throws ConnectorException {
    parser.reset();
    sendRequest(metaUrl, "", req, parser, "GET", false, "");
  }

  /** Retrieve and parse the service document. */
  public void queryFeed() throws ConnectorException {
    // Determine server character set.
    setCharset(config.getProperty("charset"));

    // Prepare an HTTP request.
    HttpRequest httpReq =
        new HttpRequest(config.getConfig(), (Logger2) config.getObject("logger"));
    httpReq.setLogger((Logger4)config.getObject("logger"));

    String reqUrl = "";
    // Build the url to the service document.
    if (!StringUtils.isNullOrEmpty(config.getProperty("_odataserviceurl"))) {
      reqUrl = config.getProperty("_odataserviceurl");
    } else {
      if (!StringUtils.isNullOrEmpty(serviceUrl)) {
        reqUrl = validateUrl(serviceUrl);
      } else if (!StringUtils.isNullOrEmpty(config.getProperty("FeedURL"))) {
        reqUrl = validateUrl(config.getProperty("FeedURL"));
      } else {
        reqUrl = validateUrl(config.getProperty("url"));
      }
    }

    // The first service-document url becomes the serviceUrl default used by later operations.
    if (StringUtils.isNullOrEmpty(serviceUrl)) {
      serviceUrl = reqUrl;
    }
    if (StringUtils.equalsIgnoreCase(format, "ATOM")
        || StringUtils.equalsIgnoreCase(format, "XML")) {
      httpReq.setAccept(
          "application/atom+xml,application/atomsvc+xml,application/xml");
    } else if (StringUtils.equalsIgnoreCase(format, "JSON")) {
      httpReq.setAccept("application/json");
    }

    // Construct and add the necessary versions headers.
    applyVersionHeaders(httpReq);

    // Create a parser that handles parsing the service document.
    ServiceDocumentParser parser = new ServiceDocumentParser(config);
    parser.setEmitEntries(true);
    parser.serviceUrl = reqUrl;
    // The parser's base url needs a trailing slash so that relative collection hrefs resolve under
    // it.
    if (!parser.serviceUrl.endsWith("/")) {
      parser.serviceUrl = (parser.serviceUrl + "/");
    }

    // Use the TableNameFilter to filter the tables.
    String TableNameFilter = config.getProperty("TableNameFilter");
    if (!StringUtils.isNullOrEmpty(TableNameFilter)) {
      HashSet<String> dataTables = new HashSet<>();
      for (String dataTableName : StringUtils.split(TableNameFilter,
                                                                      false,
                                                                      ",",
                                                                      false)) {
        dataTables.add(dataTableName);
      }
      parser.setNameFilter(dataTables);
    }

    // In feed mode customurlparams are not appended to the request url.
    if (!StringUtils.isNullOrEmpty(config.getProperty("FeedURL"))) {
      parser.setCollecting(true);
    } else {
      if (!StringUtils.isNullOrEmpty(config.getProperty("customurlparams"))) {
        reqUrl += "?" + config.getProperty("customurlparams");
      }
    }

    sendRequest(reqUrl, "", httpReq, parser, "GET", false, "");

    parser.finishEntries();
  }

  /**
   * Used to insert record(s) into OData services.
   *
   * @param httpmethod The HTTP method to use (GET, POST, PUT, PATCH, DELETE, or
   *     other).
   */
  public void insert(String httpmethod) throws ConnectorException {
    // Determine server character set.
    setCharset(config.getProperty("charset"));

    // Prepare an HTTP request.
    HttpRequest httpReq =
        new HttpRequest(config.getConfig(), (Logger2) config.getObject("logger"));
    httpReq.setLogger((Logger4)config.getObject("logger"));

    if (format.equals("")) {
      format = "XML";
    }

    // Prepare the HTTP Method (POST or PUT).
    String httpMethod;
    if (StringUtils.isNullOrEmpty(httpmethod)) {
      httpMethod = "POST";
    } else {
      httpMethod = httpmethod.toUpperCase();
    }

    // Build the url to the OData service operation.
    String reqUrl = "";
    if (!StringUtils.isNullOrEmpty(serviceUrl)) {
      reqUrl = buildUrl(serviceUrl, "insert");
    } else {
      reqUrl = buildUrl(config.getProperty("url"), "insert");
    }
    addDigestHeader(httpReq, reqUrl);

    // Get the OData Entry values.

    applyProperties();

    String postdata = config.getProperty("postdata");
    if (postdata == null) {
      postdata = "";
    }
    // Add the accept request header, if needed.
    applyAcceptHeader(httpReq);

    // Construct and add the necessary versions headers.
    applyVersionHeaders(httpReq);

    //Get the specified link in the body if the table has navigation properties
    String linkPost = getLink(config);

    // Prepare the response entry.
    CacheEntry responseEntry = null;

    if (format.equals("ATOM") || format.equals("XML")) {
      httpReq.setContentType("application/atom+xml");
    } else {
      httpReq.setContentType("application/json");
    }

    if (StringUtils.isNullOrEmpty(postdata)) {
      if (format.equals("ATOM") || format.equals("XML")) {
        postdata =
            ODataFormatter.buildEntryXml(
                "",
                linkPost,
                "",
                config.getProperty("schemanamespace"),
                config.getProperty("entityname"),
                entityTypes,
                odataVersion,
					createBodyFormat(odataVersion),
                "insert");
      } else {
        postdata =
            ODataFormatter.buildEntryJson(
                "",
                linkPost,
                "",
                config.getProperty("schemanamespace"),
                config.getProperty("entityname"),
                entityTypes,
                odataVersion,
					createBodyFormat(odataVersion),
                StringUtils.toBoolean(config.getProperty("excludeType"), false),
                "insert");
      }
    }

    ODataResponseHandler odh = new ODataResponseHandler(config);
    odh.enabled = true;
    if (httpMethod.equals("POST")) {
      responseEntry =
          sendRequest(reqUrl, postdata, httpReq, odh, "POST", false, "");
    } else if (httpMethod.equals("PUT")) {
      responseEntry =
          sendRequest(reqUrl, postdata, httpReq, odh, "PUT", false, "");
    } else {
      // Methods other than POST and PUT are tunnelled as a POST carrying an x-http-method header.
      httpReq.addHeader("x-http-method", httpMethod);
      responseEntry =
          sendRequest(reqUrl, postdata, httpReq, odh, "POST", false, "");
    }

    HttpRequestExecutor res = responseEntry.info;

    // The returned etag is stored so that a later update or delete can send it as If-Match.
    if (res.getResponseHeaders().containsKey("etag")) {
      config.setProperty("entry:entry_etag", (String) res.getResponseHeaders().get("etag"));
    }

    // A 204 has no body to parse, so the new entity's id is taken from the odata-entityid header.
    if (res.getStatusCode() == 204) {
      if (res.getResponseHeaders().containsKey("odata-entityid")) {
        config.setProperty(
            "id", (String) res.getResponseHeaders().get("odata-entityid"));
      }

      config.save();
    }
  }

	/**
	 * A configured body format takes priority. Otherwise OData 3 and below, including the -1 auto
	 * value, get JsonFormat and higher versions get AtomFormat. Date formats are filled in only
	 * when the format has none.
	 */
	private AbstractEdmTypeInfo createBodyFormat(double odataVersion)
			throws ConnectorException {
		AbstractEdmTypeInfo result = (AbstractEdmTypeInfo)this.config.getObject("odatabodyformat");
		if(result==null) {
			if (odataVersion <= 3) {
				result = new JsonFormat();
			} else {
				result = new AtomFormat();
			}
			result.setDefaultFormat(true);
		}
		if(StringUtils.isNullOrEmpty(result.getDateFormat())) {
			result.setFormats(this.dateFormat,
					this.dateTimeFormat, this.timeFormat,
					this.dateTimeOffsetFormat, this.timezone);
		}
		return result;
	}

  /**
   * Used to update records in OData services.
   *
   * @param httpmethod The HTTP method to use (PUT, PATCH, MERGE, or POST).
   */
  public void update(String httpmethod) throws ConnectorException {
    // Determine server character set.
    setCharset(config.getProperty("charset"));

    // Prepare an HTTP request.
    HttpRequest httpReq =
        new HttpRequest(config.getConfig(), (Logger2) config.getObject("logger"));
    httpReq.setLogger((Logger4)config.getObject("logger"));

    if (format.equals("")) {
      format = "XML";
    }

    // Prepare the HTTP Method (PATCH, MERGE, or POST).
    String httpMethod;
    if (StringUtils.isNullOrEmpty(httpmethod)) {
      // With no method given, OData 3 and above use PATCH and earlier or auto versions (-1) use
      // MERGE. MERGE is tunnelled through POST with x-http-method below.
      if (odataVersion >= 3.0d) {
        httpMethod = "PATCH";
      } else {
        httpMethod = "MERGE";
      }
    } else {
      httpMethod = httpmethod.toUpperCase();
    }

    // Build the url to the OData service operation.
    String reqUrl = "";

    if (StringUtils.isNullOrEmpty(config.getProperty("id"))) {
      throw ErrorFactory2.toError(ErrorFactory2.sqlMessageBuilder("You must specify the id in order to perform an update operation.").param("exception.required_columns", "Id").build());
    }
    reqUrl = validateUrl(config.getProperty("id"));
    if (!StringUtils.isNullOrEmpty(config.getProperty("customurlparams"))) {
      reqUrl += "?" + config.getProperty("customurlparams");
    }

    addDigestHeader(httpReq, reqUrl);

    // Add the accept request header, if needed.
    applyAcceptHeader(httpReq);

    // Construct and add the necessary versions headers.
    applyVersionHeaders(httpReq);

    if (format.equals("JSON")) {
      httpReq.setContentType("application/json");
    } else {
      httpReq.setContentType("application/xml");
    }

    boolean useEtags = true;
    if (!StringUtils.isNullOrEmpty(config.getProperty("useetags"))) {
      useEtags = StringUtils.toBoolean(config.getProperty("useetags"), false);
    }
    // Etags are on by default. With no stored etag, "If-Match: *" lets the write apply to any
    // current version of the entity.
    if (useEtags) {
      if (!StringUtils.isNullOrEmpty(config.getProperty("etag"))) {
        httpReq.addHeader("If-Match", config.getProperty("etag"));
      } else {
        httpReq.addHeader("If-Match", "*");
      }
    }

    // Apply the OData Entry properties.

    applyProperties();

    String postdata = config.getProperty("postdata");
    if (postdata == null) {
      postdata = "";
    }

    //Get the specified link in the body if the table has navigation properties
    String linkPost = getLink(config);

    // Construct the request body to send to the OData service.
    // Use the postdata if available; otherwise, build it from the
    // properties.
    if (format.equals("ATOM") || format.equals("XML")) {
      httpReq.setContentType("application/atom+xml");
    } else {
      httpReq.setContentType("application/json");
    }

    // Prepare the response entry.
    CacheEntry responseEntry = null;

    if (StringUtils.isNullOrEmpty(postdata)) {
      if (format.equals("ATOM") || format.equals("XML")) {
        postdata =
            ODataFormatter.buildEntryXml(
                reqUrl,
                linkPost,
                "",
                config.getProperty("schemanamespace"),
                config.getProperty("entityname"),
                entityTypes,
                odataVersion,
					createBodyFormat(odataVersion),
                "update");
      } else {
        postdata =
            ODataFormatter.buildEntryJson(
                "",
                linkPost,
                "",
                config.getProperty("schemanamespace"),
                config.getProperty("entityname"),
                entityTypes,
                odataVersion,
					createBodyFormat(odataVersion),
                StringUtils.toBoolean(config.getProperty("excludeType"), false),
                "insert");
      }
    }

    // Send the request and handle the response.
    if (httpMethod.equals("POST")
        || httpMethod.equals("PUT")
        || httpMethod.equals("PATCH")) {
      responseEntry =
          sendRequest(reqUrl, postdata, httpReq, null, httpMethod, false, "id");
    } else {
      httpReq.addHeader("x-http-method", httpMethod);
      responseEntry =
          sendRequest(reqUrl, postdata, httpReq, null, "POST", false, "id");
    }

    HttpRequestExecutor res = responseEntry.info;
    // With no validwritestatuscodes configured every response counts as success. Otherwise the
    // status must match one of the listed codes exactly.
    if (!isValidWriteStatus(res)) {
		throw ExceptionWrapper.entityNotFound(
				new ErrorBuilder("The specified entity does not exist."));
    } else {
      config.setProperty("success", "true");
      config.setProperty("id", config.getProperty("id"));
      config.save();
    }
  }

  /**
   * Used to delete records in OData services.
   *
   * @param httpmethod The HTTP method to use (DELETE or POST).
   */
  public void delete(String httpmethod) throws ConnectorException {
    // Determine server character set.
    setCharset(config.getProperty("charset"));

    // Prepare an HTTP request.
    HttpRequest httpReq =
        new HttpRequest(config.getConfig(), (Logger2) config.getObject("logger"));
    httpReq.setLogger((Logger4)config.getObject("logger"));

    // Prepare the HTTP Method (DELETE or POST).
    String httpMethod;
    if (StringUtils.isNullOrEmpty(httpmethod)) {
      httpMethod = "DELETE";
    } else {
      httpMethod = httpmethod.toUpperCase();
    }

    // Build the url to the OData service operation.
    String reqUrl = "";

    if (StringUtils.isNullOrEmpty(config.getProperty("id"))) {
		throw ErrorFactory2.toError(ErrorFactory2
					.sqlMessageBuilder(
						"You must specify the id in order to perform a delete operation.")
					.param("exception.required_columns", "Id").build());
    }

    reqUrl = validateUrl(config.getProperty("id"));
    if (!StringUtils.isNullOrEmpty(config.getProperty("customurlparams"))) {
      reqUrl += "?" + config.getProperty("customurlparams");
    }
    addDigestHeader(httpReq, reqUrl);

    // Construct and add the necessary versions headers.
    applyVersionHeaders(httpReq);

    boolean useEtags = true;
    if (!StringUtils.isNullOrEmpty(config.getProperty("useetags"))) {
      useEtags = StringUtils.toBoolean(config.getProperty("useetags"), false);
    }
    if (useEtags) {
      if (!StringUtils.isNullOrEmpty(config.getProperty("etag"))) {
        httpReq.addHeader("If-Match", config.getProperty("etag"));
      } else {
        httpReq.addHeader("If-Match", "*");
      }
    }

    // Prepare the response entry.
    CacheEntry responseEntry = null;

    // Send the request and handle the response.
    if (httpMethod.equals("POST")) {
      responseEntry =
          sendRequest(reqUrl, "", httpReq, null, "POST", false, "id");
    } else if (httpMethod.equals("DELETE")) {
      responseEntry =
          sendRequest(reqUrl, "", httpReq, null, "DELETE", false, "id");
    } else {
      httpReq.addHeader("x-http-method", httpMethod);
      responseEntry =
          sendRequest(reqUrl, "", httpReq, null, "POST", false, "id");
    }

    HttpRequestExecutor res = responseEntry.info;
    if (!isValidWriteStatus(res)) {
		throw ExceptionWrapper
				.entityNotFound(new ErrorBuilder("The specified entity does not exist."));
    }
  }

  /** Used to send a batch operation to the $batch endpoint. */
  public void executeBatch() throws ConnectorException {
    // Prepare an HTTP request.
    HttpRequest httpReq =
        new HttpRequest(config.getConfig(), (Logger2) config.getObject("logger"));
    httpReq.setLogger((Logger4)config.getObject("logger"));

    // Build the url to the OData service batch operation.
    String reqUrl = "";

    if (!StringUtils.isNullOrEmpty(serviceUrl)) {
      reqUrl =
          serviceUrl
              + (serviceUrl.endsWith("/") ? "" : "/")
              + "$batch";
    } else {
      reqUrl =
          config.getProperty("url")
              + (config.getProperty("url").endsWith("/") ? "" : "/")
              + "$batch";
    }

    if (!StringUtils.isNullOrEmpty(config.getProperty("customurlparams"))) {
      reqUrl += "?" + config.getProperty("customurlparams");
    }

    boolean continueOnError = false;
    if (!StringUtils.isNullOrEmpty(config.getProperty("continueonerror"))) {
      continueOnError =
          StringUtils.toBoolean(config.getProperty("continueonerror"), false);
    }

    addDigestHeader(httpReq, reqUrl);

    // Construct and add the necessary versions headers.
    applyVersionHeaders(httpReq);

    // Continue-on-error preferences are sent only to OData 4 services. An unrecognized
    // ContinueOnErrorFormat adds no Prefer header.
    if (odataVersion >= 4.0 && continueOnError) {
      String continueOnErrorFormat =
          StringUtils.orDefault(
              config.getProperty("ContinueOnErrorFormat"), "Explicit");
      if (StringUtils.equalsIgnoreCase(continueOnErrorFormat, "Explicit")) {
        httpReq.addHeader("Prefer", "odata.continue-on-error=\"true\"");
      } else if (StringUtils.equalsIgnoreCase(continueOnErrorFormat, "Implicit")) {
        httpReq.addHeader("Prefer", "odata.continue-on-error");
      }
    }

    // Prepare the response entry.
    CacheEntry responseEntry = null;

    String data = config.getProperty("postdata");
    String batchId = config.getProperty("batchid");

    // The boundary must match the one used to build the postdata, so batchid and the body have to
    // come from the same source.
    httpReq.setContentType("multipart/mixed; boundary=batch_" + batchId);

    // extractResponse is true so the multipart body is returned in cacheEntry.name, even on some
    // failures, for processBatchResponse.
    responseEntry = sendRequest(reqUrl, data, httpReq, null, "POST", true, "");

    HttpRequestExecutor res = responseEntry.info;

    processBatchResponse(
        "Content-Type: " + res.getContentTypeHeader(), responseEntry.name, continueOnError);
  }

  /**
   * Parse a multipart batch response and store the results of each part.
   *
   * @param batchContentType The content type
   * @param batchResponseBody The Body of output data
   * @param continueOnError Perform operation continue on errors
   */
  private void processBatchResponse(
      String batchContentType, String batchResponseBody, boolean continueOnError)
      throws ConnectorException {
    MultipartBody mpb = new MultipartBody();
    mpb.setContentType(batchContentType);
    mpb.setBody(batchResponseBody);
    mpb.setOptions("MaxParts=-1");
    mpb.parse();

    // Nested multipart/mixed parts, such as changesets, are processed recursively with their own
    // content-type header so their boundary is found.
    for (int i = 0; i < mpb.getPartCount(); i++) {
      String contentType = mpb.getPartContentType(i);
      String body = mpb.getPartBody(i);
      String recordId = null;

      if (!StringUtils.isNullOrEmpty(contentType)
          && contentType.toLowerCase().contains("multipart/mixed")) {
        processBatchResponse(mpb.getPartContentTypeHeader(i), body, continueOnError);
      } else {
        // Split the body of content into lines and process according to
        // lines
        String[] bodyLines = StringUtils.tokenize(body, "\r\n");
        String batchResponseBodyType = "";

        for (int j = 0; j < bodyLines.length; j++) {
          if (bodyLines[j].startsWith("OData-EntityId")) {
            recordId =
                bodyLines[j].substring(bodyLines[j].indexOf(':') + 1).trim();
          }

          // Only the first Content-Type line decides the format. Later lines, such as an inner
          // HTTP response's header, are ignored once a type is set. JSON wins over XML when one
          // line mentions both.
          if (batchResponseBodyType.equals("")
              && bodyLines[j].toLowerCase().startsWith("content-type:")) {
            if (bodyLines[j].indexOf("atom") > 0
                || bodyLines[j].indexOf("xml") > 0) {
              batchResponseBodyType = "XML";
            }
            if (bodyLines[j].indexOf("json") > 0) {
              batchResponseBodyType = "JSON";
            }
          }
        }

        if (body.contains("\r\n\r\n")) {
          // The payload keeps the second CRLF of the separator, so it starts with a line break.
          // isEmptyBody treats a body of only line breaks as empty.
          String payload =
              body.substring(body.indexOf("\r\n\r\n") + 2);

          ODataResponseHandler odh =
              new ODataResponseHandler(config);
          odh.setContentType(batchResponseBodyType);
          String message =
              RemarksResolver.resolveRemarks(
                  payload,
                  batchResponseBodyType,
                  "",
                  "",
                  StringUtils.normalize(ServiceConstants.ERROR_PATH),
                  StringUtils.normalize(ServiceConstants.MESSAGE_PATH),
                  null);
          // With continueOnError a part's error message is saved and processing moves on to the
          // next part. Without it the first error aborts the whole batch.
          if (!StringUtils.isNullOrEmpty(message) && continueOnError) {
            config.setProperty("error_message", message);
            config.save();
          } else if (!StringUtils.isNullOrEmpty(message)) {
			  throw ErrorFactory2.dataSourceError(message);
          } else {
            if (!isEmptyBody(payload)) {
              odh.tolerant = true;
              odh.isEmptyBody(payload);
              odh.complete();
            } else if (!StringUtils.isNullOrEmpty(recordId)) {
              // Key parts like "Id=5" are stored as properties. A part without '=' is stored under
              // "@id_".
              for (String kv : ODataFormatter.splitTypeArguments(recordId)) {
                int ieq = kv.indexOf('=');
                if (ieq == -1) {
                  // No key given; store the whole value as the id.
                  config.setProperty("@id_", kv);
                } else {
                  config.setProperty(
                      kv.substring(0, ieq), kv.substring(ieq + 1));
                }
              }
              config.save();
            } else {
              config.setProperty("success", "true");
              config.save();
            }
          }
        }
      }
    }
  }

  private boolean isEmptyBody(String payload) {
    if (StringUtils.isNullOrEmpty(payload)) {
      return true;
    } else {
      for (int i = 0; i < payload.length(); i++) {
        // A body made only of CR and LF counts as empty. Any other character, including a space,
        // makes it non-empty.
        if (payload.charAt(i) == '\r' || payload.charAt(i) == '\n') {
          ;
        } else {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Validates the given URL by checking if it contains either "http://" or
   * "https://". If the URL is not valid, a ConnectorException is thrown.
   *
   * @param baseurl the base URL to be validated
   * @return the validated base URL
   * @throws ConnectorException if the base URL is not valid
   */
  private String validateUrl(String baseurl) throws ConnectorException {
    if (StringUtils.isNullOrEmpty(baseurl)
        || (baseurl.toLowerCase().indexOf("https://") == -1
            && baseurl.toLowerCase().indexOf("http://") == -1)) {
      throw ErrorFactory2.dataSourceError(
          "The url must be a valid http or https url.");
    }
    return baseurl;
  }

  /**
   * Build the url for an operation.
   *
   * @param baseurl The base url to the OData Service.
   * @param operator The operation: metadata, insert, search, id or entityhref.
   * @return The url with the appropriate querystring for an operation.
   */
  public String buildUrl(String baseurl, String operator)
      throws ConnectorException {
    // Process the base url.
    baseurl = validateUrl(baseurl);

    String resultUrl = "";
    String querystring = "";

    // For "id" and "entityhref" the url is an entity address and is left without a trailing slash.
    // Every other operator gets one before a path is appended.
    if (!baseurl.endsWith("/") && operator.equals("id")) {

    } else if (!baseurl.endsWith("/") && operator.equals("entityhref")) {

    } else if (!baseurl.endsWith("/")) {
      baseurl = (baseurl += "/");
    }

    if (operator.equals("metadata")) {
      resultUrl = baseurl + "$metadata";
      if (!StringUtils.isNullOrEmpty(config.getProperty("customurlparams"))) {
        resultUrl += "?" + config.getProperty("customurlparams");
      }
    } else if (operator.equals("insert")) {
      querystring = "";
      if (!StringUtils.isNullOrEmpty(config.getProperty("customUrl"))) {
        resultUrl = config.getProperty("customUrl");
      } else {
        resultUrl =
            baseurl + StringUtils.urlEncode(config.getProperty("entityset"));
      }
      if (!StringUtils.isNullOrEmpty(config.getProperty("customurlparams"))) {
        resultUrl += "?" + config.getProperty("customurlparams");
      }
    } else if (operator.equals("search")
        || operator.equals("id")
        || operator.equals("entityhref")) {
      if (!StringUtils.isNullOrEmpty(config.getProperty("directurl"))) {
        resultUrl = config.getProperty("directurl");
        // A directurl bypasses every query option and is only checked for an http or https scheme.
        return validateUrl(resultUrl);
      } else {
        querystring = "";

        String expand = "";
        if (!StringUtils.isNullOrEmpty(config.getProperty("expand"))) {
          expand = config.getProperty("expand");
          // A leading "Inline" marker is removed along with every ",Inline" separator. Example:
          // "InlineA,InlineB" becomes "A,B".
          if (expand.startsWith("Inline")) {
            expand =
                StringUtils.replace(
                    expand.substring(6, expand.length()), ",Inline", "");
          }
        }

        InlineCountMode inlineCount =
            InlineCountMode.parse(config.getProperty("count"));

        if (operator.equals("id")) {
          // For "id" only the query string is appended. $apply, $select, $filter, $orderby, $skip
          // and $top are all skipped, while expand and the custom options still apply.
          resultUrl = baseurl + "?";
        } else {
          if (operator.equals("entityhref")) {
            resultUrl = baseurl;
          } else {
            if (!StringUtils.isNullOrEmpty(config.getProperty("entityset"))) {
              resultUrl = baseurl + StringUtils.urlEncode(config.getProperty("entityset"));
            } else {
              // A search needs either a directurl or an entityset. Without both there is no
              // resource path to query.
              throw ErrorFactory2.dataSourceError(
                  "Either specify a directurl, or enter the entityset and url to the Odata services file.");
            }
          }

          // Count-only and single-row inline counts drop $orderby, $skip, $top and $expand below,
          // because those would change or break the count.
          if (inlineCount == InlineCountMode.COUNTONLY) {
            resultUrl = resultUrl + "/$count?";
          } else if (inlineCount == InlineCountMode.INLINE_SINGLE_ROW) {
            resultUrl =
                resultUrl + "?$inlinecount=allpages&$top=1&";
          } else if (inlineCount == InlineCountMode.INLINE) {
            // OData 4 uses $count=true. Older or auto-detected versions (-1) use
            // $inlinecount=allpages.
            resultUrl =
                resultUrl
                    + ((this.odataVersion >= 4.0d)
                        ? "?$count=true&"
                        : "?$inlinecount=allpages&");
          } else {
            resultUrl = resultUrl + "?";
          }

          if (!StringUtils.isNullOrEmpty(config.getProperty("apply"))) {
            querystring +=
                "$apply="
                    + StringUtils.urlEncode(config.getProperty("apply"))
                    + "&";
          }

          if (!StringUtils.isNullOrEmpty(config.getProperty("select"))) {
            int maxLen = getMaxSelectLength();
            // A $select at or over the maximum length is dropped entirely, so the service returns
            // all columns. A maximum of -1 means no limit.
            if (maxLen == -1 || config.getProperty("select").length() < maxLen) {
              querystring +=
                  "$select="
                      + StringUtils.urlEncode(
                          StringUtils.replace(config.getProperty("select"), " ", ""))
                      + "&";
            }
          }

          if (!StringUtils.isNullOrEmpty(config.getProperty("filter"))) {
            querystring +=
                "$filter="
                    + StringUtils.urlEncode(
                        config.getProperty("filter"))
                    + "&";
          }

          if (!StringUtils.isNullOrEmpty(config.getProperty("orderby"))) {
            if (inlineCount != InlineCountMode.COUNTONLY
                && inlineCount != InlineCountMode.INLINE_SINGLE_ROW) {
              querystring +=
                  "$orderby="
                      + StringUtils.urlEncode(
                          config.getProperty("orderby"))
                      + "&";
            }
          }

          if (!StringUtils.isNullOrEmpty(config.getProperty("skip"))) {
            if (inlineCount != InlineCountMode.COUNTONLY
                && inlineCount != InlineCountMode.INLINE_SINGLE_ROW) {
              querystring +=
                  "$skip="
                      + StringUtils.urlEncode(
                          StringUtils.replace(config.getProperty("skip"), " ", ""))
                      + "&";
            }
          }

          if (!StringUtils.isNullOrEmpty(config.getProperty("top"))) {
            if (inlineCount != InlineCountMode.COUNTONLY
                && inlineCount != InlineCountMode.INLINE_SINGLE_ROW) {
              querystring +=
                  "$top="
                      + StringUtils.urlEncode(StringUtils.replace(config.getProperty("top"), " ", ""))
                      + "&";
            }
          }
        }

        if (!StringUtils.isNullOrEmpty(expand)) {
          if (inlineCount != InlineCountMode.COUNTONLY
              && inlineCount != InlineCountMode.INLINE_SINGLE_ROW) {
            querystring += "$expand=" + StringUtils.urlEncode(expand) + "&";
          }
        }

        if (!StringUtils.isNullOrEmpty(config.getProperty("customqueryoptions"))) {
          String customQueryOptions = config.getProperty("customqueryoptions");
          if (customQueryOptions.startsWith("&")) {
            customQueryOptions = customQueryOptions.substring(1);
          }

          // customqueryoptions, customurlparams and skiptoken are appended as given and are not
          // url-encoded. Custom query options have a leading '&' removed because the string
          // already ends with '&'.
          querystring += customQueryOptions;
        }

        if (!StringUtils.isNullOrEmpty(config.getProperty("customurlparams"))) {
          querystring += config.getProperty("customurlparams");
        }

        if (!StringUtils.isNullOrEmpty(config.getProperty("skiptoken"))) {
          querystring += config.getProperty("skiptoken");
        }

        resultUrl += querystring;

        // Remove a trailing querystring parameter delimiter
        if (resultUrl.endsWith("&")) {
          resultUrl = resultUrl.substring(0, resultUrl.length() - 1);
        }
      }
    }

    return resultUrl;
  }

  private int getMaxSelectLength() throws ConnectorException {
    Connection2 conn2 =
        (Connection2)config.getObject("connection");
    int maxLen = conn2.getIntValue("maxselectlength", 1000);
    // The connection value wins unless it equals the 1000 default. In that case the config
    // property may override it, so an explicit connection value of 1000 can still be overridden.
    if (maxLen == 1000) {
      maxLen = StringUtils.toInt(config.getProperty("maxselectlength"), maxLen);
    }
    return maxLen;
  }

  /**
   * Add an X-RequestDigest header to the request if needed.
   *
   * @param httpReq The HttpRequest this is added to.
   * @param reqUrl The url to addDigestHeader for.
   */
  private void addDigestHeader(HttpRequest httpReq, String reqUrl)
      throws ConnectorException {
    if (StringUtils.toBoolean(
            config.getProperty("usesponlineauth"),
            false)
        && reqUrl.indexOf("/_api/") > -1) {
      Connection2 conn2 =
          (Connection2)config.getObject("connection");
      String digestHeader = conn2.getValue("_persist_digestheader");
      boolean updateDigestHeader =
          StringUtils.isNullOrEmpty(digestHeader) || isDigestExpired(conn2);
      if (updateDigestHeader) {
        // The timestamp is written before the contextinfo call. A failed call therefore still
        // resets the age, while the old digest and expiry stay in place.
        conn2.setValue(
            "_persist_digestheader_timestamp", "" + System.currentTimeMillis());

        String contextinfo =
            reqUrl.substring(0, reqUrl.indexOf("/_api/") + "/_api/".length())
                + "contextinfo";

        // This points the same request object at contextinfo. The caller's sendRequest sets the
        // url back to the operation url afterwards, so this call must stay before it.
        httpReq.setUrl(contextinfo);
        HttpRequestExecutor res = new HttpRequestExecutor(httpReq);

        FrameDispatcher dispatcher = new FrameDispatcher();
        String output = dispatcher.post(res);

        XmlStreamWriter xmlOutput = new XmlStreamWriter();
        xmlOutput.load(output);

        if (xmlOutput.hasNode("/GetContextWebInformation/FormDigestValue")) {
          xmlOutput.selectNode("/GetContextWebInformation");
          // Value index 1 is read as the digest and index 0 as the expiry, which relies on the
          // node order under GetContextWebInformation.
          digestHeader = xmlOutput.getValue(1);
          conn2.setValue("_persist_digestheader", digestHeader);
          conn2.setValue(
              "_persist_digestheader_expires",
              StringUtils.orDefault(
                  xmlOutput.getValue(0), "-1"));
        }
      }
      httpReq.addHeader("X-RequestDigest", digestHeader);
    }
  }

  /**
   * Check if cached header expired. Uses existing values in provided connection
   * rather than reading them.
   *
   * @param conn2 The connection that holds the old header and its expiry.
   * @return true if expired.
   */
  private static boolean isDigestExpired(Connection2 conn2)
      throws ConnectorException {
    // The expiry is stored in seconds and converted to milliseconds here, so it can be compared
    // with the millisecond timestamp taken from System.currentTimeMillis.
    long digestTTL =
        StringUtils.toLong(
                conn2.getValue("_persist_digestheader_expires"),
                -1L)
            * 1000L;
    long digestTS =
        StringUtils.toLong(
            conn2.getValue("_persist_digestheader_timestamp"), -1L);
    // A missing or unparsable expiry or timestamp reads as -1, and the digest is then kept rather
    // than refetched. A digest must still be absent for a new one to be requested.
    if (digestTTL < 0 || digestTS < 0) {
      return false;
    }
    long now = System.currentTimeMillis();
    long age = now - digestTS;
    // The cached digest counts as expired once 90% of its lifetime has passed or under 10 seconds
    // remain. Example: with a 1800 s lifetime (1,800,000 ms), a digest 1,620,001 ms old is
    // expired, and so is one with 9,999 ms left.
    boolean tciAge = age > 0.9 * digestTTL;
    boolean tciExpire = (digestTTL - age) < 10 * 1000; // expires in less than
    // 10 seconds
    return tciAge || tciExpire;
  }

  /**
   * Send the HTTP request with the connection properties, hand the response to
   * the parser, if any, and translate errors into connector exceptions.
   */
  private CacheEntry sendRequest(
      String reqUrl,
      String postdata,
      HttpRequest httpReq,
      ResponseParser parser,
      String method,
      boolean extractResponse,
      String operator)
      throws ConnectorException {

    CacheEntry cacheEntry = new CacheEntry();

    HttpRequestExecutor res = null;

    // The check uses indexOf > 0, so a '+' at position 0 is left as it is. Every other '+' becomes
    // %20.
    if (StringUtils.toBoolean(
            config.getProperty("usedotnetspaceescape"), false)
        && reqUrl.indexOf("+") > 0) {
      reqUrl = reqUrl.replace("+", "%20");
    }
    HttpResponseHandler handler = null;
    boolean atomicBatchOperations =
        StringUtils.parseFlag(config.getProperty("enableatomicbatchoperations"), true);
    boolean continueOnError =
        StringUtils.parseFlag(
            config.getProperty("continueonerror"), false);
    try {
      // Get the authorization header using OAuth
      if (!StringUtils.isNullOrEmpty(config.getProperty("token"))
          || !StringUtils.isNullOrEmpty(config.getProperty("oauthaccesstoken"))) {
        // The OAuth parameters are filled in on the session config, so token updates stay there.
        Parameters writeBack = config.getConfig();
        OAuthFlows.populateOAuthParams(writeBack);
        OAuthBuilder oauthConfig = OAuthBuilder.fromParams(writeBack);
        oauthConfig.setSession(config);

        String oauthAccessToken =
            OAuthFlows.getAuthorization(oauthConfig, "POST", reqUrl);
        httpReq.setAuthorization(oauthAccessToken);

        // GET requests get a second authorization for the GET method, replacing the one built for
        // POST. With UseLowerCaseForBearerToken, "Bearer x" is sent as "bearer x".
        if (method.equals("GET")) {
          boolean lowerCaseBearer =
              StringUtils.toBoolean(
                  config.getProperty("UseLowerCaseForBearerToken"), false);
          String authKey = OAuthFlows.getAuthorization(oauthConfig, "GET", reqUrl);
          if (lowerCaseBearer && authKey.startsWith("Bearer")) {
            authKey = "b" + authKey.substring(1);
          }
          httpReq.setAuthorization(authKey);
        }
      }

      // Set the URL of the request
      httpReq.setUrl(reqUrl);

      // Send the HTTP request.
      cacheEntry.info = res = new HttpRequestExecutor(httpReq);
      res.setBody(postdata);

      if (parser != null) {
        if (StringUtils.toBoolean(
            config.getProperty("addHeadersToOutput"),
            false)) {
          parser.setIncludeHeaders(true);
          parser.setResponse(res);
          parser.setRequestUrl(reqUrl);
        }
        handler =
            new HttpResponseHandler(
                parser, res, config.getProperty("requireheader"));
        handler.setCharset(this.charset);
      }

      InlineCountMode inlineCount =
          InlineCountMode.parse(config.getProperty("count"));

      // In count-only mode the raw bytes are read instead of parsed, because the body is a bare
      // number. query() decodes them into the "count" setting.
      if (inlineCount == InlineCountMode.COUNTONLY) {
        cacheEntry.data = new FrameDispatcher().sendRequestForBytes(res, method);

      } else if (!extractResponse) {
        res.execute(method);
      } else {
        FrameDispatcher dispatcher = new FrameDispatcher();
        try {
          cacheEntry.name = dispatcher.sendRequestWithCharset(res, method, config.getProperty("charset"));
        } catch (Exception e) {
          if (atomicBatchOperations && !continueOnError) {
            // The buffered body is captured before rethrowing, so cacheEntry.name holds the error
            // response for the multipart check in the catch block.
            cacheEntry.name = dispatcher.readText(config.getProperty("charset"));
          }
          throw e;
        }
      }
    } catch (ConnectorException e) {
      String errstr = null;
      // The server message from the handler is folded into the exception only when the response
      // was text/plain and the handler recorded an error. Otherwise the original exception is
      // kept.
      if (res != null
          && res.getContentType() != null
          && res.getContentType().contains(
              "text/plain")) {
        if (res != null
            && handler != null
            && handler.error != null) {
          errstr = StringUtils.getMessage(handler.error);
          if (ExceptionWrapper.isConnectorException(e)) {
            e =
                ExceptionWrapper.withError(e,
										new ErrorBuilder(
										262147,
                        errstr));
          } else if (ExceptionWrapper.isAuthError(e)) {
            e = ExceptionWrapper.withError(e, new ErrorBuilder(ErrorCode.OAUTH, errstr));
          } else if (ExceptionWrapper.isRequestError(e)) {
				e = ExceptionWrapper.withError(e, new ErrorBuilder(errstr));
          } else if (ExceptionWrapper.isServiceError(e)) {
				e = ExceptionWrapper.withError(e, new ErrorBuilder(errstr));
          } else if (e instanceof HttpException) {
            ErrorBuilder mb = ((HttpException) e).getError();
			e = ExceptionWrapper.withError(
					e,
					new ErrorBuilder.Builder().code(
					mb.getCode())
					.category(mb.getCategory()).message(errstr).build());
          } else {
			e = new HttpException(ErrorBuilder.from(e).message(errstr));
          }
        }
      }
      String errorMessage = StringUtils.getMessage(e);
      // Only operations tagged "id" (single-entity update, delete and id queries) turn a 404 into
      // an entity-not-found error. Other operations fall through to the generic handling.
      if (res != null && res.getStatusCode() == 404 && "id".equals(operator)) {
        throw ExceptionWrapper.entityNotFound(new ErrorBuilder(0, errorMessage));
      } else if (!StringUtils.isNullOrEmpty(config.getProperty("refreshTokenHeaderName"))
          && !StringUtils.isNullOrEmpty(config.getProperty("refreshTokenHeaderValue"))
          && res != null && res.getStatusCode() == 401) {
        // Response header names are looked up in lower case, so the configured header name is
        // lowered to match.
        String headerValue =
            StringUtils.asString(
                res.getResponseHeaders()
                    .get(
                        config.getProperty("refreshTokenHeaderName")
                            .toLowerCase()));
        if (StringUtils.containsText(headerValue,
                                                                    config
                    .getProperty("refreshTokenHeaderValue"),
                                                                    true)) {
			throw ExceptionWrapper
					.tokenExpired(new ErrorBuilder(ErrorCode.OAUTH, errorMessage), e);
        }
      } else {
        if (!StringUtils.isNullOrEmpty(config.getProperty("retryHeaderTimeToWaitName"))
            && res != null && res.getStatusCode() == 429) {
          Hashtable responseHeaders = res.getResponseHeaders();
          HttpException rateLimitExceededException =
              ExceptionWrapper.retryableError(
                  new ErrorBuilder(ErrorCode.DATA_SOURCE, errorMessage), e);
          if (StringUtils.equalsIgnoreCase(
              config.getProperty("retryHeaderTimeUnit"),
              "UnixMilliTimeStamp")) {
            String timeStr =
                StringUtils.asString(
                    responseHeaders.get(
                        config.getProperty("retryHeaderTimeToWaitName")
                            .toLowerCase()));
            // The header holds an absolute epoch time in milliseconds, so the delay is that time
            // minus now. A time in the past gives a non-positive value and sets no delay.
            int retryStampVal =
                (int)
                    (StringUtils.toLong(timeStr, 0L)
                        - DateTimeValue.now().getTimeInMillis());
            if (retryStampVal > 0) {
              ExceptionWrapper.setRetryDelay(rateLimitExceededException, retryStampVal);
            }
          } else if (StringUtils.equalsIgnoreCase(
              config.getProperty("retryHeaderTimeUnit"),
              "UnixTimeStamp")) {
            String timeStr =
                StringUtils.asString(
                    responseHeaders.get(
                        config.getProperty("retryHeaderTimeToWaitName")
                            .toLowerCase()));
            // The header holds epoch seconds, so the difference is in seconds and is multiplied by
            // 1000 before it is applied as a millisecond delay.
            int retryStampVal =
                (int)
                    (StringUtils.toLong(timeStr, 0L)
                        - DateTimeValue.now().getTimeInSeconds());
            if (retryStampVal > 0) {
              ExceptionWrapper.setRetryDelay(rateLimitExceededException, retryStampVal * 1000);
            }
          } else {
            String timeStr =
                StringUtils.asString(
                    responseHeaders.get(
                        config.getProperty("retryHeaderTimeToWaitName")
                            .toLowerCase()));
            // A relative wait. With no unit, or with "MilliSecond", it is used as milliseconds.
            // "Second" multiplies it by 1000. Any other unit sets no delay, but the retryable
            // error is still thrown.
            int retryStampVal = StringUtils.toInt(timeStr, 0);
            if (retryStampVal > 0) {
              if (StringUtils.isNullOrEmpty(config.getProperty("retryHeaderTimeUnit"))
                  || StringUtils.equalsIgnoreCase(
                      config.getProperty("retryHeaderTimeUnit"),
                      "MilliSecond")) {
                ExceptionWrapper.setRetryDelay(rateLimitExceededException, retryStampVal);
              } else if (StringUtils.equalsIgnoreCase(
                  config.getProperty("retryHeaderTimeUnit"), "Second")) {
                ExceptionWrapper.setRetryDelay(rateLimitExceededException, retryStampVal * 1000);
              }
            }
          }
          throw rateLimitExceededException;
        } else if (res != null && res.getStatusCode() == 403) {
          if (StringUtils.containsText(
              StringUtils.getMessage(e),
              "The security validation for this page is invalid and might be corrupted.",
              true)) {
            HttpException forbiddenCsrfException =
                ExceptionWrapper.retryableError(
                    new ErrorBuilder(ErrorCode.DATA_SOURCE, errorMessage), e);
            // Expire the cached digest so that a new one is requested
            // for subsequent requests.
            Connection2 conn2 =
                (Connection2) config.getObject("connection");
            // Setting the expiry to "0" makes the TTL zero, so isDigestExpired sees the age exceed
            // 0.9 * 0 and the next addDigestHeader call fetches a fresh digest.
            conn2.setValue("_persist_digestheader_expires", "0");
            throw forbiddenCsrfException;
          }
        }

        if (extractResponse && res != null) {
          if (res.getStatusCode() == 0
              && StringUtils.containsText(StringUtils.getMessage(e), "timeout", true)) {
            throw ExceptionWrapper
                .withError(e, ErrorFactory2
                    .sqlMessageBuilder(
										"The operation has Timed Out, try giving a higher value to the connection property Timeout or set it to 0 to wait indefinitely.")
                    .code(262145)
                    .category(ErrorCode.DATA_SOURCE)
                    .build());
          }

          // A multipart batch response is still returned to the caller.
          if (atomicBatchOperations
              && !continueOnError) {
            // When batch operations are atomic and errors do not continue, a recoverable failure
            // whose body is multipart/mixed is returned instead of thrown. processBatchResponse
            // then reports the per-part errors.
            if (ODataFormatter.isRecoverableException(e) &&
                    !StringUtils.isNullOrEmpty(res.getContentType())) {
                      if (StringUtils.containsText(res.getContentType(), "multipart/mixed", true)) {
                          return cacheEntry;
                      }
            }
          }
        }
      }

      // Each configured key-not-found message is matched case-insensitively against the error
      // text. The first match becomes a key-not-found error. An empty entry is skipped.
      for (int i = 0; i < config.getIntProperty("keynotfoundmessage"); i++) {
        String keyNotFoundMessage = config.getPropertyOr("keynotfoundmessage", i);
        if (!StringUtils.isNullOrEmpty(keyNotFoundMessage)) {
          if (StringUtils.containsText(StringUtils.getMessage(e), keyNotFoundMessage, true)) {
			throw ExceptionWrapper.keyNotFound(new ErrorBuilder(
							StringUtils.getMessage(e)), e);
          }
        }
      }
      throw e;
    } finally {
      if (res != null) {
        res.close();
      }
    }
    // Parser errors are raised only after the response is closed. A request that succeeded at the
    // HTTP level can still fail here.
    if (handler != null && handler.error != null) {
      throw handler.error;
    }

    return cacheEntry;
  }

  /**
   * Set the charset if a value is given.
   *
   * @param value The value to set charset to.
   */
  public void setCharset(String value) {
    if (!StringUtils.isNullOrEmpty(value)) {
      charset = value;
    }
  }

  // Returns the value of the specified link
  private String getLink(ConfigSession configModel) 
		  throws ConnectorException {
	  if (!StringUtils.isNullOrEmpty(configModel.getProperty("link"))) {
		  return configModel.getProperty("link");
	  }
	  return "";
  }
  
  /**
   * Call addProperty and build the entityTypes Hashtable from the properties
   * that are set.
   */
  protected void applyProperties() throws ConnectorException {
    int namelen = config.getIntProperty("propertyname");
    int valuelen = config.getIntProperty("propertyvalue");
    int typelen = config.getIntProperty("propertytype");

    // Names, values and types are parallel lists, so they must have equal counts. Zero of each is
    // valid and adds nothing.
    boolean validLengths = (namelen == valuelen && valuelen == typelen);
    if (!validLengths) {
      throw ErrorFactory2.dataSourceError("The number of property names, values, and types are not equal. " + namelen +
              valuelen + typelen);
    }

    for (int i = 0; i < namelen; i++) {
      ColumnMetadata2 column = new ColumnMetadata2();

      String columnName = config.getPropertyOr("propertyname", i);
      String type = config.getPropertyOr("propertytype", i);
      column.comment = config.getPropertyOr("propertyvalue", i);

      // A value of "null" becomes a real null only when propertyisnull is set for that index.
      // Otherwise the literal text "null" is sent.
      if (StringUtils.equalsIgnoreCase(column.comment, "null")
          && StringUtils.toBoolean(
              config.getPropertyOr("propertyisnull", i),
              false)) {
        column.comment = null;
      }

      addProperty(column, type, columnName, i);
    }
  }

  private void addProperty(ColumnMetadata2 column, String type, String name, int propIdx)
		  throws ConnectorException{
      // Only types that start exactly with "#Collection(" are treated this way. The closing ')' is
      // assumed and always removed.
      if(type.indexOf("#Collection(") == 0){
            // it's a collection
            column.isCollection = true;
            type = type.substring("#Collection(".length(), type.length() -1);
            // check if it's a type with namespace or a primitive constant
            String[] subtypes = StringUtils.splitByChar(type, true, '|');
            // A collection whose inner type is a '|' list is handled again with the inner type.
            // This works because "#Collection(" is gone and the name is dotted, so the
            // complex-type branch takes it.
            if(subtypes.length != 1){
                addProperty(column, type, name, propIdx);
                return ;
            }
            column.columnName = name;
            column.dataType = type;
            entityTypes.put(column.columnName, column);
      }
      else if(type.indexOf("Edm.") != 0 && name.indexOf('.') > 0){
            // it's a complex entity: the dotted name, e.g. Parent.Child.Name,
            // becomes a nested structure of ColumnRecords linked through
            // navigationTargets, with one type per level in the '|' separated
            // type list.
            String[] subtypes = StringUtils.splitByChar(type, true, '|');
			String[] ce = StringUtils.splitByChar(name, true, '.');
			ColumnMetadata2 row = null;
			// Work on the shortest list to avoid array outbounded exception.
			int len = subtypes.length < ce.length ? subtypes.length
					: ce.length;

			int i = 0;

			while (i < len - 1) {
				String ceStr = ce[i];
                // An existing top-level record is reused, so several dotted properties under the
                // same parent share one nested structure.
                if(row == null && entityTypes.containsKey(ceStr)){
					row = entityTypes.get(ceStr);
                }else if(row == null){
                    row = new ColumnMetadata2();
					row.columnName = ceStr;
					row.dataType = subtypes[i];
                    row.navigationTargets = new Hashtable<>();
                    entityTypes.put(row.columnName, row);
                }else if(row.navigationTargets.containsKey(ceStr)){
					row = row.navigationTargets.get(ceStr);
                }else{
					ColumnMetadata2 subRow = new ColumnMetadata2();
					subRow.columnName = ceStr;
					subRow.dataType = subtypes[i];
                    subRow.navigationTargets = new Hashtable<>();
                    row.navigationTargets.put(subRow.columnName, subRow);
					row = subRow;
                }
	      i++;

            }
			// row stays null when len is 1, as with a single type for a dotted name. Nothing is
			// stored in that case.
			if (row != null) {
				String dt = subtypes[i];

                if(dt.indexOf("Collection(") == 0){
					dt = dt.substring("Collection(".length(),
							dt.endsWith(")") ? dt.length() - 1 : dt.length());
					column.isCollection = true;
                }
				column.columnName = ce[len - 1];
				// Any prefix before "Edm." is dropped from the leaf type. Example: "NS.Edm.Int32"
				// becomes "Edm.Int32".
				if (dt.indexOf("Edm.") > -1) {
					column.dataType = dt.substring(
							dt.indexOf("Edm."));

				} else {
					column.dataType = dt;
				}
				row.navigationTargets.put(column.columnName, column);
            }
      }
      else if(type.indexOf("Edm.") != 0
            && type.indexOf("Edm.") > -1){
      // it's an enumeration
      if (format.equals("JSON")) {
			column.comment = config.getPropertyOr("propertyvalue", propIdx);

      }
      column.columnName = name;
      column.dataType = type.substring(0, type.indexOf("." + "Edm."));
      column.isEnumeration = true;
      entityTypes.put(column.columnName, column);
      }else{
            // it's not complex type or enumeration
			column.columnName = config.getPropertyOr("propertyname", propIdx);
			column.dataType = config.getPropertyOr("propertytype", propIdx);
            entityTypes.put(column.columnName, column);
      }
  }

  /**
   * Determine if the data format is JSON, and add a accept header if needed.
   *
   * @param httpReq The HttpRequest this is added to.
   */
  private void applyAcceptHeader(HttpRequest httpReq) throws ConnectorException {
    // Add the accept request header, if needed.
    if (StringUtils.toBoolean(
            config.getProperty("appendAcceptHeader"), true)) {
      if (StringUtils.equalsIgnoreCase(format, "ATOM")
          || StringUtils.equalsIgnoreCase(format, "XML")) {
        httpReq.setAccept(
            "application/atom+xml,application/atomsvc+xml,application/xml");
      } else if (StringUtils.equalsIgnoreCase(format, "JSON")) {
        httpReq.setAccept("application/json");
      }
    }
  }

  /**
   * Apply the OData-MaxVersion, or the MaxDataServiceVersion and
   * MinDataServiceVersion headers.
   *
   * @param httpReq The HttpRequest this is added to.
   */
  private void applyVersionHeaders(HttpRequest httpReq) throws ConnectorException {
    if (this.odataVersion >= 4.0) {
      httpReq.addHeader("OData-MaxVersion", "4.0");
    } else if (this.odataVersion >= 2 && this.odataVersion < 4) {
      httpReq.addHeader("MaxDataServiceVersion", this.getVersionString(odataVersion));
      httpReq.addHeader("MinDataServiceVersion", this.getVersionString(odataVersion));
    }
  }

  /**
   * Get the version string for the configured OData version.
   *
   * @param maxOrMinVersion The version to compare.
   * @return The version string.
   */
  public String getVersionString(double maxOrMinVersion) {
    String version;
    double maxVersion = 4.0d;
    // Only the 4.0 check uses the argument. The lower tiers read the odataVersion field, so the
    // argument matters only at 4 and above.
    if (maxOrMinVersion >= maxVersion) {
      version = "4.0";
    } else if (this.odataVersion >= 3.0d && this.odataVersion < 4.0d) {
      version = "3.0";
    } else if (this.odataVersion >= 2 && this.odataVersion < 3) {
      version = "2.0";
    } else if (this.odataVersion >= 1) {
      version = "1.0";
    } else {
      version = "auto";
    }
    return version;
  }

  /**
   * Parse the OData version from the given value.
   *
   * @param value The version to set.
   */
  public void setODataVersion(String value) throws ConnectorException {
    if (!StringUtils.isNullOrEmpty(value)) {
      // Strip off charset substring if it exists
      if (value.indexOf(';') > 0) {
        value = value.substring(0, value.indexOf(';'));
      }

      if (value.equalsIgnoreCase("auto")) {
        this.odataVersion = -1;
      } else {
        // A value that cannot be parsed falls back to 3.0, not auto.
        this.odataVersion = StringUtils.toDouble(value, 3.0d);
      }

      log(
          5,
          "Detected ODataVersion set to: "
              + (this.odataVersion == -1 ? "Auto" : "" + this.odataVersion));
    }
  }

  /** Set the value of Format based on the value passed. */
  public void setFormat(String value) throws ConnectorException {
    if (StringUtils.equalsIgnoreCase(value, "JSON")
        || StringUtils.equalsIgnoreCase(value, "XML")) {
      this.format = value;
    } else if (StringUtils.equalsIgnoreCase(value, "ATOM")) {
      // ATOM is stored as "XML". Any other unrecognized value leaves the format unchanged.
      this.format = "XML";
    }
  }

  /**
   * @param detailLevel int
   * @param message String
   */
  protected void log(int detailLevel, String message) throws ConnectorException {
    logMessage(detailLevel, message, LogCategory.DEFAULT);
  }

  protected void logMessage(int detailLevel, String message, LogCategory logCategory)
		  throws ConnectorException {
    if (!StringUtils.isNullOrEmpty(config.getProperty("logfile"))
        && !StringUtils.isNullOrEmpty(config.getProperty("verbosity"))) {
      int logLevel =
          StringUtils.toInt(config.getProperty("verbosity"), 1);
      // The logger gets the configured verbosity, not detailLevel. detailLevel only decides
      // whether the message is logged.
      if (logLevel >= detailLevel) {
		((Logger4)config.getObject("logger"))
                 .log(
						StringUtils.toInt(config.getProperty("verbosity"), 1),
                     logCategory,
                     message);
      }
    }
  }

  private boolean isValidWriteStatus(HttpRequestExecutor res)
		  throws ConnectorException {
    String validStatuses = config.getProperty("validwritestatuscodes");
    if (StringUtils.isNullOrEmpty(validStatuses)) {
      return true;
    }

    // Config entries are compared as exact strings with the numeric code. Example: "204" matches,
    // while "204 " matches only if split trims it.
    String status = "" + res.getResponseCode();
    for (String validStatus : StringUtils.split(validStatuses,
                                                                                true,
                                                                                ",",
                                                                                true)) {
      if (status.equals(validStatus)) {
        return true;
      }
    }

    return false;
  }
}
