package LorbeVel;

import java.util.Vector;

class JsonPathTokenizer {
  private Vector<String> tokens = null;
  private int i = 0;

  public void setPath(String path) {
    this.tokens = tokenize(path);
    this.i = 0;
  }

  public String next() {
    String retval = null;
    if (this.tokens != null && hasNext()) {
      retval = this.tokens.get(this.i++);
    }
    return retval;
  }

  public boolean hasNext() {
    return this.tokens != null && this.i < this.tokens.size();
  }

  /**
   * A path counts as JSON when it starts with '$', or contains ['...'], or has a '.' after the
   * first character that is not followed by another '.' or by '/'. A leading '/' means not JSON.
   */
  public static boolean isJsonPath(String s) {
    boolean val = false;
    if (StringUtil.isEmpty(s)) {
      return false;
    }
    if (s.charAt(0) == '$') {
      return true;
    }
    if (s.charAt(0) == '/') {
      return false;
    }
    if (s.indexOf("['") >= 0 && s.indexOf("']") > 0) {
      return true;
    }
    int i = s.indexOf('.');
    if (i > 0 && (s.length() > i + 1) && s.charAt(i + 1) != '.'
        && s.charAt(i + 1) != '/') {
      return true;
    }
    return val;
  }

  private static Vector<String> tokenize(String path) {
    Vector<String> tokens = new Vector<String>();
    int i = 0;
    int s = 0;
    int len = path.length();
    char last = '0';
    if (len <= 0) {
      return tokens;
    }
    while (i < len) {
      char c = path.charAt(i);
      switch (c) {
        // A second consecutive '.' emits "..". For example, "a..b" gives a, .., b.
        case '.':
          if (last == '.') {
            tokens.add("..");
          } else if ((i - s) > 0) {
            tokens.add(StringUtil.substring(path, s, i));
          }
          s = i + 1;
          break;
        case ']':
          // For a quoted bracket, the bracket and quotes are stripped: "['x']" gives x. Otherwise
          // the whole bracket is kept: "[0]" gives [0].
          if (last == '\'') {
            tokens.add(StringUtil.substring(path, s + 2, i - 1));
          } else {
            tokens.add(StringUtil.substring(path, s, i + 1));
          }
          s = i + 1;
          break;
        case '[':
          if ((i - s) > 0) {
            tokens.add(StringUtil.substring(path, s, i));
          }
          s = i;
          break;
        // Quoted text is skipped to its closing quote, so '.' and brackets inside quotes do not
        // split tokens.
        case '\'':
          for (int j = i + 1; j < len; j++) {
            if (path.charAt(j) == '\'') {
              i = j;
              break;
            }
          }
          break;
      }
      last = c;
      i++;
    }
    if (s < len) {
      tokens.add(StringUtil.substring(path, s));
    }
    return tokens;
  }
}
