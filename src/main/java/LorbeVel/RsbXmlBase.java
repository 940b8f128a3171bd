package LorbeVel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class RsbXmlBase implements CharSink, XmlParseListener {

  public static String XML = "xml";

  public static String JSON = "json";

  private static Integer XML_MODE = 0;

  private static Integer JSON_MODE = 1;

  private String markupType = null;

  private String charset = "utf-8";

  private Hashtable renameMap;

  private Hashtable fieldMap;

  protected Hashtable<String, Vector<String>> collectedValues = new Hashtable<String, Vector<String>>();

  private ArrayList<String> includePaths = new ArrayList<String>();

  private ArrayList<String> excludePaths = new ArrayList<String>();

  private ArrayList<String> wildcardPaths = new ArrayList<String>();

  private Hashtable transformMap;

  private String listSeparator = ",";

  private Hashtable valueMap;

  private int outputType = XML_MODE.intValue();

  private boolean trimText = false;

  private boolean includeRoot = true;

  // repeat indexes below this are left out of the paths (0 keeps the first element's [0])
  private int indexOffset = 1;

  // whether malformed markup (unmatched end tags, text outside the root) is an error
  private boolean strict = false;

  private boolean fullPathEnabled = true;

  private char pathSeparator = '_';

  private String namespace = null;

  private boolean repeatElementOrder = false;

  private boolean addRepeatName = false;

  private String repeatElementNameKey = "xml:repeatElementName";

  private boolean lowerCase = true;

  private int batchSize = -1;

  private boolean keepBrackets = false;

  private boolean includeUnmatched = true;

  private boolean recordEmpty = false;

  private boolean preserveWhitespace = true;

  private boolean ignoreDuplicates = false;

  protected HashMap fieldIndexes = new HashMap();

  protected Vector rows = new Vector();

  protected Vector groupRows = new Vector();

  protected Vector currentRow = new Vector();

  protected Vector currentGroupRow = new Vector();

  protected StringBuffer textBuffer = new StringBuffer();

  protected boolean valueIsNull = false;

  protected TextBuffer pathHelper = new TextBuffer();

  protected StringBuilder fullPathBuf = new StringBuilder(1024);

  protected StringBuilder pathBuf = new StringBuilder(1024);

  protected StringBuilder repeatPathBuf = new StringBuilder(1024);

  protected int[] fullPathLengths = new int[64];

  protected int[] pathLengths = new int[64];

  protected int[] repeatPathLengths = new int[64];

  private int depth = -1;

  private Hashtable aliasMap = new Hashtable();

  protected String namespacePrefix = "";

  private String currentTextPath = "";

  protected String rootPath;

  protected String valueRootPath;

  protected String repeatPath;

  protected boolean inRoot = false;

  protected boolean inValueRoot = false;

  Hashtable<String, StringBuilder> valueBuffers = new Hashtable<String, StringBuilder>();

  Hashtable<String, StringBuilder> rootValueBuffers = new Hashtable<String, StringBuilder>();

  Hashtable<String, StringBuilder> valueRootBuffers = new Hashtable<String, StringBuilder>();

  private String attrSuffix = "";

  private boolean inMappedNode = false;

  private XmlBuilder xmlBuilder;

  private JsonBuilder jsonBuilder;

  private StringBuilder attrPathBuf = new StringBuilder(1024);

  protected Vector<Integer> attrLengths = new Vector<Integer>();

  protected ArrayList<Hashtable> elementCounts = new ArrayList<Hashtable>();

  protected int level = 0;

  protected int attrCount = 0;

  protected int repeatIndex = 0;

  protected boolean namespaceAware = false;

  private String currentName = "";

  private Hashtable emptyPaths = new Hashtable();

  private boolean hasExcludePaths = false;

  private boolean hasWildcardPaths = false;

  private boolean hasRenameMap = false;

  private boolean hasFieldMap = false;

  private boolean hasValueMap = false;

  private boolean hasTransform = false;

  private boolean hasAttrPredicate = false;

  private boolean collected = false;

  private int collectStart = 0;

  private HashMap resolvedIndexes = new HashMap();

  private BuilderCallback listener = null;

  protected ConfigSession context;

  XmlStreamWriter parser;

  protected CommandListener callback;

  protected Exception error;

  ArrayList<Parameters> results = null;

  Vector<Integer> nullIndexes = new Vector<Integer>();

  boolean hasPendingNull = false;

  public RsbXmlBase(ConfigSession context) throws ODataException {
    if (context == null) {
      throw ExceptionWrapper.wrap(new ErrorBuilder(ErrorCode.DATA_SOURCE,
          "The context must be specified for RSBXmlBase to create items."));
    }
    this.context = context;
  }

  public void addPath(String xmlRoot, String xsdUri) throws ConnectorException {
    this.addPathMapped(xmlRoot, (Hashtable) null, xsdUri, true);
  }

  public void addPathMapped(String xmlRoot, Hashtable renameMap, String value,
      boolean includeRoot) throws ConnectorException {
    ArrayList schemaList = new ArrayList();
    schemaList.add(value);
    this.parseDocument(xmlRoot, renameMap, schemaList, includeRoot);
  }

  public void parseDocument(String xmlRoot, Hashtable renameMap,
      ArrayList<String> schemaList, boolean includeRoot) throws ConnectorException {
    this.initParse(renameMap, schemaList, includeRoot);
    this.parseString(xmlRoot);
    this.finishParse();
  }

  public void addPathMap(Hashtable renameMap, String value, boolean includeRoot)
      throws ODataException {
    ArrayList schemaList = new ArrayList();
    // An empty value leaves the list empty, which means the root "/".
    if (value.length() > 0) {
      schemaList.add(value);
    }
    this.initParse(renameMap, schemaList, includeRoot);
  }

  public void initParse(Hashtable renameMap, ArrayList<String> schemaList,
      boolean includeRoot) throws ODataException {
    this.parser = new XmlStreamWriter(this);
    this.parser.setOptionB(this.strict);
    this.parser.setOptionC(false);
    this.parser.unquoteName("CacheContent=False");
    this.parser.unquoteName("Charset=" + this.charset);
    this.parser.unquoteName("StringProcessingOptions=1");
    this.parser.unquoteName("DisableEvalEntityEvent=True");
    this.parser.unquoteName("PreserveWhitespace=" + this.preserveWhitespace);
    this.includeRoot = includeRoot;
    this.renameMap = this.convertMapKeys(renameMap, (Hashtable) null, true);
    // An empty list, or one whose first entry is "/", treats the whole document as one record root
    // that is already open.
    if (schemaList.size() == 0 || schemaList.get(0).equals("/")) {
      this.includePaths.add("/");
      this.rootPath = "/";
      this.inRoot = true;
    } else {
      for (String rootPath : schemaList) {
        if (rootPath.endsWith("/*")) {
          this.wildcardPaths.add(rootPath);
        } else {
          this.includePaths.add(this.normalizePath(rootPath));
        }
      }
    }
    this.rows.clear();
    this.groupRows.clear();
    this.results = null;
    this.collected = false;
    this.collectStart = 0;
    // These flags are computed once, so excludes, maps and wildcards must be set before initParse.
    this.hasExcludePaths = this.excludePaths.size() > 0;
    this.hasWildcardPaths = this.wildcardPaths.size() > 0;
    this.hasRenameMap = this.renameMap != null && this.renameMap.size() > 0;
    this.hasFieldMap = this.fieldMap != null && this.fieldMap.size() > 0;
    this.hasValueMap = this.valueMap != null && this.valueMap.size() > 0;
    this.hasTransform = this.transformMap != null
        && this.transformMap.size() > 0;
  }

  public void parseChars(char[] buffer, int pos, int size) throws ConnectorException {
    this.checkError();
    if ((this.markupType != null) && (!this.markupType.contains("xml"))) {
      throw ErrorFactory.create(ErrorCode.DATA_SOURCE, 0x50005,
          "Invalid XML markup. Expected xml, but instead found [{0}].",
          new Object[] { this.markupType });
    }
    try {
      this.parser.write(buffer, pos, size);
    } catch (Exception e) {
      if (StringUtils.getMessage(e).contains("Invalid XML")) {
        throw ErrorFactory
            .create(
                ErrorCode.DATA_SOURCE,
                0x50005,
                "{0} Expected xml, but could not parse the response.",
                new Object[] { StringUtils.getMessage(e) });
      }
      throw ExceptionWrapper.wrap(e);
    }
  }

  public void parseString(String doc) throws ConnectorException {
    this.checkError();
    if ((this.markupType != null) && (!this.markupType.contains("xml"))) {
      throw ErrorFactory.create(ErrorCode.DATA_SOURCE, 0x50005,
          "Invalid XML markup. Expected xml, but instead found [{0}].",
          new Object[] { this.markupType });
    }
    try {
      this.parser.setDirectory(doc);
    } catch (Exception e) {
      if (StringUtils.getMessage(e).contains("Invalid XML")) {
        throw ErrorFactory
            .create(
                ErrorCode.DATA_SOURCE,
                0x50005,
                "{0} Expected xml, but could not parse the response.",
                new Object[] { StringUtils.getMessage(e) });
      }
      throw ExceptionWrapper.wrap(e);
    }
  }

  public void finishParse() throws ConnectorException {
    this.checkError();
    // A partly built row left at the end of input is stored as a copy before the final emit.
    if (this.currentRow.size() > 0) {
      Vector tmp = new Vector();
      tmp.addAll(this.currentRow);
      this.rows.add(tmp);
      this.currentRow.clear();
    }
    this.emitRecords(false);
    // The parser is discarded, so initParse must be called again before more input.
    if (this.parser != null) {
      this.parser.dispose();
      this.parser = null;
    }
  }

  public void setTrimText(boolean value) {
    this.trimText = value;
  }

  public boolean isTrimText() {
    return this.trimText;
  }

  public void setMarkupType(String value) {
    this.markupType = StringUtils.normalize(value);
  }

  public void setIncludeRoot(boolean value) {
    this.includeRoot = value;
  }

  /** A single record keeps every repeat index, [0] included; otherwise the first is left out. */
  public void setSingleRecord(boolean value) {
    this.indexOffset = value ? 0 : 1;
  }

  /** Takes effect at the next initParse. */
  public void setStrict(boolean value) {
    this.strict = value;
  }

  /** The elements at this path are read as records too. */
  public void setNodePath(String path) {
    this.includePaths.add(this.normalizePath(path));
  }

  public void setLowerCase(boolean value) {
    this.lowerCase = value;
  }

  public void setNamespaceAware(boolean value) {
    this.namespaceAware = value;
  }

  public void setFullPath(boolean value) {
    this.fullPathEnabled = value;
  }

  public void setNamespace(String value) {
    this.namespace = value;
  }

  public void addExcludePath(String value) {
    this.excludePaths.add(this.normalizePath(value));
  }

  public void addExcludePaths(ArrayList<String> values) {
    for (String value : values) {
      this.excludePaths.add(this.normalizePath(value));
    }
  }

  public void setFieldMap(Hashtable map) {
    this.fieldMap = this.convertMap(map);
  }

  public void setValueMap(Hashtable map) {
    this.valueMap = map;
  }

  public void setTransformMap(Hashtable map) {
    this.transformMap = this.convertMapWith(map, this.aliasMap);
  }

  public void setOutputType(String value) {
    value = value.toLowerCase();
    if (value.equals(XML)) {
      this.outputType = XML_MODE.intValue();
    } else if (value.equals(JSON)) {
      this.outputType = JSON_MODE.intValue();
    }
  }

  public void setListSeparator(String value) {
    this.listSeparator = value;
  }

  public void setRepeatElementOrder(boolean value) {
    this.repeatElementOrder = value;
  }

  public void setIncludeUnmatched(boolean value) {
    this.includeUnmatched = value;
  }

  public void setCharset(String value) {
    this.charset = value;
  }

  public void setCallback(CommandListener value) {
    this.callback = value;
  }

  public void setBatchSize(int value) {
    this.batchSize = value;
  }

  /**
   * For example, "a\b/" becomes "/a/b", and "[0]" is removed everywhere.
   */
  public String normalizePath(String path) {
    if (path.length() > 0) {
      path = StringUtils.replace(path, "\\", "/");
      if (!path.startsWith("/")) {
        path = "/" + path;
      }
      if (path.endsWith("/")) {
        path = path.substring(0, path.length() - 1);
      }
      String fix = StringUtils.replace(path, "[0]", "");
      // For example, "/ns:a/ns:b[@id = &quot;1&quot;]" becomes "/a/b[@id=1]".
      if ((fix.indexOf(':') != -1) || (fix.indexOf('[') != -1)
          || (fix.indexOf("//") != -1)) {
        // drop namespace prefixes; keep a predicate only on the last node
        String[] nodes = StringUtils.split(fix, "/");
        String newPath = "";
        for (int i = 0; i < nodes.length; i++) {
          if (!StringUtils.isEmpty(nodes[i])) {
            int p = nodes[i].indexOf(':');
            String expand = nodes[i];
            if ((i == nodes.length - 1) && (nodes[i].indexOf('[') > 0)) {
              int q = nodes[i].indexOf('[');
              String temp = newPath + "/" + expand.substring(p + 1, q);
              expand = StringUtils.replaceRegex(expand.substring(q),
                  "\\s+|&quot;", "");
              newPath = temp + expand;
            } else {
              newPath = newPath + "/"
                  + expand.substring(p + 1, expand.length());
            }
          }
        }
        return newPath;
      }
      return fix;
    }
    return "";
  }

  public Hashtable convertMap(Hashtable renameMap) {
    return this.convertMapWith(renameMap, (Hashtable) null);
  }

  public Hashtable convertMapWith(Hashtable renameMap, Hashtable trackMap) {
    return this.convertMapKeys(renameMap, trackMap, false);
  }

  public Hashtable convertMapKeys(Hashtable renameMap, Hashtable trackMap,
      boolean checkPredicate) {
    Hashtable result = new Hashtable();
    if (renameMap == null) {
      return result;
    } else {
      Enumeration i = renameMap.keys();
      while (i.hasMoreElements()) {
        String k = (String) i.nextElement();
        String v = (String) renameMap.get(k);
        String nk = this.normalizePath(k);
        result.put(nk, v);
        if ((trackMap != null) && (k.indexOf("[0]") > 0)) {
          trackMap.put(nk, k);
        }
        // The check runs only for the rename map, and only until the first "[@" predicate is found
        // on a last node.
        if ((checkPredicate) && (!this.hasAttrPredicate)) {
          String endPoint = nk.substring(nk.lastIndexOf('/'));
          if (endPoint.contains("[@")) {
            this.hasAttrPredicate = true;
          }
        }
      }
      return result;
    }
  }

  private void checkError() throws ConnectorException {
    if (this.error != null) {
      if (this.error instanceof ConnectorException) {
        throw (ConnectorException) this.error;
      } else {
        throw ExceptionWrapper.wrap(this.error);
      }
    }
  }

  /**
   * Maps each raw path to its output column name. The rename map wins first, then the field, value
   * and transform maps, and otherwise the path itself is used. The first path to claim a name
   * keeps its index.
   */
  private HashMap buildFieldIndexes() throws ConnectorException {
    Enumeration paths = Collections.enumeration(this.fieldIndexes.keySet());
    while (paths.hasMoreElements()) {
      String key = (String) paths.nextElement();
      Integer idx = (Integer) this.fieldIndexes.get(key);
      String dest;
      if (this.hasRenameMap && this.renameMap.containsKey(key)) {
        dest = (String) this.renameMap.get(key);
      } else if (this.hasFieldMap && this.fieldMap.containsKey(key)) {
        dest = (String) this.fieldMap.get(key);
      } else if (this.hasValueMap && this.valueMap.containsKey(key)) {
        dest = (String) this.valueMap.get(key);
      } else if (this.hasTransform && this.transformMap.containsKey(key)) {
        dest = (String) this.transformMap.get(key);
      } else {
        dest = key;
      }
      // Each part around "@" is sanitized on its own, so the separator between element and
      // attribute survives.
      if (!this.isTrimText()) {
        if (dest.indexOf('@') > 0) {
          String[] items = StringUtils.split(dest, "@");
          StringBuilder sb = new StringBuilder();
          for (int i = 0; i < items.length; i++) {
            sb.append(StringUtils.sanitize(items[i]));
            if (i < items.length - 1) {
              sb.append("@");
            }
          }
          dest = sb.toString();
        } else {
          dest = StringUtils.sanitize(dest);
        }
      }
      if ((!StringUtils.isEmpty(this.namespace)) && (dest.indexOf(':') < 0)) {
        dest = this.namespace + ":" + dest;
      }
      if ((this.lowerCase) && (this.isTrimText())) {
        dest = dest.toLowerCase();
      }
      // Results accumulate in resolvedIndexes across calls, so a name keeps the index it was first
      // given.
      if (!this.resolvedIndexes.containsKey(dest)) {
        this.resolvedIndexes.put(dest, idx);
      }
    }
    return this.resolvedIndexes;
  }

  /**
   * Runs once per emit. The collected flag keeps rows from receiving the same outside values
   * twice.
   */
  private void collectValues() throws ConnectorException {
    if (this.collected) {
      return;
    }
    for (int i = this.collectStart; i < this.rows.size(); i++) {
      this.nullIndexes.clear();
      Enumeration e = this.collectedValues.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        for (String value : this.collectedValues.get(key)) {
          this.addToRow((Vector) this.rows.get(i), key, value);
        }
      }
      if (this.hasTransform) {
        e = this.valueBuffers.keys();
        while (e.hasMoreElements()) {
          String key = (String) e.nextElement();
          this.addToRow((Vector) this.rows.get(i), key, this.valueBuffers
              .get(key).toString());
        }
      }
    }
    this.collected = true;
  }

  // when one is set, the last row is kept back for the next batch
  private void emitRecords(boolean one) throws ConnectorException {
    boolean multiple = this.callback != null && this.batchSize > 0;
    this.collectValues();
    HashMap fields = this.buildFieldIndexes();
    if (multiple) {
      this.results = new ArrayList();
    }
    Object last = null;
    int m = this.rows.size();
    // With no rows there is nothing to hold back, which also avoids calling get(-1).
    if (m == 0) {
      one = false;
    }
    if (one) {
      // The held-back row may still receive values from the record now being closed.
      last = this.rows.get(this.rows.size() - 1);
      m--;
    }
    for (int i = 0; i < m; i++) {
      Parameters config;
      if (multiple) {
        config = this.context.getRootConfig();
      } else {
        config = this.context.getSettings();
      }
      if (this.isTrimText()) {
        config.setReadOnly(true);
        config.setVector((Vector) this.rows.get(i));
        config.setMap(fields);
      } else {
        config.remove("*");
        Parameters item = this.context.getRootConfig();
        Enumeration keys = Collections.enumeration(fields.keySet());
        Vector row = (Vector) this.rows.get(i);
        int rowLength = row.size();
        while (keys.hasMoreElements()) {
          String k = (String) keys.nextElement();
          Integer idx = (Integer) fields.get(k);
          // A field first seen in a later row has an index beyond the length of earlier rows, so
          // those rows skip it.
          if (idx.intValue() >= rowLength) {
            continue;
          }
          // Repeated values are stored as a Vector in the cell and emitted as a list; single
          // values are emitted as a String.
          if (row.get(idx) instanceof Vector) {
            item.setValues(k, (Vector) row.get(idx.intValue()));
          } else {
            item.putValue(k, (String) row.get(idx.intValue()));
          }
        }
        config.copyFrom(item);
      }
      if (this.callback == null) {
        this.context.save();
      } else if (!multiple) {
        this.callback.onCommand(this.context);
      } else {
        this.results.add(config);
      }
    }
    if (multiple) {
      this.callback.onMessages(this.results);
    }
    // Renamed keys resolve to indexes already in use, so only indexes beyond the current count are
    // copied back into fieldIndexes.
    if (fields.size() > this.fieldIndexes.size()) {
      Enumeration keys = Collections.enumeration(fields.keySet());
      while (keys.hasMoreElements()) {
        String k = (String) keys.nextElement();
        if (fields.get(k) != null) {
          int idx = ((Integer) fields.get(k)).intValue();
          if (idx >= this.fieldIndexes.size()) {
            this.fieldIndexes.put(k, Integer.valueOf(idx));
          }
        }
      }
    }
    // Batched rows are dropped once emitted, and collected is reset so outside values are merged
    // into the next batch as well.
    if (this.batchSize > 0) {
      this.rows.clear();
      this.collected = false;
      this.collectStart = one ? 1 : 0;
      if (one) {
        this.rows.add(last);
      }
    }
  }

  public int getRowCount() {
    return this.rows.size();
  }

  // counts repeated siblings and appends the repeat index to the paths
  private void enterElement(String name) {
    this.level++;
    int increment = this.elementCounts.size();
    // A new level gets a fresh counter table. Going back up clears the tables of deeper levels, so
    // the counts of children restart under each parent.
    if (increment < this.level) {
      this.elementCounts.add(new Hashtable());
    } else if (this.level < increment) {
      for (int i = this.level; i < increment; i++) {
        this.elementCounts.get(i).clear();
      }
    }
    String path = this.pathHelper
        .extract(this.fullPathEnabled ? this.fullPathBuf : this.pathBuf);
    // The record root and exclude roots are not counted, so each record restarts without a repeat
    // suffix.
    if (path.equals(this.rootPath) || this.excludePaths.contains(path)) {
      this.repeatIndex = 0;
      return;
    }
    if (this.namespaceAware) {
      if (!StringUtils.isEmpty(this.namespacePrefix)) {
        name = this.namespacePrefix + ":" + name;
      }
    }
    int i = 0;
    Hashtable keys = this.elementCounts.get(this.level - 1);
    if (keys.containsKey(name)) {
      i = (Integer) keys.get(name);
      i++;
      keys.put(name, i);
    } else {
      keys.put(name, i);
    }
    this.repeatIndex = i;
    if (this.repeatIndex >= this.indexOffset) {
      if (this.fullPathEnabled) {
        this.fullPathBuf.append("[").append(this.repeatIndex).append("]");
      }
      if (this.inMappedNode) {
        this.attrPathBuf.append("[").append(this.repeatIndex).append("]");
      }
    }
  }

  // builds a column name from the path below the current root
  private String currentPath(String suffix) {
    if (this.inValueRoot) {
      if (this.valueRootPath.length() <= this.pathBuf.length()) {
        suffix = this.pathHelper.extract(this.pathBuf,
            this.rootPath.length() + 1);
      }
    } else if (this.inRoot) {
      int pos = this.rootPath.length();
      // A root of "/" keeps the whole path, including the leading slash, which then becomes a
      // leading separator.
      if (pos == 1 && this.rootPath.equals("/")) {
        suffix = this.pathHelper
            .extract(
                this.fullPathEnabled ? this.fullPathBuf : this.pathBuf,
                pos);
      } else if (pos < (this.fullPathEnabled ? this.fullPathBuf.length()
          : this.pathBuf.length())) {
        suffix = this.pathHelper.extract(
            this.fullPathEnabled ? this.fullPathBuf : this.pathBuf, pos + 1);
      }
    }
    char[] txt = new char[suffix.length()];
    int p = 0;
    for (int i = 0; i < suffix.length(); i++) {
      char c = suffix.charAt(i);
      if (c == '/' || c == '[' && !this.keepBrackets) {
        txt[p] = this.pathSeparator;
        p++;
      } else if (c != '.' && (c != ']' || this.keepBrackets)) {
        txt[p] = c;
        p++;
      }
    }
    return new String(txt, 0, p);
  }

  @Override
  public void appendText(String text) {
    if (this.error != null) {
      return;
    }
    try {
      this.textBuffer.append(text);
    } catch (Exception e) {
      this.error = e;
    }
  }

  @Override
  public void startElement(String namespaceUri, String name, String type,
      boolean nil) {
    if (this.error != null) {
      return;
    }
    // The nil flag applies to this element only and is reset in endElement.
    this.valueIsNull = nil;
    // The offset arrays are grown before depth is incremented, so index depth+1 always exists.
    if (this.depth == this.fullPathLengths.length - 1) {
      this.growArrays();
    }
    if (this.namespaceAware) {
      int i = type.indexOf(':');
      if (i > 0) {
        this.namespacePrefix = type.substring(0, i);
      } else {
        this.namespacePrefix = "";
      }
    }
    int colon = name.indexOf(':');
    if (colon > 0) {
      name = name.substring(colon + 1);
    }
    try {
      // Records the parent path the first time it gets a child. endElement later skips storing
      // text for such container elements.
      if (this.recordEmpty) {
        if (this.includeRoot) {
          String path = this.pathHelper
              .extract(this.fullPathEnabled ? this.fullPathBuf
                  : this.pathBuf);
          if (!this.emptyPaths.containsKey(path)) {
            this.emptyPaths.put(path, "");
          }
        }
      }
      String wp = "";
      if (this.hasWildcardPaths) {
        wp = this.pathHelper.extract(
            this.fullPathEnabled ? this.fullPathBuf : this.pathBuf)
            + "/*";
      }
      this.depth++;
      // The attribute count must be read now, while the parser still reports this element's
      // attributes.
      this.attrCount = this.parser.getColumnCount();
      this.pathLengths[this.depth] = this.pathBuf.length();
      this.pathBuf.append("/").append(name);
      if (this.fullPathEnabled) {
        this.fullPathLengths[this.depth] = this.fullPathBuf.length();
        this.fullPathBuf.append("/").append(name);
      }
      if (this.hasWildcardPaths) {
        this.repeatPathLengths[this.depth] = this.repeatPathBuf.length();
        this.repeatPathBuf.append("/").append(name);
      }
      if (this.inMappedNode) {
        this.attrLengths.add(Integer.valueOf(this.attrPathBuf.length()));
        this.attrPathBuf
            .append("/")
            .append(
                this.namespaceAware && (!StringUtils.isEmpty(this.namespacePrefix)) ? this.namespacePrefix
                    + ":" : "").append(name);
      }
      if (this.hasTransform) {
        this.currentTextPath = this.pathHelper
            .extract(this.fullPathEnabled ? this.fullPathBuf : this.pathBuf);
      }
      if (this.fullPathEnabled || this.inMappedNode) {
        this.enterElement(name);
      }
      String testPath = this.pathHelper.extract(this.pathBuf);
      if (!this.inRoot) {
        if (this.hasWildcardPaths && this.wildcardPaths.contains(wp)) {
          this.repeatPath = wp;
          // Repeat path offsets restart from the full path offsets, so that later truncations in
          // endElement line up with the wildcard prefix.
          this.repeatPathBuf.setLength(0);
          this.repeatPathLengths = new int[this.fullPathLengths.length];
          for (int i = 0; i <= this.depth; i++) {
            this.repeatPathLengths[i] = this.fullPathLengths[i];
          }
          this.repeatPathBuf.append(wp);
          this.rootPath = testPath;
          this.repeatIndex = 0;
          this.inRoot = true;
          this.currentName = name;
        } else if (this.includePaths.contains(testPath)
            || ((this.fullPathEnabled) && (this.includePaths
                .contains(this.pathHelper.extract(this.fullPathBuf))))) {
          this.inRoot = true;
          this.currentName = name;
          this.rootPath = testPath;
          // fullPathBuf is reset to the plain root path, which drops any repeat indexes above the
          // root. Paths inside each record then start from the same base.
          this.fullPathBuf.setLength(0);
          this.fullPathBuf.append(testPath);
          this.repeatIndex = 0;
        }
      }
      // An exclude path opens a value root. Values below it go into group rows that are later
      // merged with the enclosing record.
      if ((this.hasExcludePaths) && (this.excludePaths.contains(testPath))) {
        this.inValueRoot = true;
        this.valueRootPath = testPath;
        this.repeatIndex = 0;
      }
      if ((this.hasValueMap) && (!this.inMappedNode)) {
        if ((this.inRoot)
            && ((this.valueMap.containsKey(testPath)) || (this.valueMap
                .containsKey(this.pathHelper.extract(this.repeatPathBuf))))) {
          // the subtree below this node is serialized into a single value
          this.inMappedNode = true;
          this.attrPathBuf.setLength(0);
          this.attrLengths.clear();
          this.attrLengths.add(Integer.valueOf(this.attrPathBuf.length()));
          this.attrPathBuf
              .append("/")
              .append(
                  this.namespaceAware && (!StringUtils.isEmpty(this.namespacePrefix)) ? this.namespacePrefix
                      + ":"
                      : "").append(name);
          this.enterElement(name);
          if (this.outputType == XML_MODE.intValue()) {
            if (this.xmlBuilder == null) {
              this.xmlBuilder = new XmlBuilder();
            } else {
              this.xmlBuilder.reset();
            }
            this.xmlBuilder.setDeclaration(false);
          } else if (this.outputType == JSON_MODE.intValue()) {
            if (this.jsonBuilder == null) {
              this.jsonBuilder = new JsonBuilder();
            } else {
              this.jsonBuilder.reset();
            }
            this.jsonBuilder.setTypedValues(true);
          }
        }
      }
      // For each attribute the candidate keys are tried in order: the path with repeat indexes,
      // the plain path, and the transform text path.
      for (int i = 0; i < this.attrCount; i++) {
        String extra = null;
        String aid = (this.fullPathEnabled ? this.pathHelper
            .extract(this.fullPathBuf) : testPath)
            + "@" + this.parser.getColumnName(i);
        String aid2 = testPath + "@" + this.parser.getColumnName(i);
        String aid3 = this.hasTransform ? this.currentTextPath + "@"
            + this.parser.getColumnName(i) : "";
        if ((this.hasRenameMap) && (this.renameMap.containsKey(aid))) {
          // A renamed attribute outside any record is collected once and added to every row later.
          if (!this.inRoot) {
            String dest = (String) this.renameMap.get(aid);
            if (!this.collectedValues.containsKey(dest)) {
              this.collectedValues.put(dest, new Vector());
            }
            this.collectedValues.get(dest)
                .add(this.parser.getColumnLabel(i));
          } else {
            extra = aid;
          }
        } else if ((this.hasRenameMap) && (this.inValueRoot)
            && (this.renameMap.containsKey(testPath))) {
          extra = aid2;
        } else if ((this.hasTransform)
            && ((this.transformMap.containsKey(aid3)) || ((this.transformMap
                .containsKey(aid2)) && (!this.aliasMap.containsKey(aid2))))) {
          // An empty transform target falls back to the plain path as the buffer key.
          String mname = aid3;
          if (StringUtils.isEmpty((String) this.transformMap.get(aid3))) {
            mname = aid2;
          }
          if (this.inValueRoot) {
            if (this.valueRootBuffers.containsKey(mname)) {
              this.valueRootBuffers.get(mname).append(this.listSeparator)
                  .append(this.parser.getColumnLabel(i));
            } else {
              this.valueRootBuffers.put(mname,
                  new StringBuilder(this.parser.getColumnLabel(i)));
            }
          } else if (this.inRoot) {
            if (this.rootValueBuffers.containsKey(mname)) {
              this.rootValueBuffers.get(mname).append(this.listSeparator)
                  .append(this.parser.getColumnLabel(i));
            } else {
              this.rootValueBuffers.put(mname,
                  new StringBuilder(this.parser.getColumnLabel(i)));
            }
          } else if (this.valueBuffers.containsKey(mname)) {
            this.valueBuffers.get(mname).append(this.listSeparator)
                .append(this.parser.getColumnLabel(i));
          } else {
            this.valueBuffers.put(mname,
                new StringBuilder(this.parser.getColumnLabel(i)));
          }
        } else if ((this.includeRoot || this.inMappedNode)
            && this.inRoot) {
          extra = this.currentPath("/") + "@"
              + this.parser.getColumnName(i);
          if ((this.namespaceAware)
              && (!StringUtils.isEmpty(this.namespacePrefix))) {
            extra = this.namespacePrefix + ":" + extra;
          }
        }
        if (extra != null) {
          if (this.inMappedNode) {
            if (this.outputType == XML_MODE.intValue()) {
              String val = this.attrPathBuf.toString() + "@";
              if ((this.namespaceAware)
                  && (!StringUtils.isEmpty(this.parser.getColumnType(i)))) {
                val += this.parser.getColumnType(i) + ":"
                    + this.parser.getColumnName(i);
              } else {
                val += this.parser.getColumnName(i);
              }
              this.recordAttribute(val, this.parser.getColumnLabel(i));
            }
          } else {
            this.addValue(extra, this.parser.getColumnLabel(i));
          }
        }
        // Remembers an "[@name=value]" predicate matching this element so that endElement can look
        // up its text under the predicated key.
        if (this.hasAttrPredicate) {
          String segment = "[@" + this.parser.getColumnName(i) + "="
              + this.parser.getColumnLabel(i) + "]";
          String aid4 = (this.fullPathEnabled ? this.pathHelper
              .extract(this.fullPathBuf) : testPath)
              + segment;
          String aid5 = testPath + segment;
          if ((this.renameMap.containsKey(aid4))
              || (this.renameMap.containsKey(aid5))) {
            this.attrSuffix = segment;
          }
        }
      }
      if (this.listener != null) {
        this.listener.startElement(this.fullPathBuf);
      }
    } catch (Exception e) {
      this.error = e;
    }
    // The text buffer is cleared so mixed content before the child tag is not counted as the
    // child's text.
    this.textBuffer.setLength(0);
  }

  @Override
  public void endElement(String namespaceUri, String name, String type,
      boolean nil) {
    if (this.error != null) {
      return;
    }
    if (this.listener != null) {
      this.listener.endElement(this.fullPathBuf, this.textBuffer.toString());
    }
    if (this.fullPathEnabled || this.inMappedNode) {
      this.level--;
    }
    if (name.indexOf(':') > 0) {
      name = name.substring(name.indexOf(':') + 1);
    }
    String testPath = this.pathHelper.extract(this.pathBuf);
    String store = this.fullPathEnabled ? this.pathHelper
        .extract(this.fullPathBuf) : testPath;
    String extra = "";
    try {
      String dest = null;
      // The order of these branches decides which mapping wins when a path appears in several
      // maps.
      if ((this.hasRenameMap) && (this.renameMap.containsKey(store))) {
        dest = this.resolveValue(this.renameMap, store);
        if (this.repeatElementOrder) {
          extra = (String) this.renameMap.get(store);
        }
      } else if ((this.hasFieldMap) && (this.fieldMap.containsKey(testPath))) {
        dest = this.resolveValue(this.fieldMap, testPath);
        if (this.repeatElementOrder) {
          extra = (String) this.fieldMap.get(testPath);
        }
      } else if ((this.hasTransform)
          && ((this.transformMap.containsKey(this.currentTextPath)) || ((this.transformMap
              .containsKey(testPath)) && (!this.aliasMap
              .containsKey(testPath))))) {
        String mname = this.currentTextPath;
        if (StringUtils.isEmpty((String) this.transformMap
            .get(this.currentTextPath))) {
          mname = testPath;
        }
        if (this.inValueRoot) {
          if (this.valueRootBuffers.containsKey(mname)) {
            this.valueRootBuffers.get(mname).append(this.listSeparator)
                .append(this.valueIsNull ? "[null]" : this.textBuffer.toString());
          } else {
            this.valueRootBuffers.put(mname, new StringBuilder(
                this.valueIsNull ? "[null]" : this.textBuffer.toString()));
          }
        } else if (this.inRoot) {
          if (this.rootValueBuffers.containsKey(mname)) {
            this.rootValueBuffers.get(mname).append(this.listSeparator)
                .append(this.valueIsNull ? "[null]" : this.textBuffer.toString());
          } else {
            this.rootValueBuffers.put(mname, new StringBuilder(
                this.valueIsNull ? "[null]" : this.textBuffer.toString()));
          }
        } else if (this.valueBuffers.containsKey(mname)) {
          this.valueBuffers.get(mname).append(this.listSeparator)
              .append(this.valueIsNull ? "[null]" : this.textBuffer.toString());
        } else {
          this.valueBuffers.put(mname, new StringBuilder(
              this.valueIsNull ? "[null]" : this.textBuffer.toString()));
        }
      } else if ((this.hasRenameMap) && (this.inValueRoot)
          && (this.renameMap.containsKey(testPath))) {
        dest = testPath;
        if (this.repeatElementOrder) {
          extra = (String) this.renameMap.get(testPath);
        }
      } else if ((this.hasRenameMap) && (this.inRoot)
          && (!StringUtils.isEmpty(this.repeatPath))
          && (this.renameMap.containsKey(this.pathHelper
              .extract(this.repeatPathBuf)))) {
        dest = this.pathHelper.extract(this.repeatPathBuf);
        if (this.repeatElementOrder) {
          extra = (String) this.renameMap.get(this.pathHelper
              .extract(this.repeatPathBuf));
        }
      } else if ((this.hasAttrPredicate)
          && ((this.renameMap.containsKey(store + this.attrSuffix)) || (this.renameMap
              .containsKey(testPath + this.attrSuffix)))) {
        if (this.renameMap.containsKey(store + this.attrSuffix)) {
          dest = this.resolveValue(this.renameMap, store + this.attrSuffix);
          if (this.repeatElementOrder) {
            extra = (String) this.renameMap.get(store + this.attrSuffix);
          }
        } else {
          dest = this.resolveValue(this.renameMap,
              testPath + this.attrSuffix);
          if (this.repeatElementOrder) {
            extra = (String) this.renameMap.get(testPath + this.attrSuffix);
          }
        }
      } else if (this.includeRoot && this.inRoot
          && (!this.recordEmpty || !this.emptyPaths.containsKey(store))) {
        dest = this.currentPath("/");
        // Repeat indexes are stripped from leaf columns, so repeated leaves such as "x_1" share
        // the column "x" and become a list.
        if (this.textBuffer.length() > 0) {
          String suffix = "_" + StringUtils.valueOf(this.repeatIndex);
          if ((this.repeatIndex > 0) && (dest.endsWith(suffix))) {
            dest = dest.substring(0, dest.length() - suffix.length());
          }
        }
        if ((this.namespaceAware)
            && (!StringUtils.isEmpty(this.namespacePrefix))) {
          dest = this.namespacePrefix + ":" + dest;
        }
        if (this.repeatElementOrder) {
          extra = dest;
        }
      }
      // Inside a mapped node, text goes into the serialized subtree rather than into a column.
      if (this.inMappedNode) {
        this.recordAttribute(this.attrPathBuf.toString(),
            this.valueIsNull ? null : this.textBuffer.toString());
      } else if (dest != null) {
        this.addValue(dest, this.valueIsNull ? null : this.textBuffer.toString());
        if (this.repeatElementOrder) {
          // Repeat order is kept as a parallel column holding the mapped name for each value in
          // turn.
          this.addValue("xml:repeatElementOrder", extra);
        }
      }
      // Reaching the end tag of the current record root closes a record. Buffered root values are
      // flushed first so they land in this row before it is stored.
      if ((this.inRoot) && (testPath.equals(this.rootPath))) {
        // end of a record element: flush buffered values and store the row
        Enumeration e = this.rootValueBuffers.keys();
        while (e.hasMoreElements()) {
          String key = (String) e.nextElement();
          this.addValue(key, this.rootValueBuffers.get(key).toString());
        }
        this.rootValueBuffers.clear();
        this.inRoot = false;
        // Group rows exist only when exclude paths produced value-root subtrees. Each group row is
        // merged with a copy of the current record, so one record can yield several rows.
        if (this.groupRows.size() > 0) {
          this.currentRow.setSize(this.fieldIndexes.size());
          if (this.addRepeatName) {
            this.addValue(this.repeatElementNameKey, this.currentName);
          }
          for (int i = 0; i < this.groupRows.size(); i++) {
            Vector tmp = new Vector();
            Vector grp = (Vector) this.groupRows.get(i);
            tmp.addAll(this.currentRow);
            int m = grp.size();
            if (m > this.currentRow.size()) {
              tmp.setSize(m);
            }
            for (int j = 0; j < m; j++) {
              // An empty slot takes the group value. Where both sides hold a value, the values are
              // combined into a Vector, so no value is lost.
              if (tmp.get(j) == null) {
                tmp.setElementAt(grp.get(j), j);
              } else if (grp.get(j) != null) {
                Object savedValue = tmp.get(j);
                if (savedValue instanceof Vector) {
                  savedValue = new Vector((Vector) savedValue);
                  tmp.setElementAt(savedValue, j);
                  if (grp.get(j) instanceof Vector) {
                    ((Vector) savedValue).addAll((Vector) grp.get(j));
                  } else {
                    ((Vector) savedValue).add((String) grp.get(j));
                  }
                } else {
                  Vector values = new Vector();
                  values.add((String) savedValue);
                  if (grp.get(j) instanceof Vector) {
                    values.addAll((Vector) grp.get(j));
                  } else {
                    values.add((String) grp.get(j));
                  }
                  tmp.setElementAt(values, j);
                }
              }
            }
            this.rows.add(tmp);
          }
          // A new Vector is assigned rather than clearing the old one, because the group rows
          // already stored in rows are only copies of their cells.
          this.groupRows = new Vector();
        } else if ((this.includeUnmatched || (!this.hasExcludePaths))
            && ((StringUtils.isEmpty(this.repeatPath)) || (!(this.rootPath + "/*")
                .equals(this.repeatPath)))) {
          this.currentRow.setSize(this.fieldIndexes.size());
          if (this.addRepeatName) {
            this.addValue(this.repeatElementNameKey, this.currentName);
          }
          this.rows.add(this.currentRow);
        }
        // Emitting starts only after the batch is exceeded by one row. The last row is held back
        // through emitRecords(true), so about batchSize rows go out each time.
        if ((this.batchSize > 0) && (this.rows.size() > this.batchSize)) {
          this.emitRecords(true);
        }
        // A new Vector is assigned because currentRow has just been stored by reference in rows,
        // and clearing it would empty the stored row.
        this.currentRow = new Vector();
        this.nullIndexes.clear();
        this.hasPendingNull = false;
        if (!StringUtils.isEmpty(this.repeatPath)) {
          this.rootPath = this.repeatPath.substring(0,
              this.repeatPath.length() - 2);
        }
      } else if ((this.inValueRoot) && (testPath.equals(this.valueRootPath))) {
        Enumeration e = this.valueRootBuffers.keys();
        while (e.hasMoreElements()) {
          String key = (String) e.nextElement();
          this.addValue(key, this.valueRootBuffers.get(key).toString());
        }
        this.valueRootBuffers.clear();
        this.inValueRoot = false;
        this.valueRootPath = "";
        this.groupRows.add(this.currentGroupRow);
        this.currentGroupRow = new Vector();
        this.nullIndexes.clear();
        this.hasPendingNull = false;
      }
    } catch (Exception e) {
      this.error = e;
    }
    // The last name segment of pathBuf must match the closing tag. A mismatch is recorded as an
    // error, and later callbacks then return early.
    String name2 = this.pathHelper.extract(this.pathBuf,
        this.pathLengths[this.depth] + 1);
    if (!name2.equals(name)) {
      this.error = new ConnectorException("RSBXmlBaseFireEndElement",
          "Unbalanced element tag: " + name2);
    }
    // Each buffer is truncated to the length saved for this depth in startElement. This undoes
    // exactly what that element appended.
    this.pathBuf.setLength(this.pathLengths[this.depth]);
    if (this.fullPathEnabled) {
      this.fullPathBuf.setLength(this.fullPathLengths[this.depth]);
    }
    if (this.hasWildcardPaths) {
      this.repeatPathBuf.setLength(this.repeatPathLengths[this.depth]);
    }
    this.depth--;
    if (this.inMappedNode) {
      // Pops the attribute path length that startElement pushed while inside a mapped node.
      int i = this.attrLengths.size() - 1;
      if (i >= 0) {
        this.attrPathBuf.setLength(this.attrLengths.get(i));
        this.attrLengths.remove(i);
      }
    }
    if (this.hasTransform) {
      this.currentTextPath = this.pathHelper
          .extract(this.fullPathEnabled ? this.fullPathBuf : this.pathBuf);
    }
    // Per-element state is reset so the next element does not inherit the prefix, the nil flag or
    // the text.
    this.namespacePrefix = "";
    this.valueIsNull = false;
    this.textBuffer.setLength(0);
  }

  @Override
  public void appendData(String namespaceUri, String data) {
    if (this.error != null) {
      return;
    }
    this.textBuffer.append(data);
  }

  @Override
  public void onComment(String value) {
  }

  @Override
  public void onProcessingInstruction(int type, String value) {
  }

  @Override
  public void onEntityRef(String refName, String[] entityInfo) {
  }

  @Override
  public void onDoctype(String value) {
  }

  @Override
  public void onCdataStart(String value) {
  }

  @Override
  public void onDtd(String value) {
  }

  @Override
  public void onNotation(String value, String extra) {
  }

  @Override
  public void onEndCdata(String value) {
  }

  /** The value of the named attribute of the element being started ("" when it has none). */
  protected String getAttribute(String name) {
    return this.parser.quoteName(name);
  }

  public Hashtable<String, Vector<String>> getCollectedValues() {
    return this.collectedValues;
  }

  // outside a record the value is kept aside and added to every row later
  private String resolveValue(Hashtable map, String path) {
    if (!this.inRoot) {
      String to = (String) map.get(path);
      if (!this.collectedValues.containsKey(to)) {
        this.collectedValues.put(to, new Vector());
      }
      this.collectedValues.get(to).add(
          this.valueIsNull ? null : this.textBuffer.toString());
      return null;
    }
    return path;
  }

  protected void addValue(String key, String value) throws ConnectorException {
    if (this.inValueRoot) {
      this.addToRow(this.currentGroupRow, key, value);
    } else {
      this.addToRow(this.currentRow, key, value);
    }
  }

  /**
   * Column indexes are assigned in first-seen order across all rows and are shared through
   * fieldIndexes. The row grows as needed.
   */
  private void addToRow(Vector tmp, String key, String value)
      throws ConnectorException {
    Object idx = this.fieldIndexes.get(key);
    int i;
    if (idx == null) {
      i = this.fieldIndexes.size();
      this.fieldIndexes.put(key, i);
    } else {
      i = ((Integer) idx).intValue();
    }
    if (i >= tmp.size()) {
      tmp.setSize(i + 1);
    }
    // A value is stored as a String at first. A second value for the same column turns the cell
    // into a Vector, unless ignoreDuplicates is set, in which case it is dropped.
    Object savedValue = tmp.get(i);
    if (savedValue == null) {
      // A null already stored in this same cell counts as a first value. A later value then
      // produces the list [null, value] instead of overwriting the null.
      int where = this.hasPendingNull ? this.nullIndexes.indexOf(i) : -1;
      if (where >= 0) {
        Vector values = new Vector();
        values.add(null);
        values.add(value);
        tmp.setElementAt(values, i);
        this.nullIndexes.remove(where);
        if (this.nullIndexes.size() == 0) {
          this.hasPendingNull = false;
        }
      } else {
        tmp.setElementAt(value, i);
        if (value == null) {
          // The index of a null cell is remembered so a later value at that index is appended
          // after it rather than replacing it.
          this.nullIndexes.add(i);
          this.hasPendingNull = true;
        }
      }
    } else if (savedValue instanceof Vector) {
      ((Vector) savedValue).add(value);
    } else if (this.ignoreDuplicates) {
      return;
    } else {
      Vector values = new Vector();
      values.add((String) savedValue);
      values.add(value);
      tmp.setElementAt(values, i);
    }
  }

  /**
   * Passes a node or attribute into the XML or JSON builder for the mapped subtree. When the
   * mapped node itself ends, the built text is stored as one value.
   */
  private void recordAttribute(String path, String value)
      throws ConnectorException {
    // A repeat index on the first segment, such as "/item[2]/x", is dropped, so the serialized
    // subtree does not carry the mapped node's own index.
    int i = path.indexOf('[', 1);
    int j = path.indexOf('/', 1);
    int k = path.indexOf('@', 1);
    if ((i > 0) && ((j < 0) || (i < j))) {
      // For a first-segment attribute such as "/item[1]@id", the index is cut and the "@id" part
      // is kept, giving "/item@id".
      if ((k > 0) && (j < 0)) {
        path = path.substring(0, i) + path.substring(k);
      } else {
        path = path.substring(0, i)
            + (j > 0 ? path.substring(j) : "");
      }
    }
    if (this.outputType == XML_MODE.intValue()) {
      this.xmlBuilder.add(path, value);
    } else if (this.outputType == JSON_MODE.intValue()) {
      this.jsonBuilder.add(path, value, LocationType.DEFAULT);
    }
    String attr1 = this.pathHelper.extract(this.pathBuf);
    String attr2 = this.pathHelper.extract(this.repeatPathBuf);
    // k < 0 means the path names an element rather than an attribute. A match here means the
    // mapped node itself has closed, so its serialized text is stored and mapping ends.
    if ((this.inRoot)
        && ((this.valueMap.containsKey(attr1)) || (this.valueMap
            .containsKey(attr2))) && (k < 0)) {
      if (this.outputType == XML_MODE.intValue()) {
        if (this.valueMap.containsKey(attr1)) {
          this.addValue((String) this.valueMap.get(attr1),
              this.xmlBuilder.toString());
        } else {
          this.addValue((String) this.valueMap.get(attr2),
              this.xmlBuilder.toString());
        }
        this.xmlBuilder.reset();
      } else if (this.outputType == JSON_MODE.intValue()) {
        if (this.valueMap.containsKey(attr1)) {
          this.addValue((String) this.valueMap.get(attr1),
              this.jsonBuilder.toString());
        } else {
          this.addValue((String) this.valueMap.get(attr2),
              this.jsonBuilder.toString());
        }
        this.jsonBuilder.reset();
      }
      this.inMappedNode = false;
    }
  }

  // doubles the per-depth offset arrays
  private void growArrays() {
    // All three arrays are resized together because they are indexed by the same depth. Only
    // entries up to the current depth are carried over.
    int newLength = 2 * this.fullPathLengths.length;
    int[] tmpFull = new int[newLength];
    int[] tmpPath = new int[newLength];
    int[] tmpRepeat = new int[newLength];
    for (int i = 0; i <= this.depth; i++) {
      tmpFull[i] = this.fullPathLengths[i];
      tmpPath[i] = this.pathLengths[i];
      tmpRepeat[i] = this.repeatPathLengths[i];
    }
    this.fullPathLengths = tmpFull;
    this.pathLengths = tmpPath;
    this.repeatPathLengths = tmpRepeat;
  }

  protected String resolveEntity(String ref) {
    return this.parser.getFieldValue(ref);
  }

  @Override
  public void write(char[] chars, int start, int length) throws Exception {
    this.parseChars(chars, start, length);
  }

  @Override
  public void flush() throws Exception {
    this.finishParse();
  }
}
