package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the response data, either XML or JSON, of a REST API operation.
 */
public class ODataResponseHandler extends ODataConnector
    implements TokenHandler, CommandListener, ParameterValidator
{
  private Hashtable<String, String> parentIdMap;
  public boolean enabled = true;
  public boolean tolerant = false;
  public String formatHint = ""; // json or xml markup hint
  public String navigationPrefix = ""; // used for navigation property mapping
  private String parentType = "EntitySet"; // for navigation
  private String navigationType = "Collection";
  private String fullUrl;
  private JsonAggregator jsonAggregator;
  private JsonParser jsonParser;
  private PagedFeedParser xmlParser;
  private HttpRequestExecutor httpMetadata;
  private boolean headersPending;
  private boolean pushOnlyHeaders;
  private boolean pageDone;
  private final ErrorResponseHandler errorParser;
  private ConnectorException pendingError;

  public ODataResponseHandler(ConfigSession settings) throws ConnectorException
  {
    parentIdMap = new Hashtable<String, String>();
    jsonAggregator = null;
    jsonParser = null;
    pageDone = false;
    pendingError = null;
    headersPending = false;
    pushOnlyHeaders = false;
    httpMetadata = null;
    enabled = true;
    tolerant = false;
    formatHint = "";
    navigationPrefix = "";
    parentType = "EntitySet";
    navigationType = "Collection";
    config = settings;

    setODataVersion(config.getProperty("odataversion"));
    pushOnlyHeaders = StringUtils.getBoolean(config.getProperty("pushOnlyHeaders"), false);

    // get parent ID values
    for (String key : config.getConfig().list("parentid:*"))
    {
      // "parentid:" is nine characters, so the substring drops that prefix and keys the map by
      // what follows, e.g. "parentid:Orders" is stored under "Orders".
      parentIdMap.put(key.substring(9), config.getProperty(key));
    }
    if (!StringUtils.isEmpty(config.getProperty("format")))
    {
      format = config.getProperty("format").toUpperCase();
    }
    if(!StringUtils.isEmpty(config.getProperty("pushOnNavigation")))
    {
      navigationPrefix = config.getProperty("pushOnNavigation");
    }
    if(!StringUtils.isEmpty(config.getProperty("parentType")))
    {
      this.parentType = config.getProperty("parentType");
    }
    if(!StringUtils.isEmpty(config.getProperty("navigationType")))
    {
      this.navigationType = config.getProperty("navigationType");
    }
    // A parser supplied under "CustomErrorParser" replaces the default one; it must be set before
    // getLink, which registers it as the listener on the JSON parsers.
    errorParser = (config.getObject("CustomErrorParser") != null) ?
        (ErrorResponseHandler)config.getObject("CustomErrorParser") :
        new ErrorResponseHandler(config);

    // getLink reads navigationPrefix, parentType and navigationType, so it has to run after the
    // config values above have been applied.
    getLink(config);
    // getLink collapses NavigationCollection to EntitySet and NavigationEntity to Singleton only
    // for its JSON paths, so the XML mapping sees the configured value.
    configureXmlMappings(config);
  }

  @Override
  public void setRequestUrl(String url)
  {
    fullUrl = url;
  }
  /**
   * Whether the response headers are still to be written out.
   *
   * @param pending
   */
  @Override
  public void setIncludeHeaders(boolean pending)
  {
    headersPending = pending;
  }
  @Override
  public void setResponse(HttpRequestExecutor metadata)
  {
    httpMetadata = metadata;
  }
  /**
   * Set the OData version and rebuild the JSON mappings for it.
   *
   * @param odata
   * @throws ConnectorException
   */
  @Override
  public void setProtocolVersion(String odata) throws ConnectorException
  {
    // The version must be set first because getLink picks the "/json/d/" or "/json/d/results/"
    // prefix from odataVersion.
    setODataVersion(odata);
    // A new aggregator or parser replaces the old one, but only one of the two is created per
    // call, so a field set by an earlier call can stay non-null.
    getLink(config);
  }

  public void setEntityName(String entityName)
  {
    // xmlParser is always created by the constructor, so it needs no null check here, unlike the
    // two JSON readers.
    xmlParser.setEntityName(entityName);
    if(jsonAggregator != null)
    {
      jsonAggregator.setEntityName(entityName);
    }
    if(jsonParser != null)
    {
      jsonParser.setEntityName(entityName);
    }
  }
  /**
   * Set the content type of the input, which could be XML or JSON.
   *
   * @param type
   */
  @Override
  public void setContentType(String type)
  {
    // JSON is matched case-insensitively, while "xml" and "atom" are matched case-sensitively.
    if (!StringUtils.isEmpty(type) && type.toLowerCase().contains("json"))
    {
      format = "JSON";
      // The markup hint is only filled once, so the first content type seen decides it for later
      // chunks.
      if (formatHint.equals("")) formatHint="json";
    }
    else if (!StringUtils.isEmpty(type) && (type.contains("xml") || type.contains("atom")))
    {
      format = "XML";
      if (formatHint.equals("")) formatHint="xml";
    }
    else
    {
      // Any other type is stored as is, so the next parse call records an invalid-markup error
      // naming it.
      format = (type == null) ? "" : type;
    }
  }
  /**
   * Parse a complete response body given as a string. Errors are kept until the page is finished.
   *
   * @param cdata
   */
  public void isEmptyBody(String cdata)
  {
    // After the first error, further input is ignored, so the error reported is the one from the
    // earliest failing chunk.
    if (pendingError == null)
    {
      try
      {
        if (format.equals("JSON"))
        {
          if (jsonAggregator != null)
          {
            jsonAggregator.setMarkupType(formatHint);
            jsonAggregator.parse(cdata);
          }
          else
          {
            // If navigationPrefix was empty, the aggregator is null and the streaming parser is
            // used instead.
            jsonParser.parse(cdata);
          }
        }
        else if (format.equals("XML"))
        {
          xmlParser.setMarkupType(formatHint);
          xmlParser.parseString(cdata);
        }
        else
        {
          pendingError = ErrorFactory.create(ErrorCode.DATA_SOURCE,
                  327685,
                  "Invalid markup. Expected xml or json, but instead found [{0}].",
                  format);
        }
      }
      catch (ConnectorException cx)
      {
        pendingError = cx;
      }
    }
  }
  /**
   * Process a chunk of character data from the given stream.
   *
   * @param buffer
   * @param offset
   * @param length
   */
  @Override
  public void characters(char[] buffer, int offset, int length)
  {
    // This follows the same rules as isEmptyBody, but for a slice of a character buffer,
    // buffer[offset .. offset+length).
    if (pendingError == null)
    {
      try
      {
        if (format.equals("JSON"))
        {
          if (jsonAggregator != null)
          {
            jsonAggregator.setMarkupType(formatHint);
            jsonAggregator.parseChars(buffer, offset, length);
          }
          else
          {
            jsonParser.parseChars(buffer, offset, length);
          }
        }
        else if (format.equals("XML"))
        {
          xmlParser.setMarkupType(formatHint);
          xmlParser.parseChars(buffer, offset, length);
        }
        else
        {
          pendingError = ErrorFactory.create(ErrorCode.DATA_SOURCE,
                  327685,
                  "Invalid markup. Expected xml or json, but instead found [{0}].",
                  format);
        }
      }
      catch (ConnectorException cx)
      {
        pendingError = cx;
      }
    }
  }
  /**
   * Finish the current page and store the next page link for continued paging.
   *
   * @throws ConnectorException
   */
  @Override
  public void complete() throws ConnectorException
  {
    // An error collected by the error parser ends the page before any paging state is saved.
    if (errorParser != null && errorParser.build() != null)
    {
      throw errorParser.build();
    }
    if (pendingError != null)
    {
      throw pendingError;
    }
    if (jsonAggregator != null)
    {
      jsonAggregator.finishPage();
      // Paging only continues here when the page produced zero records, which lets paging go past
      // pages that filter down to no rows.
      if (jsonAggregator.totalPageRecordCount == 0)
      {
        getMaxSelectLength();
        if (!StringUtils.isEmpty(jsonAggregator.nextPageLink))
        {
          validateUrl(jsonAggregator.nextPageLink);
        }
        else if (jsonAggregator.isComplete())
        {
          // force the paging if they want to keep going.
          if (!StringUtils.isEmpty(config.getProperty("top"))) validateUrl("cdataoffset");
        }
      }
    }
    if (jsonParser != null)
    {
      jsonParser.finishPage();
      // pageDone is set by onCommand, so the streaming parser only stores a next link when no
      // record callback fired for this page.
      if (!pageDone)
      {
        getMaxSelectLength();
        if(!StringUtils.isEmpty(jsonParser.getNextPageLink()))
        {
          validateUrl(jsonParser.getNextPageLink());
        }
      }
    }
    if (xmlParser != null)
    {
      xmlParser.finishParse();
      if (xmlParser.pageCount == 0)
      {
        getMaxSelectLength();
        if (!StringUtils.isEmpty(xmlParser.nextPageLink))
        {
          validateUrl(xmlParser.nextPageLink);
        }
      }
    }
  }
  /**
   * Store the next page marker so that paging carries on, if the connection allows it.
   *
   * @param cdata
   */
  private void validateUrl(String cdata) throws ConnectorException
  {
    // The connection property defaults to true, so paging on empty pages is on unless turned off.
    if(((Connection2)config.getObject("connection")).getBoolean("KeepPagingOnEmptyRows", true))
    {
      config.getSettings().setReadOnly(true);
      config.setProperty("meta:keeppaging", cdata);
      config.save();
    }
  }
  private void getMaxSelectLength() throws ConnectorException
  {
    // Headers are only written here when pushOnlyHeaders is set. Otherwise onCommand writes them
    // when the first record arrives.
    if (headersPending)
    {
      if (pushOnlyHeaders)
      {
        config.getSettings().setReadOnly(true);
        config.getSettings().setProperty("pushOnlyHeaders", "true");
        writeHeaders(config);
        headersPending = false;
        config.save();
      }
    }
  }

  private void addEtagMappings(Hashtable<String, String> to, String fromprefix)
  {
    to.put(fromprefix+"/__metadata/etag", "entry:entry_etag");
    to.put(fromprefix+"/[@odata.etag]", "entry:entry_etag");
  }

  private void addRepeatMappings(Hashtable<String, String> dline,
                                 ArrayList<String> rpaths, ArrayList<String> spaths,
                                 Hashtable<String, String> to,
                                 String[] collections)
  {
    addRepeatMappingsWithParents(dline, rpaths, spaths, to, collections, null);
  }

  /**
   * Add the etag mappings for each repeat path and map the collection names below it,
   * prefixed with the navigation name when there is one.
   *
   * @param dline
   * @param rpaths
   * @param spaths
   * @param to
   */
  private void addRepeatMappingsWithParents(Hashtable<String, String> dline,
                                 ArrayList<String> rpaths, ArrayList<String> spaths,
                                 Hashtable<String, String> to,
                                 String[] collections, String[] parentCollections)
  {
    // When sub-repeat paths exist, etag and collection mappings go under them rather than under
    // the repeat paths.
    for (String path : (spaths.size() > 0) ? spaths : rpaths)
    {
      addEtagMappings(dline, path);
      if (collections != null) for (String key : collections)
      {
        String name = key;
        if (!StringUtils.isEmpty(navigationPrefix))
        {
          // With a navigation prefix, the output name is prefixed. For example, prefix "Orders"
          // and key "Items" give "Orders_Items".
          name = navigationPrefix+"_"+key;
        }
        to.put(path + "/" + key, name);
      }
    }
    // Parent collections keep their plain names and are mapped under the outer repeat paths.
    if (!StringUtils.isEmpty(navigationPrefix) && (parentCollections != null)) for (String path : rpaths)
    {
      for (String key : parentCollections) to.put(path + "/" + key, key);
    }
  }

  private void addContentPropertyMappings(ArrayList<String> rpaths, ArrayList<String> spaths,
                                          Hashtable<String, String> to,
                                          String[] collections, String[] parentCollections)
  {
    for (String path : (spaths.size() > 0) ? spaths : rpaths)
    {
      if (collections != null) for (String key : collections)
      {
        String name = key;
        if (!StringUtils.isEmpty(navigationPrefix))
        {
          name = navigationPrefix+"_"+key;
        }
        // This is the XML counterpart of addRepeatMappingsWithParents, with the key placed below
        // "/content/properties/" and no etag mappings.
        to.put(path + "/content/properties/" + key, name);
      }
    }
    if (!StringUtils.isEmpty(navigationPrefix) && (parentCollections != null)) for (String path : rpaths)
    {
      for (String key : parentCollections) to.put(path + "/content/properties/" + key, key);
    }
  }

  /**
   * Build the JSON path mappings and create the aggregator or the streaming parser.
   *
   * @param session
   * @throws ConnectorException
   */
  private void getLink(ConfigSession session) throws ConnectorException
  {
    String[] repeats = null;
    if(!StringUtils.isEmpty(session.getProperty("collections")))
    {
      repeats = StringUtils.splitValues(session.getProperty("collections"), true);
    }
    Hashtable<String, String> dline = new Hashtable<String, String>();
    Hashtable<String, String> field = new Hashtable<String, String>();
    ArrayList<String> rpaths = new ArrayList<String>();
    ArrayList<String> spaths = new ArrayList<String>();
    // Navigation parent types are collapsed to their top-level forms for the JSON paths only; the
    // field keeps its value for configureXmlMappings.
    String parentType = this.parentType;
    if (parentType.equals("NavigationCollection"))
    {
      parentType = "EntitySet";
    }
    else if (parentType.equals("NavigationEntity"))
    {
      parentType = "Singleton";
    }
    // With version 1.0 the prefix is "/json/d/", and otherwise it is "/json/d/results/".
    String prefix = (odataVersion == 1.0) ? "/json/d/" : "/json/d/results/";
    String slash = "";
    if (!StringUtils.isEmpty(session.getProperty("xpathentityname")))
    {
      slash = session.getProperty("xpathentityname");
    }
    // repeats inside other repeats
    int counter = config.getIntProperty("subrepeatXPaths");
    for (int i = 0; i < counter; i++)
    {
      spaths.add(config.getPropertyOr("subrepeatXPaths", i));
    }

    // navigation properties use the aggregator, everything else the streaming parser
    if (!StringUtils.isEmpty(navigationPrefix))
    {
      jsonAggregator =  new JsonAggregator(session);
      jsonAggregator.setPushMode(JsonBase.pushAsDelimited);
      jsonAggregator.setPrettyPrint(StringUtils.getBoolean(session.getProperty("prettyprintaggregates"), true));
      jsonAggregator.setIncludeEmpty(false);
      jsonAggregator.setHandler(this);
      jsonAggregator.setListener(errorParser);
      String[] pcolls = null;
      if(!StringUtils.isEmpty(session.getProperty("parentCollections")))
      {
        pcolls = StringUtils.splitValues(session.getProperty("parentCollections"), true);
      }
      // This branch is inside the non-empty navigationPrefix check, so it can never run.
      if (StringUtils.isEmpty(navigationPrefix))
      {
        if (parentType.equals("EntitySet"))
        {
          // Removing the trailing slash gives "/json/d" or "/json/d/results".
          rpaths.add(prefix.substring(0, prefix.length()-1));
          rpaths.add("/json/value" + slash);
        }
        else
        {
          rpaths.add(prefix.substring(0, prefix.length() - 1));
          rpaths.add("/json" + slash);
        }
        addRepeatMappings(dline, rpaths, spaths, field, repeats);
      }
      else if (odataVersion >= 4.0)
      {
        if (parentType.equals("EntitySet"))
        {
          if (!StringUtils.isEmpty(session.getProperty("nestedExpandNavigationName")))
          {
            rpaths.add("/json/value/"+navigationPrefix);
            spaths.add("/json/value/"+navigationPrefix + "/" +
                    session.getProperty("nestedExpandNavigationName"));
            for (int i = 0; i < session.getIntProperty("elementmap:path"); i++)
            {
              dline.put(session.getPropertyOr("elementmap:path", i), session.getPropertyOr("elementmap:name", i));
            }
          }
          else
          {
            rpaths.add("/json/value");
            spaths.add("/json/value/" + navigationPrefix);
          }
        }
        else
        {
          rpaths.add("/json");
          spaths.add("/json/" + navigationPrefix);
        }
        addRepeatMappingsWithParents(dline, rpaths, spaths, field, repeats, pcolls);
      }
      else
      {
        if (parentType.equals("EntitySet"))
        {
          if (navigationType.equals("Collection"))
          {
            //Set paths such that repeats will be constructed properly
            rpaths.add(prefix);
            spaths.add(prefix + navigationPrefix + "/results");
          }
          else
          {
            rpaths.add(prefix);
            spaths.add(prefix + navigationPrefix);
          }
          rpaths.add("/json/value/");
          spaths.add("/json/value/" + navigationPrefix);

        }
        else
        {
          rpaths.add("/json/" + navigationPrefix);
          for (int i = 0; i < session.getIntProperty("elementmap:path"); i++)
          {
            dline.put("/json/" + session.getPropertyOr("elementmap:path", i),
                    session.getPropertyOr("elementmap:name", i));
          }
          // In this branch the mappings are added twice, once here and again after the "/json/d/"
          // paths are appended below, so the earlier paths get their mappings again.
          addRepeatMappingsWithParents(dline, rpaths, spaths, field, repeats, pcolls);
          if (navigationType.equals("Collection"))
          {
            rpaths.add("/json/d/");
            spaths.add("/json/d/" + navigationPrefix + "/results");
          }
          else
          {
            rpaths.add("/json/d/");
            spaths.add("/json/d/" + navigationPrefix);
          }
        }
        addRepeatMappingsWithParents(dline, rpaths, spaths, field, repeats, pcolls);
      }
      dline.put("/json/d/[@odata.etag]", "entry_etag");
      dline.put("/json/d/__count", "odata:count");
      dline.put("/json/[odata.count]", "odata:count");
      dline.put("/json/[@odata.count]", "odata:count");
      jsonAggregator.setAddRepeatOrder(false);
      // Sub-repeat paths are excluded from the outer record, so nested navigation rows come out
      // through the collection name mapping.
      jsonAggregator.addExcludePaths(spaths);
      jsonAggregator.setStringNames(field);
      jsonAggregator.setTypedValues(true);
      jsonAggregator.setKeepOrder(false);
      // initialize the match paths.
      jsonAggregator.init(dline,rpaths,true);
    }
    else
    {
      jsonParser = new JsonParser(session);
      jsonParser.setPushMode(JsonParser.DEFAULT_MODE);
      jsonParser.setPushAggregateElements(StringUtils.getBoolean(session.getProperty("pushAggregateElements"), true));
      jsonParser.setPrettyPrint(StringUtils.getBoolean(session.getProperty("prettyprintaggregates"), true));
      jsonParser.setHandler(this);
      jsonParser.setReplacementChar('_');
      jsonParser.setListener(errorParser);
      jsonParser.setTypedValues(true);
      jsonParser.setKeepOrder(false);
      if (session.getIntProperty("setcustompaths") > 0)
      {
        for (int i = 0; i < session.getIntProperty("setcustompaths"); i++)
        {
          rpaths.add(session.getPropertyOr("setcustompaths", i));
        }
      }
      else if (parentType.equals("EntitySet") && !"id".equals(session.getProperty("urltype")))
      {
        rpaths.add("/json/d/results" + slash);
        rpaths.add("/json/value" + slash);
        if (!StringUtils.isEmpty(session.getProperty("FeedPotentialXpath")))
        {
          rpaths.add(session.getProperty("FeedPotentialXpath"));
        }
        addRenamePaths(session, "/json/d/results/", dline);
        addRenamePaths(session, "/json/value/", dline);
      }
      else
      {
        rpaths.add("/json/d" + slash);
        rpaths.add("/json" + slash);
        addRenamePaths(session, "/json/d/", dline);
        addRenamePaths(session, "/json/", dline);
      }
      addRepeatMappings(dline, rpaths, spaths, field, repeats);
      dline.put("/json/d/[@odata.etag]", "entry_etag");
      dline.put("/json/d/__next", "meta:nextpage");
      dline.put("/json/[odata.nextLink]", "meta:nextpage");
      dline.put("/json/[@odata.nextLink]", "meta:nextpage");
      dline.put("/json/d/__count", "odata:count");
      dline.put("/json/[odata.count]", "odata:count");
      dline.put("/json/[@odata.count]", "odata:count");
      Enumeration<String> en = field.keys();
      while (en.hasMoreElements())
      {
        String key = en.nextElement();
        String value = field.get(key);
        dline.put(key, value);
        // Each mapping is also stored with underscores turned into slashes, so a key written
        // either way still matches.
        dline.put(StringUtils.replace(key, "_", "/"), value);
      }
      // add any parent element mappings here
      for (int i = 0; i < session.getIntProperty("elementmap:path"); i++)
      {
        dline.put("/json/" + session.getPropertyOr("elementmap:path", i),
                session.getPropertyOr("elementmap:name", i));
      }
      // set repeat name map if present prior to dline
      if (StringUtils.getBoolean(config.getProperty("setrepeatnameelementmap"), false)) {
          Hashtable<String, String> results_repeat_name_map = new Hashtable<String, String>();
          for (int i = 0; i < session.getIntProperty("repeatnameelementmap:path"); i++)
          {
              results_repeat_name_map.put("/json/" + session.getPropertyOr("repeatnameelementmap:path", i),
                      session.getPropertyOr("repeatnameelementmap:name", i));
          }
          jsonParser.setTransformMap(results_repeat_name_map);
      }
      // Next links are found under OData v2 "__next" and the v4 annotations, with or without the
      // "@" prefix.
      jsonParser.setNextLinkPaths(StringUtils.asList(new String[]{"/json/[@odata.nextLink]", "/json/d/__next", "/json/[odata.nextLink]"}));
      jsonParser.setSkipStringProcessing(false);
      // If jsonvaluedelimiter is set in the configuration then set jsonParser
      // to use it when outputting arrays of simple primitives.
      if (!StringUtils.isEmpty(config.getProperty("jsonvaluedelimiter"))) {
          jsonParser.setDelimiter(config.getProperty("jsonvaluedelimiter"));
      }
      jsonParser.setKeyMap(dline);
      jsonParser.addMatchPaths(rpaths);
    }
  }

  private static void addRenamePaths(ConfigSession session, String token, Hashtable<String, String> field)
          throws ConnectorException {
      if(session.getIntProperty("renamepath") > 0)
      {
          for (int i = 0; i < session.getIntProperty("renamepath"); i++)
          {
              field.put(token + session.getPropertyOr("renamepath", i),
                              session.getPropertyOr("rename", i));
          }
      }
  }

  /**
   * Prepare the schema information for streaming XML markup.
   *
   * @param session
   * @throws ConnectorException
   */
  private void configureXmlMappings(ConfigSession session) throws ConnectorException
  {
    xmlParser = new PagedFeedParser(session);
    xmlParser.setIncludeRoot(true);
    xmlParser.setSingleRecord(false);
    xmlParser.setCallback(this);
    xmlParser.setFullPath(StringUtils.getBoolean(session.getProperty("setIndexParentNodes"), false));
    xmlParser.setSelfClosingAsNull(StringUtils.getBoolean(session.getProperty("selfClosingElementAsNull"), true));

    String[] repeats = null;
    if(!StringUtils.isEmpty(session.getProperty("collections")))
    {
      repeats = StringUtils.splitValues(session.getProperty("collections"), true);
    }

    String[] parentColls = null;
    if(!StringUtils.isEmpty(session.getProperty("parentCollections")))
    {
      parentColls = StringUtils.splitValues(session.getProperty("parentCollections"), true);
    }
    Hashtable<String, String> dline = new Hashtable<String, String>();
    Hashtable<String, String> field = new Hashtable<String, String>();
    ArrayList<String> rpaths = new ArrayList<String>();
    ArrayList<String> spaths = new ArrayList<String>();

    // constants first
    dline.put("/feed/link@rel", "link_rel");
    dline.put("/feed/link@href","link_href");
    // An explicit repeatpath overrides all of the path selection based on the parent type.
    if (!StringUtils.isEmpty(session.getProperty("repeatpath"))) {
      rpaths.add(session.getProperty("repeatpath"));
    }
    else if (!StringUtils.isEmpty(navigationPrefix))
    {
      if (parentType.equals("EntitySet"))
      {
        if (navigationType.equals("Collection"))
        {
          spaths.add("/feed/entry/link/inline/feed/entry");
        }
        else
        {
          spaths.add("/feed/entry/link/inline/entry");
        }
        rpaths.add("/feed/entry");
      }
      else if (parentType.equals("Singleton"))
      {
        if (navigationType.equals("Collection"))
        {
          spaths.add("/entry/link/inline/feed/entry");
        }
        else
        {
          spaths.add("/entry/link/inline/entry");
        }
        rpaths.add("/entry");
      }
      else if (parentType.equals("NavigationCollection"))
      {
        if (navigationType.equals("Collection"))
        {
          spaths.add("/inline/feed/entry/link/inline/feed/entry");
        }
        else
        {
          spaths.add("/inline/feed/entry/link/inline/entry");
        }
        rpaths.add("/inline/feed/entry");

      }
      else if (parentType.equals("NavigationEntity"))
      {
        if (navigationType.equals("Collection"))
        {
          spaths.add("/inline/entry/link/inline/feed/entry");
        }
        else
        {
          spaths.add("/inline/entry/link/inline/entry");
        }
        rpaths.add("/inline/entry");

      }
    }
    else if(parentType.equals("EntitySet") || parentType.equals("Singleton"))
    {
      rpaths.add("/feed/entry");
      rpaths.add("/entry");
    }
    else if (parentType.equals("NavigationCollection"))
    {
      rpaths.add("/inline/feed/entry");
    }
    else if (parentType.equals("NavigationEntity"))
    {
      rpaths.add("/inline/entry");
    }

    if (!StringUtils.isEmpty(config.getProperty("subrepeatXPath")))
    {
      spaths.add(config.getProperty("subrepeatXPath"));
    }
    addContentPropertyMappings(rpaths, spaths, field, repeats, parentColls);
    dline.put("/feed/count", "odata:count");
    dline.put("/inline/count", "odata:count");
    dline.put("/inline/feed/count", "odata:count");
    dline.put("/count", "odata:count");

    // aggregates aka collections
    for (int i = 0; i < session.getIntProperty("aggregate:name"); i++) {
      field.put(session.getPropertyOr("aggregate:path", i), session.getPropertyOr("aggregate:name", i));
    }
    // optionals
    for (int i = 0; i < session.getIntProperty("elementmap:name"); i++) {
      dline.put(session.getPropertyOr("elementmap:path", i), session.getPropertyOr("elementmap:name", i));
    }
    boolean setAllRepeatTags = StringUtils.getBoolean(session.getProperty("other:getallrepeatelementtags"), true);
    xmlParser.setValueMap(field);
    xmlParser.addExcludePaths(spaths);
    xmlParser.initParse(dline, rpaths, setAllRepeatTags);
  }

  /**
   * Write any HTTP header values we found in this call.
   *
   * @param session
   * @throws ConnectorException
   */
  private void writeHeaders(ConfigSession session) throws ODataException
  {
    Hashtable<String, String> responses = (Hashtable<String, String>)httpMetadata.getResponseHeaders();
    Hashtable<String, String> cookies = (Hashtable<String, String>)httpMetadata.getCookies();
    int row = 0;
    if (responses != null)
    {
      HashMap<String, Integer> trMap = session.getSettings().getMap();
      Vector<Object> v = session.getSettings().getVector();
      // A "fullurl" column is appended once. The value list is padded with nulls first, so its
      // index matches the name map index, trMap.size()-1.
      if (!trMap.containsKey("fullurl"))
      {
        trMap.put("fullurl", trMap.size());
        while (v.size() < trMap.size()-1) {
          v.add(null);
        }
        v.add(fullUrl);
      }
      Enumeration<String> en = responses.keys();
      while (en.hasMoreElements())
      {
        // Rows start at 1. Each header takes one row, and the cookies row, if any, comes after
        // them.
        row++;
        String key = en.nextElement();
        session.getSettings().setValueAt("odata:header_name", key, row);
        session.getSettings().setValueAt("odata:header_value", responses.get(key), row);
      }
    }

    if (cookies != null)
    {
      StringBuilder cookiestr = new StringBuilder();
      Enumeration<String> en = cookies.keys();
      while (en.hasMoreElements())
      {
        String key = en.nextElement();
        // Cookies are joined as "a=1; b=2", in the order the hashtable enumerates them.
        cookiestr.append((cookiestr.length() > 0) ? "; " : "");
        cookiestr.append(key).append("=").append(cookies.get(key));
      }
      row++;
      session.getSettings().setValueAt("odata:header_name", "cookies", row);
      session.getSettings().setValueAt("odata:header_value", cookiestr.toString(), row);
    }
  }

  @Override
  public void onCommand(ConfigSession session) throws ODataException
  {
    // This marks that the page produced a record, which stops the empty-page paging in
    // getContextUrl.
    pageDone = true;
    if (headersPending)
    {
      writeHeaders(session);
      headersPending = false;
    }
    session.save();
  }

  @Override
  public void onMessages(ArrayList<Parameters> messages) throws ODataException
  {

  }
}
