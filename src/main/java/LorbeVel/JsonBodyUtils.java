package LorbeVel;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Utilities for applying select filters and modifying JSON request bodies.
public class JsonBodyUtils {
  public static void applySelectFilter(Sql exprParser,
      ColumnArrayMetadata m, Parameters p) throws ODataException {
    applySelectFilter(exprParser, m, p, null);
  }

  public static void applySelectFilter(Sql exprParser,
      ColumnArrayMetadata m, Parameters p, List<String> KIColumns) throws ODataException {
    // Anything other than a SELECT is left untouched. SuppressFilter skips only the filter and
    // search, while the column selection is still applied.
    if (exprParser != null && m != null && p != null
        && exprParser.getQueryType() == QueryType.SELECT) {
      boolean skipFilter = StringUtils.toBoolean(
          p.get("SuppressFilter"), false);
      if (!skipFilter) {
        SelectNode sn = (SelectNode) exprParser.getStatement();

        QueryFilterBuilder osp = new QueryFilterBuilder(sn,
            m, QueryType.SELECT, p);

        osp.applyFilter(p);
        osp.applySearch(p);
        if (KIColumns == null) {
          osp.addColumns(p, m);
        } else {
          osp.addKeyColumns(KIColumns, p, m);
        }
        osp.build();
      } else {
        SelectNode sn = (SelectNode) exprParser.getStatement();

        QueryFilterBuilder osp = new QueryFilterBuilder(sn,
            m, QueryType.SELECT, p);
        if (KIColumns == null) {
          osp.addColumns(p, m);
        } else {
          osp.addKeyColumns(KIColumns, p, m);
        }
        osp.build();
      }
    }
  }

  public static void applyQueryFilter(ConfigSession session,
      ColumnArrayMetadata m, Parameters p) throws ODataException {
    if (session == null) {
      throw new ODataException("HttpAdoUtils",
          "RSBContext does not contain the SQl statement");
    }

    // Any failure, including a missing or wrongly typed query object, is swallowed so the request
    // goes ahead unfiltered.
    try {
      ExprParser exprParser = (ExprParser) session
          .getObject("query");
      applySelectFilter(exprParser, m, p);
    } catch (Exception ex) {
      // Do nothing
    }
  }

  // Called when there is already data available that we want to merge with the
  // underlying data.
  private static String mergeJsonObjects(final String originalData, final String newData) {
    // Splices two JSON objects as text: originalData loses its last closing brace and newData its
    // first character. For example, {"a":1} merged with {"b":2} gives {"a":1,"b":2}. Both must be
    // objects.
    String jsonResult;
    if (originalData.equals("")) {
      jsonResult = newData;
    } else {

      String head = originalData.substring(0,
          originalData.lastIndexOf("}")).trim();
      jsonResult = head + (head.endsWith("{") ? "" : ",")
          + newData.substring(1);
    }
    return jsonResult;
  }


  /**
   * Type codes 0 and 1 are objects and arrays, handled as raw JSON text; unknown codes also fall
   * back to raw.
   */
  private static int toNodeType(int in) {
    switch (in) {
    case 0:
    case 1:
    case 6:
      return JsonValueType.RAW;
    case 2:
      return JsonValueType.STRING;
    case 3:
      return JsonValueType.NUMBER;
    case 4:
      return JsonValueType.BOOLEAN;
    case 5:
      return JsonValueType.NULL;
    }
    return JsonValueType.RAW;
  }

  /**
   * Turns 1-based path indexes into 0-based ones, so /json/items/[2] becomes /json/items[1]; the
   * leading slash before the bracket is dropped as well. An index that does not parse is taken as
   * 0 and becomes -1.
   */
  private static String toZeroBasedIndex(String str) {
    String toReplace = "[%1$d]";
    final String pattern = "(/\\[[0-9]+\\])";

    final Pattern r = Pattern.compile(pattern);

    final Matcher m = r.matcher(str);
    while (m.find()) {
      final String group = m.group(1);
      try {
        // The group is "/[n]", so stripping two leading characters and one trailing character
        // leaves n.
        String number = group.substring(2, group.length() - 1);
        int num = StringUtils.toInt(number, 0);
        num = num - 1;
        final String newIndex = String.format(toReplace, num);
        // This replaces every copy of the matched text, not just the current match.
        str = StringUtils.replace(str, group, newIndex);
      } catch (RuntimeException ex) {
      }
    }

    return str;
  }

  /**
   * Flattens the existing document into path, value and type lists. It descends only into nodes
   * that are a prefix of some override path, so those subtrees split into leaves, while other
   * nodes are copied whole.
   */
  private static void collectPaths(JsonReaderWrapper r,
      String xpath, Vector<String> xpaths, Vector<String> nodevalues,
      Vector<Integer> nodeTypes, Vector<String> overridePaths) {
    // Every recursion moves the reader, so the cursor is reset to xpath before each child is
    // visited.
    r.setText(xpath);
    // 0 is an object, 1 is an array
    int type = r.getCurrentType();
    boolean useExisting = false;

    // If there is a path in overridePaths that begins with
    // this prefix, then we need to recurse further, otherwise
    // copy what we got.
    for (final String override : overridePaths) {
      if (override.startsWith(xpath)) {
        useExisting = true;
        break;
      }
    }

    if (useExisting) {
      if (type == 1) {
        String toReplace = xpath + "/[%1$d]";
        int count = r.getCount();
        for (int x = 0; x < count; ++x) {
          r.setText(xpath);
          // Array children are addressed 1-based here; toZeroBasedIndex converts them when they
          // are recorded.
          String newPath = String.format(toReplace, x + 1);
          collectPaths(r, newPath, xpaths,
              nodevalues, nodeTypes, overridePaths);
        }
      } else if (type == 0) {
        String toReplace = xpath + "/%1$s";
        int count = r.getCount();
        for (int x = 0; x < count; ++x) {
          r.setText(xpath);
          String name = r.getNameAt(x);
          String newPath = String.format(toReplace, name);
          collectPaths(r, newPath, xpaths,
              nodevalues, nodeTypes, overridePaths);
        }
      }
    } else {
      String value;
      xpaths.add(toZeroBasedIndex(xpath));
      if (type == 0) {
        value = r.getBoolText();
        // The leading text before the first brace or bracket is cut away, leaving just the JSON of
        // the node.
        value = value.substring(value.indexOf("{"));
        nodevalues.add(value);
      } else if (type == 1) {
        value = r.getBoolText();
        value = value.substring(value.indexOf("["));
        nodevalues.add(value);
      } else {
        nodevalues.add(r.getTextValue());
      }
      nodeTypes.add(toNodeType(type));
    }
  }

  /**
   * Same as the list form above, but driven by a single override path.
   */
  private static void collectPaths(JsonReaderWrapper r,
      String xpath, Vector<String> xpaths, Vector<String> nodevalues,
      Vector<Integer> nodeTypes, String overridePath) {
    r.setText(xpath);
    // 0 is an object, 1 is an array
    int type = r.getCurrentType();

    // If the overridePath begins with the cursor, then we want to
    // continue searching further down. Otherwise copy what we
    // got.
    if (overridePath.startsWith(xpath)) {
      if (type == 1) {
        String toReplace = "/[%1$d]";
        int count = r.getCount();
        for (int x = 0; x < count; ++x) {
          r.setText(xpath);
          String newPath = xpath
              + String.format(toReplace, x + 1);
          collectPaths(r, newPath, xpaths,
              nodevalues, nodeTypes, overridePath);
        }
      } else if (type == 0) {
        String toReplace = "/%1$s";
        int count = r.getCount();
        for (int x = 0; x < count; ++x) {
          r.setText(xpath);
          String name = r.getNameAt(x);
          String newPath = xpath + String.format(toReplace, name);
          collectPaths(r, newPath, xpaths,
              nodevalues, nodeTypes, overridePath);
        }

      }
    } else {
      String value;
      xpaths.add(toZeroBasedIndex(xpath));
      if (type == 0) {
        value = r.getBoolText();
        value = value.substring(value.indexOf("{"));
        nodevalues.add(value);
      } else if (type == 1) {
        value = r.getBoolText();
        value = value.substring(value.indexOf("["));
        nodevalues.add(value);
      } else {
        nodevalues.add(r.getTextValue());
      }
      nodeTypes.add(toNodeType(type));
    }

  }

  private static String toJsonString(JsonReaderWrapper r,
      Vector<String> xpaths, Vector<String> nodevalues, Vector<Integer> nodeTypes) {
    // The caller's paths are copied first as the override set, because collectPaths appends the
    // existing document's paths to those same vectors. The new entries therefore come before the
    // existing ones.
    Vector<String> abstractPaths = (Vector<String>) xpaths.clone();
    String root = "/json";
    // existing values are appended to the given vectors
    collectPaths(r, root, xpaths, nodevalues,
        nodeTypes, abstractPaths);
    return new JsonBuilder(xpaths, nodevalues,
        nodeTypes, false).toString();
  }

  private static String buildJson(JsonReaderWrapper r,
      String xpath, String nodevalue, int nodeType) {
    Vector<String> xpathVector = new Vector<String>();
    Vector<String> valueVector = new Vector<String>();
    Vector<Integer> typesVector = new Vector<Integer>();
    String root = "/json";

    collectPaths(r, root, xpathVector, valueVector,
        typesVector, xpath);

    // The new value is appended after the existing content, so JsonBuilder sees the existing
    // document first.
    xpathVector.add(xpath);
    valueVector.add(nodevalue);
    typesVector.add(nodeType);
    return new JsonBuilder(xpathVector, valueVector,
        typesVector, false).toString();
  }

  public static void modifyBody(Parameters p,
      String xpath, String nodevalue, int nodeType)
      throws ODataException {
    // A missing data parameter counts as empty, which starts a new document.
    String strData = "";
    try {
      strData = p.get("data");
    } catch (Exception ex) {
      // Do nothing
    }
    if (strData == null) {
      strData = "";
    }

    // Only JSON bodies are supported; any other ContentType throws.
    if (!p.get("ContentType").endsWith("json")) {
      throw new ODataException("httpadoUtils",
          "ModifyBody only supported for json right now");
    }

    if (!strData.equals("")) {
      // We have some existing json.
      JsonReaderWrapper r = new JsonReaderWrapper();
      r.getStringProperty("StringProcessingOptions=3");
      r.setRoot(strData);
      r.finish();
      // Paths may be given with or without the /json root prefix.
      if (!(xpath + "/").startsWith("/json/")) {
        xpath = "/json" + xpath;
      }

      // Trim back to nearest_root element already in strData
      String cSearch = xpath;
      if (cSearch.endsWith("/")) {
        cSearch = cSearch.substring(0, cSearch.length() - 1);
      }
      boolean reCreateJson = false;
      // Strips one segment at a time until an existing node is found. If one exists, the whole
      // document is rebuilt around it; otherwise the new fragment is merged at the top level by
      // text. A path with no slash after the root would make lastIndexOf return -1 and throw.
      while (!cSearch.equals("/json")) {
        if (r.hasName(cSearch)) {
          reCreateJson = true;
          break;
        }
        cSearch = cSearch.substring(0, cSearch.lastIndexOf("/"));
      }

      String res = "";
      if (reCreateJson) {
        res = buildJson(r, xpath, nodevalue,
            nodeType);
      } else {
        JsonBuilder jb = new JsonBuilder(xpath,
            nodevalue, nodeType, false);
        res = mergeJsonObjects(strData, jb.toString());
      }

      p.set("data", res);

    } else {
      // We are creating some new json.
      JsonBuilder jb = new JsonBuilder(xpath, nodevalue,
          nodeType, false);
      String res = jb.toString();
      p.set("data", res);
    }
  }

  /**
   * The three vectors are parallel and must be the same length. xpaths is changed in place to add
   * the /json prefix.
   */
  public static void modifyBody(Parameters p,
      Vector<String> xpaths, Vector<String> nodevalues,
      Vector<Integer> nodeTypes) throws ODataException {
    if (xpaths.size() != nodevalues.size()) {
      throw new ODataException("HttpadoUtils",
          "xpaths and values must be vectors of the same length");
    }

    if (xpaths.size() != nodeTypes.size()) {
      throw new ODataException("HttpadoUtils",
          "xpaths and types must be vectors of the same length");
    }

    String strData = null;

    try {
      strData = p.get("data");
    } catch (Exception ex) {
      // Do nothing
    }

    if (StringUtils.isNullOrEmpty(strData)) {
      strData = "";
    }

    if (!p.get("ContentType").endsWith("json")) {
      throw new ODataException("httpadoUtils",
          "ModifyBody only supported for json right now");
    }

    if (!strData.equals("")) {
      // We have some existing json.
      JsonReaderWrapper r = new JsonReaderWrapper();
      r.getStringProperty("StringProcessingOptions=3");
      r.setRoot(strData);
      r.finish();

      boolean reCreateJson = false;
      // Iterate over the xpaths elements to find nearest root.
      for (int i = 0; i < xpaths.size(); ++i) {
        String xpath = xpaths.get(i);
        if (!(xpath + "/").startsWith("/json/")) {
          xpath = "/json" + xpath;
          xpaths.setElementAt(xpath, i);
        }

        // Trim back to nearest_root element already in strData
        String cSearch = xpath;
        if (cSearch.endsWith("/")) {
          cSearch = cSearch.substring(0, cSearch.length() - 1);
        }

        while (!reCreateJson && !cSearch.equals("/json")) {
          if (r.hasName(cSearch)) {
            reCreateJson = true;
            break;
          }
          cSearch = cSearch.substring(0, cSearch.lastIndexOf("/"));
        }
      }
      String res = "";
      if (reCreateJson) {
        res = toJsonString(r, xpaths, nodevalues, nodeTypes);
      } else {
        JsonBuilder jb = new JsonBuilder(xpaths,
            nodevalues, nodeTypes, false);
        res = mergeJsonObjects(strData, jb.toString());
      }

      p.set("data", res);

    } else {
      // We are creating some new json.
      JsonBuilder jb = new JsonBuilder(xpaths,
          nodevalues, nodeTypes, false);
      String res = jb.toString();
      p.set("data", res);
    }
  }

}
