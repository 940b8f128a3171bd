package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Normalizes the different ways a JSON path may be written so that they compare alike.
 */
public class JsonPathHelper {

  protected String encoding = "utf-8"; // the encoding of the data being parsed
  public static String WILDCARD = "%";
  protected boolean strictMode = true;
  protected String markup = null; // null once the markup has been validated
  protected String markupRoot = "";
  protected String acceptContentType = "";

  public static int NONE = 0;
  public static int ONE = 1;
  public Exception error; // rethrown by throwIfError

  /**
   * When copying, the capacity becomes the first prime above twice the source size, e.g. 20
   * entries give 43; above 401 twice the size is used as it is.
   */
  static int[] PRIME_CAPACITIES = {
      11, 23, 31, 43, 61, 83, 101, 127, 149, 163, 181, 211, 233, 251, 271, 293, 313, 347, 373, 401
  };

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public void setMarkup(String markup) {
    this.markup = StringUtils.normalize(markup);
  }

  /** Content types (comma-separated) accepted as JSON besides those naming json. */
  public void setAcceptContentType(String acceptContentType) {
    this.acceptContentType = acceptContentType == null ? "" : acceptContentType;
  }

  private boolean isAcceptedType(String type) {
    for (String t : this.acceptContentType.split(",")) {
      if (t.trim().length() > 0 && type.toLowerCase().contains(t.trim().toLowerCase()))
        return true;
    }
    return false;
  }

  public void setMarkupRoot(String markupRoot) {
    this.markupRoot = markupRoot;
  }

  public void throwIfError() throws ODataException {
    if(error != null) {
      if(error instanceof ODataException) {
        throw (ODataException)error;
      }
      throw ErrorFactory2.wrap(error);
    }
  }

  /**
   * See if the index we are passing in has an open square bracket before it, which
   * would mean we are in an array
   * @return boolean true if one is found, otherwise false
   */
  public static boolean isArrayOpen(JsonReaderWrapper p, int index) {
    if (index < 1) {
      return false;
    }
    if (p.getToken(index - 1).equals("[")) {
      return true;
    }
    return false;
  }

  /**
   * See if the token two places before the index is an open square bracket, which
   * would mean we are in a 2 dimensional array
   * @return boolean true if one is found, otherwise false
   */
  public static boolean isDoubleArrayOpen(JsonReaderWrapper p, int index) {
    if (index < 2) {
      return false;
    }
    if (p.getToken(index - 2).equals("[")) {
      return true;
    }
    return false;
  }

  /**
   * Normalizes the path without escaping special characters.
   */
  public static String toJsonPath(String path) {
    return normalizePath(path, false);
  }

  /**
   * Normalizes the path to the form /json/a/b[c], optionally escaping special characters.
   */
  public static String normalizePath(String path, boolean escape) {
    // Null gives an empty string instead of "/json".
    if (path == null) {
      return "";
    }
    try {
      // A $-path that fails to convert is normalised as written.
      path = convertDollarPath(path, true);
    }
    catch (Exception ex) {
    }
    StringBuilder name = new StringBuilder("/");

    // 1: start of a path part
    // 2: inside a path part
    // 3: bracket after a path part: a[1]
    // 4: bracket at the start of a part: [1]
    // 5: quoted bracket at the start of a part: ['b']
    // 6: after a path part or a closed bracket
    int state = 1;
    int arrayStartIndex = -1; // index that the last [ was set at

    for (int i = 0; i < path.length(); i++) {
      boolean cont = (i + 1 < path.length());
      char c = path.charAt(i);
      char c2 = (cont ? path.charAt(i + 1) : '?');

      switch (state) {
        case 1:
          // path starts with [' so go into exact mode
          if (cont && c == '[' && c2 == '\'') {
            state = 5;
            i++; // go past the '
            break;
          }
          // path starts with [ so go into array mode
          if (c == '[') {
            state = 4;
            break;
          }
          // a leading / or . is dropped
          if (c != '/' && c != '.') {
            state = 2;
            name.append(c);
          }
          break;
        case 2:
          // found an array in the path part so handle it in state 6
          if (c == '[') {
            state = 6;
            i--;
            break;
          }
          if (c != '/' && c != '.') {
            name.append(c);
            break;
          }
          state = 1;
          name.append('/');
          break;
        case 3:
          // the array is kept in the key
          if (c == ']') {
            state = 6;
            name.append(']');
            break;
          }
          name.append(c);
          break;
        case 4:
          // the array is dropped from the key
          if (c == ']') {
            state = 6;
            break;
          }
          if (escape && (c == '\\' || c == '/' || c == '[')) {
            name.append("\\").append(c);
            break;
          }
          name.append(c);
          break;
        case 5:
          // the end of the exact match so go to a new state
          if (cont && c == '\'' && c2 == ']') {
            state = 6;
            i++; // go past the ]
            break;
          }
          if (escape && (c == '\\' || c == '/' || c == '[')) {
            name.append("\\").append(c);
            break;
          }
          name.append(c);
          break;
        case 6:
          // we located the start of a array, so save it off and continue
          if (c == '[') {
            state = 3;
            arrayStartIndex = name.length();
            name.append('[');
            break;
          }
          if (c != '/' && c != '.' && c != '\\') {
            // if this needs escaped and we started an array and found a path, make the array an escaped array
            if (escape && arrayStartIndex != -1) {
              name.insert(arrayStartIndex, "\\");
              arrayStartIndex = -1;
            }
            state = 2;
            name.append(c);
            break;
          }
          // start of a new path part
          state = 1;
          name.append("/");
          break;
        default:
          break;
      }
    }
    //open array found
    if (state == 3) {
      name.append("]");
    }

    String startsWith = "/json";
    String n = name.toString();
    // The prefix check ignores case; for example "$.a.b[1]" becomes "/json/a/b[1]" and "*" becomes
    // "%".
    String lower = n.toLowerCase();
    if (!lower.startsWith(startsWith) || (lower.length() > startsWith.length()
        && "/[\\".indexOf(lower.charAt(startsWith.length())) < 0)) {
      n = startsWith + n;
    }
    if (n.endsWith("/")) {
      n = n.substring(0, n.length() - 1);
    }
    // replace the * with a %
    n = n.replaceAll("\\*", "%");
    return n;
  }

  /**
   * Copies the table with normalized keys, optionally lowering the values.
   */
  public Hashtable copyHashtable(Hashtable sourceHash, boolean loweredValues, boolean relativeToRoot) {
    if (sourceHash == null) {
      return new Hashtable(1);
    }

    int startCapacity = (sourceHash.size() * 2);
    for (int i = 0; i < PRIME_CAPACITIES.length; i++) {
      if (PRIME_CAPACITIES[i] > startCapacity) {
        startCapacity = PRIME_CAPACITIES[i];
        break;
      }
    }

    Hashtable copy = new Hashtable(startCapacity);
    Enumeration e = sourceHash.keys();
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      String value = (String)sourceHash.get(key);
      copy.put(normalizePath(key, relativeToRoot), (loweredValues ? value.toLowerCase() : value));
    }

    return copy;
  }

  /**
   * Converts a path that starts with $ to a path that starts with /
   *
   * @return String
   * @throws ODataException
   */
  public static String convertDollarPath(String path, boolean relativeToRoot) throws ODataException {
    // must start with a $ to be converted, otherwise its just returned
    if (path.indexOf('$') != 0) {
      return path;
    }

    path = path.substring(1);
    StringBuilder name = new StringBuilder("/");

    // 1: start of a path part
    // 2: inside a path part
    // 3: bracket after a path part: a[1]
    // 4: bracket at the start of a part: [1]
    // 5: quoted bracket at the start of a part: ['a']
    // 6: after a path part or a closed bracket
    int state = 1;

    for (int i = 0; i < path.length(); i++) {
      boolean cont = (i + 1 < path.length());
      char c = path.charAt(i);
      char c2 = (cont ? path.charAt(i + 1) : '?');

      switch (state) {
        case 1:
          // path starts with [' so go into bracket mode
          if (relativeToRoot && cont && c == '[' && c2 == '\'') {
            state = 5;
            name.append("['");
            i++; // go past the '
            break;
          }
          // path starts with [ so go into array mode
          if (relativeToRoot && c == '[') {
            state = 4;
            name.append("[");
            break;
          }
          // a leading . is dropped
          if (c == '.') {
            break;
          }
          state = 2;
          name.append(c);
          break;
        case 2:
          // found an array in the path part so handle it in state 6
          if (c == '[') {
            state = 6;
            i--;
            break;
          }
          if (c == '.') {
            state = 1;
            name.append('/');
            break;
          }
          name.append(c);
          break;
        case 3:
        case 4:
          if (c == ']') {
            state = 6;
            name.append(']');
            break;
          }
          name.append(c);
          break;
        case 5:
          if (cont && c == '\'' && c2 == ']') {
            state = 6;
            i++; // go past the ]
            name.append("']");
            break;
          }
          name.append(c);
          break;
        case 6:
          // a new array scope
          if (c == '[') {
            state = 3;
            name.append('[');
            break;
          }
          // start of a new path part
          if (c == '.') {
            state = 1;
            name.append("/");
            break;
          }
          state = 2;
          name.append(c);
          break;
        default:
          break;
      }
    }
    // Brackets or quotes still open at the end of the path are closed, so "$.a[1" gives "/a[1]".
    switch (state) {
      case 3:
      case 4:
        name.append("]");
        break;
      case 5:
        name.append("']");
        break;
      default:
        break;
    }

    return name.toString();
  }

  /**
   * Returns the value, reading it from the parser when null; an empty value right after
   * an opening brace becomes the empty marker.
   */
  public static String valueOrEmpty(JsonReaderWrapper p, int index, String value) {
    // At index 0 there is no previous token, so the value is returned as it is, even when null.
    if(index == 0) {
      return value;
    }

    if (value == null) {
      value = p.getToken(index);
    }

    // if the previous token is "{" and the value is empty, use the empty marker
    if ("{".equals(p.getToken(index - 1)) && StringUtils.isEmpty(value)) {
      value = LocationType.EMPTY;
    }
    return value;
  }

  /**
   * Checks once that the markup is the expected one.
   * @throws ODataException
   */
  protected void validateMarkup() throws ODataException {
    // Without a markup root, the markup is expected to contain "json"; a type listed in
    // acceptContentType is taken as well.
    if (this.markup != null && !this.markup.contains(StringUtils.defaultIfEmpty(markupRoot, "json")) && !isAcceptedType(this.markup)) {
      throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, 327685, "Invalid JSON markup. Expected json, but instead found [{0}].", this.markup);
    }
    if (this.markup != null) {
      this.markup = null; // once we have done the validation, we don't have to redo it again
    }
  }

}
