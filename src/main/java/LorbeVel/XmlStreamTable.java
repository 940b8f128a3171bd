package LorbeVel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Streams XML and turns each occurrence of the row element into one item. Columns are pairs: a
 * name taken from the column-name path and a value from the column-value path. Parser callbacks
 * store the first exception in error and ignore every later event.
 */
public class XmlStreamTable extends XmlParserBase implements XmlParserListener, CharSink
{
  protected Vector<String> pathStack = new Vector<String>();
  protected String rowElement = null;
  protected String columnNamePath = null;
  protected String columnValuePath = null;
  protected Hashtable valueMap = null;
  protected Hashtable nameMap = null;
  private String prefix = null;
  private boolean preserveWhitespace = true;
  protected boolean collectAttributes = true;
  protected Hashtable attributeCache = new Hashtable();
  protected RowBuffer rowBuffer = new RowBuffer();
  protected StringBuffer textBuffer = new StringBuffer();
  protected boolean emptyElement = false;
  private ColumnStash columnStash = new ColumnStash();
  protected TextBuffer xpathHasher;
  protected PathTracker pathMatcher;
  protected StringBuilder pathBuilder;

  protected String currentName = null;
  protected boolean hasValueMap = false;
  protected boolean hasNameMap = false;
  private boolean rowHasNamespace = false;
  private boolean columnNameHasNamespace = false;
  private boolean columnValueHasNamespace = false;
  protected Hashtable rowCache = new Hashtable();
  private String pendingColumnName = null;
  private String pendingColumnValue = null;
  private String pendingColumnPath = null;

  private int depth = -1;
  private int collectionMode;
  private String qualifyColumns;
  private int dropPrefixCount;

  protected String rowPath = null;
  protected ConfigSession context;
  protected StreamXmlParser xmlParser;
  protected ParameterValidator listener;

  public XmlStreamTable(ConfigSession context) throws ConnectorException
  {
    if (context == null)
    {
      throw ExceptionWrapper.fromError(new ErrorInfo(ErrorCategory.DATA_SOURCE, "The context must be specified for XmlStreamTable to create items."));
    }

    this.context = context;

    // The hashing algorithm comes from the XPathHashingAlgorithm setting, falling back to 2.
    int defaultXPathHashAlgo = StringUtils.toInt(this.context.getProperty("XPathHashingAlgorithm"), 2);
    this.xpathHasher = new TextBuffer(defaultXPathHashAlgo, 1);
    this.pathMatcher = new PathTracker(xpathHasher);
    this.pathBuilder = pathMatcher.getBuilder();
  }

  /**
   * Must run before parse or parseChars, since it creates the parser. It fails unless the row,
   * column-name and column-value paths are all set.
   */
  public void configure() throws ConnectorException
  {
    xmlParser = new StreamXmlParser(this);
    xmlParser.setValidate(false);
    xmlParser.config("CacheContent=False");
    xmlParser.config("Charset=" + charset);
    xmlParser.config("StringProcessingOptions=1");
    xmlParser.config("DisableEvalEntityEvent=True");
    xmlParser.config("PreserveWhitespace=" + preserveWhitespace);

    if (StringUtils.isEmpty(this.rowElement))
    {
      throw ExceptionWrapper.fromError(new ErrorInfo(ErrorCategory.DATA_SOURCE, "A row repeat element must be specified"));
    }

    if (StringUtils.isEmpty(this.columnNamePath))
    {
      throw ExceptionWrapper.fromError(new ErrorInfo(ErrorCategory.DATA_SOURCE, "A column name path must be specified"));
    }

    if (StringUtils.isEmpty(this.columnValuePath))
    {
      throw ExceptionWrapper.fromError(new ErrorInfo(ErrorCategory.DATA_SOURCE, "A column value path must be specified"));
    }

    rowBuffer.reset();

    // Recomputed here so a value map set before configure is honoured.
    hasValueMap = valueMap != null && valueMap.size() > 0;
  }

  public void parse(String xml) throws ConnectorException
  {
    // Per-parse state is cleared before each input is fed in. The row buffer is not reset here;
    // reset does that.
    resetState();
    beginParsing();

    try
    {
      xmlParser.input(xml);
    }
    catch (Exception e)
    {
      // Only parser failures whose message contains "Invalid XML" become data-source error 327685.
      // Every other failure is wrapped as is.
      if (StringUtils.getMessage(e).contains("Invalid XML"))
      {
        throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, 327685, "{0} Expected xml, but could not parse the response.",
          StringUtils.getMessage(e));
      }
      throw ExceptionWrapper.wrap(e);
    }
  }

  public void parseChars(char[] chars, int offset, int length) throws ConnectorException
  {
    resetState();
    beginParsing();

    try
    {
      xmlParser.inputChars(chars, offset, length);
    }
    catch (Exception e)
    {
      if (StringUtils.getMessage(e).contains("Invalid XML"))
      {
        throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, 327685, "{0} Expected json, but could not parse the response.",
          StringUtils.getMessage(e));
      }
      throw ExceptionWrapper.wrap(e);
    }
  }

  public void reset() throws ConnectorException
  {
    rowBuffer.reset();
    resetState();
  }

  public void setNameMap(Hashtable nameMap) throws ConnectorException
  {
    this.nameMap = nameMap;
    hasNameMap = this.nameMap != null && this.nameMap.size() > 0;
  }

  public void setRowElement(String rowElement)
  {
    // A path counts as namespaced only when the wildcard appears after the first character (index
    // > 0). A leading wildcard does not set the flag.
    this.rowElement = normalizePath(rowElement);
    rowHasNamespace  = this.rowElement.indexOf(namespaceWildcard) > 0;
  }

  public void setColumnNamePath(String columnName)
  {
    columnNamePath = normalizePath(columnName);
    columnNameHasNamespace  = this.columnNamePath.indexOf(namespaceWildcard) > 0;
  }

  public void setColumnValuePath(String columnValueName)
  {
    columnValuePath = normalizePath(columnValueName);
    columnValueHasNamespace = this.columnValuePath.indexOf(namespaceWildcard) > 0;
  }

  public void setValueMap(Hashtable columnValues) throws ConnectorException
  {
    // The flag tests the map as passed in, not the normalized copy.
    valueMap = normalizePaths(columnValues);
    hasValueMap = columnValues != null && columnValues.size() > 0;
  }

  public void setListener(ParameterValidator listener)
  {
    this.listener = listener;
  }

  public void setCollectColumns(boolean collectColumns)
  {
    rowBuffer.setCollectColumns(collectColumns);
  }

  public void setCondition(String condition)
  {
    rowBuffer.setCondition(condition);
  }

  public void setRowsToIgnore(int rowsToIgnore)
  {
    rowBuffer.setRowsToIgnore(rowsToIgnore);
  }

  public void setMaxRows(int maxRows)
  {
    rowBuffer.setMaxRows(maxRows);
  }

  public void setStartRow(int startRow)
  {
    rowBuffer.setStartRow(startRow);
  }

  /**
   * The shared XML settings (collection mode, qualify columns, drop prefix count) are taken as the
   * XML writer takes them; here columns are named by their name elements, not by their paths, so
   * they leave the names as they are.
   */
  public void setRowOffset(int collectionMode)
  {
    this.collectionMode = collectionMode;
  }

  public void setItemPath(String qualifyColumns)
  {
    this.qualifyColumns = qualifyColumns;
  }

  public void setSkipRows(int dropPrefixCount)
  {
    this.dropPrefixCount = dropPrefixCount;
  }

  public void setPreferAttributes(boolean preferAttributes)
  {
    columnStash.setAutoCommit(preferAttributes);
  }

  @Override
  public void onCharacters(String text)
  {
    // After an error, further text is dropped. Text from several callbacks accumulates until the
    // element ends.
    if (error != null) return;

    try
    {
      textBuffer.append(text);
    }
    catch (Exception e)
    {
      error = e;
    }
  }

  @Override
  public void onEvalEntity(String name, String value)
  {
    onCharacters(value);
  }

  /**
   * Keeps the part after the first colon. A name starting with a colon is kept whole.
   */
  private void stripNamespace(String qName)
  {
    int colPos = qName.indexOf(':');

    if (colPos > 0)
    {
      currentName = qName.substring(colPos + 1);
    }
    else
    {
      currentName = qName;
    }
  }

  private void processAttributes() throws ConnectorException
  {
    // Attributes go into the stash only when it is already collecting. Each attribute is still
    // offered as a column under its own path.
    boolean attributesOnly = !columnStash.isEmpty();

    int attrCount = xmlParser.getAttributeCount();

    for (int ii = 0; ii < attrCount; ii++)
    {
      String attrQName = xmlParser.getAttributeName(ii);
      String attrValue = xmlParser.getAttributeValue(ii);

      if (attributesOnly)
      {
        columnStash.addAttribute(attrQName, attrValue);
      }

      // Fake a path inside the element
      pathMatcher.pushAttribute(attrQName);
      handleColumn(pathMatcher.toString(), attrValue);
      pathMatcher.pop();
    }
  }

  @Override
  public void onStartElement(String namespace, String localName, String qName, boolean empty)
  {
    if (error != null) return;

    // Cleared on every start, so a parent's text that comes before a child element is lost.
    textBuffer.setLength(0);
    emptyElement = empty;

    try
    {
      stripNamespace(localName);
      pathMatcher.push(currentName);
      String curPath = pathMatcher.toString();

      // Are we inside a row?
      if (rowBuffer.isInRow())
      {
        // Does the element match the column value path?
        boolean isElementDeclared = (columnValueHasNamespace && StringUtils.wildcardMatch(columnValuePath, curPath, true)) ||
          PathTracker.pathEquals(curPath, columnValuePath);

        // depth is 0 at the column-value element and counts nesting below it. It is -1 outside any
        // value element.
        if (isElementDeclared)
        {
          rowPath = currentName;
          depth = 0;
        }
        else if (depth >= 0)
        {
          ++depth;
        }

        // Should we collect attributes from the current element?
        if (columnStash.isEmpty() && depth > 0)
        {
          columnStash.setPath(curPath);
          columnStash.pushElement(rowPath);
        }
      }
      else
      {
        //check for row start (only one will be open at a time)
        boolean occursOnce = false;

        if (rowHasNamespace)
        {
          curPath = resolveRowElement(curPath);
          occursOnce = PathTracker.pathEquals(curPath, rowElement);
        }
        else
        {
          occursOnce = PathTracker.pathEquals(curPath, rowElement);
        }

        // Rows already completed are emitted before the new row opens.
        if (occursOnce)
        {
          emitRows();
          rowBuffer.startRow(curPath);
          depth = -1;
        }
      }

      // Keep track of whether the element is nested
      if (!columnStash.isEmpty())
      {
        columnStash.pushElement(localName);
      }

      if (collectAttributes)
      {
        processAttributes();
      }
    }
    catch (Exception e)
    {
      error = e;
    }
  }

  @Override
  public void onEndElement(String namespace, String localName, String qName, boolean empty)
  {
    if (error != null) return;

    try
    {
      String stashedColumnVal = null;

      // Are we collecting an element or attribute for value of nested scalar?
      if (!columnStash.isEmpty())
      {
        columnStash.setText(textBuffer.toString());
        columnStash.finishElement();

        if (columnStash.isComplete())
        {
          stashedColumnVal = columnStash.getValue();
          columnStash.clear();
        }
      }

      // Captured before pop, so the path still ends with this element.
      String curPath = pathMatcher.toString();
      stripNamespace(localName);

      if (stashedColumnVal != null)
      {
        handleColumn(curPath, stashedColumnVal);
      }
      else if (this.emptyElement)
      {
        handleColumn(curPath, null);
      }
      else
      {
        handleColumn(curPath, textBuffer.toString());
      }

      if (rowBuffer.isInRow())
      {
        //check for row end (only one will be open at a time)

        boolean isRowEnd = rowHasNamespace && PathTracker.pathMatches(rowBuffer.getRowPath(), resolveRowElement(curPath), false);

        // At the row end, a pending name is written even without a value, so its value may be
        // null.
        if (isRowEnd || PathTracker.pathEquals(rowBuffer.getRowPath(), curPath))
        {
          flushPendingColumn(true);
          rowBuffer.endRow();
          emitRows();
          depth = -1;
        }
        else if (depth >= 0)
        {
          --depth;
        }
      }

      // Reset per element so the parent's end event does not inherit a child's empty flag.
      this.emptyElement = false;
      textBuffer.setLength(0);
      pathMatcher.pop();
    }
    catch (Exception e)
    {
      error = e;
    }
  }

  @Override
  public void onError(int code, String description)
  {
  }

  @Override
  public void onDeclaration(String name, String [] values)
  {
  }

  @Override
  public void onComment(String text)
  {
  }

  @Override
  public void onEndPrefixMapping(String prefix)
  {
  }

  @Override
  public void onIgnorableWhitespace(String text)
  {
  }

  @Override
  public void onMeta(String text)
  {
  }

  @Override
  public void onProcessingInstruction(String text)
  {
  }

  @Override
  public void onStartPrefixMapping(String prefix, String uri)
  {
  }

  /**
   * A pending name is written only if it has a value or the write is forced; a forced write may
   * store a null value. The column key is the pending path plus "/" plus the name.
   */
  protected void flushPendingColumn(boolean lastNameColumn) throws ConnectorException
  {
    boolean writeValue = pendingColumnValue != null || lastNameColumn;

    if (pendingColumnName != null && writeValue)
    {
      rowBuffer.addColumn(pendingColumnPath + "/" + pendingColumnName, pendingColumnName, pendingColumnValue);
      pendingColumnName = null;
      pendingColumnValue = null;
    }
  }

  protected void handleColumn(String path, String columnValue) throws ConnectorException
  {
    // Paths in the value map take priority. The column name comes from the map, and name/value
    // pairing is skipped.
    if (hasValueMap && valueMap.containsKey(path))
    {
      rowBuffer.addColumn(path, (String)valueMap.get(path), columnValue);
    }
    else
    {
      // Do we care about this column yet? Is it fully collected?
      if (rowBuffer.isInRow() && (columnStash.isEmpty() || columnStash.isComplete()))
      {
        boolean foundName = (columnNameHasNamespace && StringUtils.wildcardMatch(columnNamePath, path, true)) ||
          PathTracker.pathEquals(path, columnNamePath);

        boolean foundValue = (columnValueHasNamespace && StringUtils.wildcardMatch(columnValuePath, path, true)) ||
          PathTracker.pathEquals(path, columnValuePath);

        if (foundName)
        {
          // A new name forces the previous pending name out, even if it has no value.
          flushPendingColumn(true);

          String normalizedName = columnValue;

          if (hasNameMap && nameMap.containsKey(normalizedName))
          {
            normalizedName = (String)nameMap.get(normalizedName);
          }
          else if (!StringUtils.isEmpty(prefix))
          {
            normalizedName = prefix + ":" + normalizedName;
          }

          pendingColumnName = normalizedName;
          // With a wildcard value path, the key uses the pattern, so matches from different
          // namespaces share one key.
          pendingColumnPath = columnValueHasNamespace ? columnValuePath : path;
        }
        else if (foundValue)
        {
          // Writes the previous name only if it already has a value, then stores this value for
          // the current name.
          flushPendingColumn(false);
          pendingColumnValue = columnValue;
        }
      }
    }
  }

  /**
   * Drains every ready row. Without a listener, each item is added to the context directly.
   */
  private void emitRows() throws ConnectorException
  {
    while (rowBuffer.nextRow())
    {
      Parameters parms = context.getSettings();
      parms.remove("*");
      for (java.util.Map.Entry<String, String> column : rowBuffer.getRowColumns().entrySet()) parms.setValue(column.getKey(), column.getValue());

      if (listener == null)
      {
        context.save();
      }
      else
      {
        listener.onCommand(context);
      }
    }
  }

  /**
   * Only matches are cached. A non-match returns "" uncached, so the caller's path comparison then
   * fails.
   */
  private String resolveRowElement(String rootPath) throws Exception
  {
    String resolvedElement = null;

    // See if we've already found a matching path.
    if (rowCache.containsKey(rootPath))
    {
      resolvedElement = (String)rowCache.get(rootPath);
    }
    else if (StringUtils.wildcardMatch(rowElement, rootPath, true) && (!rowElement.endsWith(namespaceWildcard) || PathTracker.pathMatches(rootPath, rowElement, false)))
    {
      // Cache the value
      resolvedElement = rowElement;
      rowCache.put(rootPath, resolvedElement);
    }
    else
    {
      resolvedElement = "";
    }

    return resolvedElement;
  }

  @Override
  public void write(char c[], int off, int len) throws Exception
  {
    parseChars(c, off, len);
  }

  @Override
  public void flush() throws Exception
  {
    reset();
  }


}
