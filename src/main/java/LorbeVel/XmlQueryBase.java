package LorbeVel;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XmlQueryBase
{

    protected ExprParser query;
    protected Connection2 connection = null;

    protected ConfigSession context = null;

    protected boolean batched = false;
    protected Parameters properties = null;

    protected RowReader iterator;
    protected ArrayList<String> uris;
    protected String separator = ",";
    protected char wildcard = '*';

    protected Vector rows = new Vector();
    protected ParamList parameters;
    protected PagingHandler pagingHelper;

    static protected String PATH_SEPARATOR = ";";

    protected static String DOCUMENT_MODEL = "DOCUMENT";
    protected static String FLATTENED_DOCUMENTS_MODEL = "FLATTENEDDOCUMENTS";
    protected static String RELATIONAL_MODEL = "RELATIONAL";

    protected static final TableName ERROR_INFO_TYPE = TableName.builder("ErrorInfo").build();

    protected void initialize(ConfigSession context) throws ConnectorException
    {
        this.context = context;
        this.connection = (Connection2)context.getObject("connection");
        this.query = (ExprParser)context.getObject("query");
        this.parameters = (ParamList)context.getObject("parameters");
        this.properties = context.getProperties();

        StringUtils.applySettings(context.getSettings(), this.properties, false);
        DefaultsApplier.applyDefaults(context, this.properties);

        // This replaces the default "," separator with whatever the property holds, including
        // null.
        this.separator = properties.getValue("uriseparator");
    };

    /**
     * Validates any nested XPaths defined.
     * The XPATH array should be sorted alphabetically before this method
     * is called.
     *
     * @param xpaths The XPATHS defined in the query.
     * @param dataModel The data model specified.
     * @exception ConnectorException
     */
    protected static void validateNestedXPaths(ArrayList<String> xpaths, String dataModel)
    throws ConnectorException
    {
        String[] xstrs = new String[0];
        xstrs = xpaths.toArray(xstrs);
        validateNestedXPathArray(xstrs, dataModel);
    }

/**
 * Validates any nested XPaths defined.
 * The XPATH array should be sorted alphabetically before this method
 * is called.
 *
 * @param xpaths The XPATHS defined in the query.
 * @param dataModel The data model specified.
 * @exception ConnectorException
 */
    protected static void validateNestedXPathArray(String[] xpaths, String dataModel)
      throws ConnectorException
    {
      // Only the Document model rejects nested paths. The comparison is case-insensitive.
      if (!dataModel.toUpperCase().equals(DOCUMENT_MODEL))
        return;

      // Only neighbouring entries are compared, so the prefix check relies on the array being
      // sorted.
      if (xpaths.length <= 1) return;
      String lastXPath = "";
      for (int i = 0; i < xpaths.length; i++)
      {
        if (i == 0)
       {
         lastXPath = xpaths[i];
         continue;
       }

        int lastLen = lastXPath.length();
        int curLen = xpaths[i].length();

        // Paths of equal length cannot be prefixes of each other unless identical, and lastXPath
        // is not advanced for them.
        if (lastLen == curLen)
          continue;

        if (lastLen < curLen)
        {
          if (xpaths[i].startsWith(lastXPath))
          {
            DataSourceException e = new DataSourceException("Nested XPaths cannot be specified when using the Document Data Model.");
            throw ErrorFactory2.wrap(e);
          }
        }
        else
        {
          if (lastXPath.startsWith(xpaths[i]))
          {
            DataSourceException e = new DataSourceException("Nested XPaths cannot be specified when using the Document Data Model.");
            throw ErrorFactory2.wrap(e);
          }

          // lastXPath only moves forward when the current path is shorter, so after a longer entry
          // the earlier, shorter path stays the reference.
          lastXPath = xpaths[i];
        }
      }
    }

    /**
     * Appends the vertical path (dots turned into slashes) to the repeat element that ends with
     * the table name, rewrites the repeatelement values, and returns the matched base XPath, or ""
     * if none matched.
     */
    protected static String resolveVerticalPath(Parameters properties, String xpath, String tablename, String verticalPath, String dataModel)
    throws ConnectorException
    {
      String curXPath = "";
      boolean isRelational = dataModel.toUpperCase().equals(RELATIONAL_MODEL);
      boolean hasVerticalPath = false;
      if (!StringUtils.isNullOrEmpty(verticalPath))
      {
        hasVerticalPath = true;
        verticalPath = StringUtils.replace(verticalPath, ".", "/");
      }

      int xpathCount = properties.getCount("repeatelement");
      if (xpathCount > 0)
      {
          ArrayList xpaths = new ArrayList();
          for (int i = 0; i < xpathCount; i++)
          {
             String curPath = properties.getValueAt("repeatelement", i);
             // indexOf > 0 means a separator at position 0 does not trigger the split.
             if (StringUtils.valueOrDefault(curPath, "").indexOf(PATH_SEPARATOR) > 0)
             {
                // This splits the repeatelement value at index i.
                String[] paths = StringUtils.split(curPath, true, PATH_SEPARATOR);
                for (String xp : paths)
                {
                     if (hasVerticalPath)
                     {
                       if (xp.endsWith("/" + tablename))
                       {
                         curXPath = xp;
                         xpaths.add(xp + (!xp.endsWith("/") ? "/" : "") + verticalPath);
                       }
                    }
                    else
                    {
                        xpaths.add(xp);
                    }
                }
             }
              else
             {
                    curPath = properties.getValueAt("repeatelement", i);

                    if (hasVerticalPath)
                    {
                        // Single paths may name the table after either "." or "/", while split
                        // lists only match after "/".
                        if (curPath.endsWith("." + tablename) || curPath.endsWith("/" + tablename))
                       {
                            curXPath = curPath;
                            xpaths.add(curPath + (!curPath.endsWith("/") ? "/" : "") + verticalPath);
                        }
                   }
                   else
                    {
                        xpaths.add(curPath);
                    }
              }
          }

          // Validation runs before the properties are rewritten, so a nested-path error leaves
          // repeatelement unchanged.
          validateNestedXPaths(xpaths, dataModel);

          properties.remove("repeatelement");
          for (int i = 0; i < xpaths.size(); i++)
             properties.setValueAt("repeatelement", (String)xpaths.get(i), i);

          xpaths.clear();

      }
      else if (!StringUtils.isNullOrEmpty(xpath))
      {
          String[] xpathArray = StringUtils.split(xpath, true, PATH_SEPARATOR);
          validateNestedXPathArray(xpathArray, dataModel);

          String tablePath = "";
          if (hasVerticalPath)
          {
            for (String curPath : xpathArray)
              if (curPath.endsWith("/" + tablename))
            {
                curXPath = curPath;
                tablePath = curPath + (!curPath.endsWith("/") ? "/" : "") + verticalPath;
                break;
              }
              else if (curPath.equals("/"))
              {
                // A root path "/" maps to /table/vertical.
                tablePath = "/" + tablename + "/" + verticalPath;
                break;
              }
          }

            int index = 0;
          for (String curPath : xpathArray)
          {
                String xpath2 = curPath;
                boolean curisNested = false;
                if (hasVerticalPath)
                {
                    if (curPath.equals(curXPath))
                    {
                        xpath2 = xpath2 + ((!curPath.endsWith("/")) ? "/" : "") + verticalPath;
                    }
                    else if (!isRelational && xpath2.startsWith(tablePath)){
                       //do nothing
                    }
                    else if (xpath2.length() == 1)
                    {
                        xpath2 = "/" + tablename + "/" + verticalPath;
                   }
                    else
                    {
                        // Any other path is dropped when a vertical path is set, and the kept
                        // entries are renumbered through index.
                        xpath2 = null;
                        curisNested = true;
                    }
               }

                if (xpath2 != null && !curisNested)
                {
                  properties.setValueAt("repeatelement", xpath2, index);
                  index++;
                }
            }
            // Fails when a vertical table is set but no path survived the rewriting.
            if (index == 0 && !StringUtils.isNullOrEmpty(verticalPath))
            {
                DataSourceException e = new DataSourceException("Invalid vertical table specified for the provided XPaths.  The vertical table must start with the last element in the XPath.");
                throw ErrorFactory2.wrap(e);
            }
        }

      return curXPath;
    }

    protected void executeSingleTable(ConfigSession context, ResultMetadataAdapter metadata, Parameters properties, RequestConfigurer configurer, boolean success) throws ConnectorException
    {
      // Copies any non-empty "RepeatElement" values into "repeatelement".
      for (int i = 0; i < properties.getCount("RepeatElement"); i++)
      {
        String xpath = StringUtils.valueOrDefault(properties.getValueAt("RepeatElement", i), "");
        if (!StringUtils.isNullOrEmpty(xpath))
        {
           properties.setValueAt("repeatelement", xpath, i);
        }
      }

      String repeatElement = StringUtils.valueOrDefault(properties.getValueAt("RepeatElement", 0), "");
      // A trailing slash is ensured so that column names can be appended directly.
      if (!repeatElement.endsWith("/")) repeatElement += "/";

      String xpath = "";
      for (int i = 0; i < properties.getCount("SubRepeatElement"); i++)
      {
        xpath = StringUtils.valueOrDefault(properties.getValueAt("SubRepeatElement", i), "");
        // A single trailing slash is stripped from each sub-repeat element before it is stored as
        // subrepeatelement#n, numbered from 1.
        if (!StringUtils.isNullOrEmpty(xpath) && xpath.lastIndexOf("/") == xpath.length() - 1) {
          xpath = xpath.substring(0, xpath.length() - 1);
        }
        properties.setValue("subrepeatelement#" + (i + 1), xpath);
      }

      Hashtable aggregates = new Hashtable();
      int count = metadata.getColumnCount();
      for (int i = 0; i < count; i++)
      {
        xpath = StringUtils.valueOrDefault(metadata.getColumnProperty(i, "other:xPath"), "");
        String column = metadata.getColumnName(i);

        if (xpath.length() > 0)
        {
          int cPos = xpath.indexOf('{');
          int lPos = xpath.indexOf('}');
          // "{prop}rest" replaces the placeholder with the value of the named property. If "}"
          // ends the path, the column name is appended after a slash. If the property is empty,
          // the path is left as it is.
          if ((cPos == 0) && (cPos < lPos))
          {
            String cc = xpath.substring(cPos + 1, lPos);
            String value = properties.getValue(cc);

            if (!StringUtils.isNullOrEmpty(value))
            {
              if (lPos == xpath.length() - 1)
              {
                if (!value.endsWith("/")) value = value + "/";
                xpath = value + column;
              }
              else {
                xpath = value + xpath.substring(lPos + 1);
              }
            }
          }
          else if (xpath.charAt(0) == '@') {
            // Attribute paths attach directly to the repeat element, without its trailing slash.
            xpath = repeatElement.substring(0, repeatElement.length() - 1) + xpath; } else {
            if (xpath.charAt(0) != '/') xpath = repeatElement + xpath;
          }

        }
        else
        {
          xpath = repeatElement + column;
        }

        String valueFormat = StringUtils.valueOrDefault(metadata.getColumnProperty(i, "other:valueformat"), "").toLowerCase();
        if (valueFormat.equals("delimited"))
        {
          properties.setValue("delimitedpath#", xpath);
          properties.setValue("delimitedname#", column);
        }
        else if (valueFormat.equals("aggregate"))
        {
          String basePath = xpath;
          // Aggregate columns are deduplicated by the path before any "[" predicate, so only the
          // first column for each base path is mapped.
          if (basePath.indexOf('[') > 0) {
            basePath = basePath.substring(0, basePath.indexOf('['));
          }
          if (aggregates.containsKey(basePath)) continue;
          aggregates.put(basePath, "");

          properties.setValue("aggregatepath#", basePath);
          properties.setValue("aggregatename#", column);

        }
        else
        {
          properties.setValue("elementmappath#", xpath);
          properties.setValue("elementmapname#", column);
        }

      }

      if (metadata.getArrayMetadata() != null)
      {
        JsonBodyUtils.applyQueryFilter(context, metadata.getArrayMetadata(), properties);

        if (this.batched)
        {
          if (this.pagingHelper == null) {
            this.pagingHelper = new PagingHandler(properties, context);
          }
          this.pagingHelper.applyParams(properties, context);
        }
      }

      if (success)
      {
        Connection2 conn = (Connection2)context.getObject("connection");
        XmlRowSource source = new XmlRowSource();
        // Opens a reader limited to one row, with a fetch size of five times the page size, and
        // registers it under iteratorid before the first page is fetched.
        RowReader iterator = context.openReader(source, properties);

        iterator.setMaxRows(1);
        iterator.setTimeout(conn.getIntProperty("timeout", 60));
        iterator.setFetchSize(conn.getIntProperty("pagesize", 1000) * 5);

        ContextRegistry registry = (ContextRegistry)context.getObject("statestore");
        IteratorHolder id = new IteratorHolder();
        id.reader = iterator;
        registry.register(properties.getValue("iteratorid"), id);

        fetchPagesTracked(context, properties, iterator, registry);
      } else {
        context.addItemWith(new XmlRowSource(), properties, configurer);
      }
    }

    public void executeTable(ConfigSession context, Vector<String> paths, ResultMetadataAdapter metadata, Parameters properties, RequestConfigurer configurer, boolean success)
      throws ConnectorException
    {
      boolean isXMLTable = StringUtils.valueOrDefault(properties.getValue("xmlformat"), "XML").toUpperCase().equals("XMLTABLE");

      for (int i = 0; i < properties.getCount("RepeatElement"); i++)
      {
        String curPath = StringUtils.valueOrDefault(properties.getValueAt("RepeatElement", i), "");
        if (!StringUtils.isNullOrEmpty(curPath)) {
          properties.setValueAt("repeatelement", curPath, i);
        }
      }
      String initialXPath = StringUtils.valueOrDefault(properties.getValueAt("RepeatElement", 0), "");
      // Despite the name, this is true when the initial XPath lacks a trailing "/", meaning one
      // must be inserted.
      boolean endsWithSeparator = !initialXPath.endsWith("/");

      String xpath = "";
      int count = metadata.getColumnCount();
      Hashtable xpathColumns = new Hashtable();
      Hashtable aggregates = new Hashtable();
      for (int i = 0; i < count; i++)
      {
        xpath = StringUtils.valueOrDefault(metadata.getColumnProperty(i, "other:xPath"), "");
        String column = metadata.getColumnName(i);
        String valueFormat = StringUtils.valueOrDefault(metadata.getColumnProperty(i, "other:valueformat"), "").toLowerCase();

        // Type code 3 is java.sql.Types.DECIMAL.
        boolean currency = metadata.getColumnType(i) == 3;
        if (currency) {
          properties.setValue("currencyname#", column);
        }

        // XMLTABLE format falls back to the column name when no xPath is set.
        if ((isXMLTable) && (StringUtils.isNullOrEmpty(xpath)))
        {
          xpath = column;
        }

        if (xpath.length() > 0)
        {
          int cPos = xpath.indexOf('{');
          int lPos = xpath.indexOf('}');
          if ((cPos == 0) && (cPos < lPos))
          {
            String cc = xpath.substring(cPos + 1, lPos);
            String value = properties.getValue(cc);

            if (!StringUtils.isNullOrEmpty(value))
            {
              if (lPos == xpath.length() - 1)
              {
            	  String value2 = value; 
                if (!value2.endsWith("/")) value2 = value2 + "/";
                xpath = value2 + column;
              }
              else {
                xpath = value + xpath.substring(lPos + 1);
              }
            }
          }
          else if (!xpath.startsWith("/")) {
            xpath = initialXPath + (endsWithSeparator ? "/" : "") + xpath;
          }
        } else {
          xpath = initialXPath + (endsWithSeparator ? "/" : "") + column;
        }

        if (valueFormat.equals("aggregate"))
        {
          if (!aggregates.containsKey(xpath))
          {
            aggregates.put(xpath, "");
            properties.setValue("aggregatepath#", xpath);
            properties.setValue("aggregatename#", column);
          }
        }
        else
        {
          xpathColumns.put(column.toLowerCase(), xpath);
        }

        // Requested paths of the form column.part.N become sub-XPaths: numeric parts become [N]
        // predicates, and other parts become /part steps.
        for (String cp : paths)
        {
       	  String cp2 = cp;
          if ((cp2.startsWith(column + ".")) && (!xpathColumns.containsKey(cp2)))
          {
            String cpath = xpath;
            String[] parts = StringUtils.split(cp2, true, ".");
            for (int j = 1; j < parts.length; j++)
            {
              if (StringUtils.isInteger(parts[j])) {
                cpath = cpath + "[" + parts[j] + "]";
              }
              else
              {
                cpath = cpath + "/" + parts[j];
              }
            }
            xpathColumns.put(cp2.toLowerCase(), cpath);
          }
        }
      }

      for (Enumeration keys = xpathColumns.keys(); keys.hasMoreElements(); )
      {
        String key = (String)keys.nextElement();
        if (isXMLTable)
        {
          // The XMLTABLE mapping is written to this.properties, not to the properties argument.
          this.properties.setValue("rowcolumnmapname#", (String)xpathColumns.get(key));
          this.properties.setValue("rowcolumnmapalias#", key);

        }
        else {
          properties.setValue("elementmappath#", (String)xpathColumns.get(key));
          properties.setValue("elementmapname#", key);
        }
      }

      if (metadata.getArrayMetadata() != null)
      {
        JsonBodyUtils.applySelectFilter(this.query, metadata.getArrayMetadata(), properties, this.uris);

        if (this.batched)
        {
          if (this.pagingHelper == null) {
            this.pagingHelper = new PagingHandler(properties, this.query);
          }

          if (isXMLTable)
            this.pagingHelper.applyTokenPagingParams(properties, context, isXMLTable, this.properties);
          else
            this.pagingHelper.applyPagingParams(properties, context, isXMLTable);
        }
      }

      XmlDataSource source = new XmlDataSource();
      source.setUris(this.uris);
      if (success)
      {
        RowReader iterator = context.openReader(source, properties);
        iterator.setMaxRows(1);
        iterator.setTimeout(this.connection.getIntProperty("timeout", 60));
        iterator.setFetchSize(this.connection.getIntProperty("pagesize", 1000) * 5);

        ContextRegistry registry = (ContextRegistry)context.getObject("statestore");
        IteratorHolder id = new IteratorHolder();
        id.reader = iterator;
        id.dataSource = source;
        registry.register(properties.getValue("iteratorid"), id);

        fetchPagesTracked(context, properties, iterator, registry);
      }
      else {
        context.addItemWith(source, properties, configurer);
      }
    }

    public static void parseColumnPaths(Parameters properties, EntityMetadata parentMetadata) throws ConnectorException
    {
      if (parentMetadata != null)
      {
        properties.setValue("columnnamepath", parentMetadata.getProperty("columnnamepath"));
        properties.setValue("columnvaluepath", parentMetadata.getProperty("columnvaluepath"));
        properties.setValue("rowspath", parentMetadata.getProperty("rowspath"));
      }

      if (StringUtils.isNullOrEmpty(properties.getValue("columnnamepath")))
      {
        String[] paths = StringUtils.tokenize(properties.getValue("xpath"), PATH_SEPARATOR);
        for (String path : paths)
        {
          if (path.startsWith("name:"))
          {
            properties.setValue("columnnamepath", path.substring(5));
          }
          else if (path.startsWith("value:"))
          {
            properties.setValue("columnvaluepath", path.substring(6));
          }
          else if (path.startsWith("row:"))
          {
            properties.setValue("rowspath", path.substring(4));
          }
          else
          {
            properties.setValue("rowspath", path);
          }
        }
      }
    }

    public static void fetchPages(ConfigSession context, Parameters properties, RowReader iterator) throws ConnectorException
    {
        fetchPagesTracked(context, properties, iterator, null);
    }

    public static void fetchPagesTracked(ConfigSession context, Parameters properties, RowReader iterator, ContextRegistry stateStore) throws ConnectorException
    {
      int rowCount = 0;
      try {
        // Stops at pagesize rows (default 1000). moveNext is called before the count is checked,
        // so it runs once more when the page is full.
        while ((iterator.moveNext()) && (rowCount < StringUtils.toInt(properties.getValue("pagesize"), 1000)))
        {
           rowCount++;
           iterator.open(context);
        }
      }
      catch (ConnectorException ex)
      {
        // On failure the iterator is removed from the state store before the error is rethrown, so
        // no stale reader stays registered.
        String iteratorId = properties.getValue("iteratorid");
        if ((stateStore != null) && (!StringUtils.isNullOrEmpty(iteratorId)))
          stateStore.unregister(iteratorId);
        throw ex;
      }
    }

    public void clearErrorInfo()
      throws ConnectorException
    {
      try
      {
        this.connection.getResultCache().dropTable(ERROR_INFO_TYPE.getName());
      }
      catch (Exception e) {
        throw ErrorFactory2.wrap((Throwable) e);
      }
    }

    /**
     * Always drops the previous error table first, then recreates it only when there are results,
     * giving one URI and description row per entry. The error messages list must be at least as
     * long as the results list.
     */
    public void writeErrorInfo(XmlDataSource source)
      throws ConnectorException
    {
      try
      {
        clearErrorInfo();
        if ((source != null) && (source.getResults() != null) && (source.getResults().size() != 0))
        {
          BulkRowsManager cache = this.connection.getResultCache();
          ColumnSpec[] header = new ColumnSpec[2];
          header[0] = new ColumnSpec("URI", 12, 2000);
          header[1] = new ColumnSpec("Description", 12, 2000);

          cache.createTable(ERROR_INFO_TYPE.getName(), header);

          for (int i = 0; i < source.getResults().size(); i++)
          {
            Vector row = new Vector();
            row.add(source.getResults().get(i));
            row.add(source.getErrorMessages().get(i));
            cache.updateRows(ERROR_INFO_TYPE.getName(), row);
          }
        }
      }
      catch (Exception e)
      {
        throw ErrorFactory2.wrap((Throwable) e);
      }
    }

    public boolean resolveUris(ConfigSession context, Parameters properties)
      throws ConnectorException
    {
      this.uris = PathUtils.resolveDataSources(context, properties, this.separator, this.wildcard);
      boolean hasMultipleFiles = PathUtils.hasMultipleFiles(properties, this.uris, this.separator, this.wildcard);

      // The first resolved URI becomes uri[0]. With no URIs, uri is left unchanged.
      if (this.uris.size() > 0)
      {
        properties.setValueAt("uri", this.uris.get(0), 0);
      }
      return hasMultipleFiles;
    }
  }
