package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a MIME multipart body (an OData $batch response or changeset) into its parts: each
 * part's headers and body. The boundary comes from the content type given with
 * setContentType (a bare content type or a whole "Content-Type: ..." header line). Options are
 * name=value pairs; MaxParts limits the number of parts read (-1 or 0: no limit).
 */
class MultipartBody {
  private String contentType = "";
  private String body = "";
  private int maxParts = -1;
  private final List<String> headers = new ArrayList<String>();
  private final List<String> bodies = new ArrayList<String>();

  void setContentType(String contentType) {
    this.contentType = contentType == null ? "" : contentType;
  }

  void setBody(String body) {
    this.body = body == null ? "" : body;
  }

  /** Reads options such as "MaxParts=-1"; several may be separated by ';', ',' or line breaks. */
  void setOptions(String options) {
    if (options == null) {
      return;
    }
    for (String option : options.split("[;,\r\n]+")) {
      int eq = option.indexOf('=');
      if (eq < 0) {
        continue;
      }
      String name = option.substring(0, eq).trim();
      String value = option.substring(eq + 1).trim();
      if (name.equalsIgnoreCase("MaxParts")) {
        try {
          maxParts = Integer.parseInt(value);
        } catch (NumberFormatException e) {
          maxParts = -1;
        }
      }
    }
  }

  /** The boundary parameter of the content type, without quotes; null when there is none. */
  private String getBoundary() {
    String lower = contentType.toLowerCase();
    int at = lower.indexOf("boundary=");
    if (at < 0) {
      return null;
    }
    String b = contentType.substring(at + "boundary=".length()).trim();
    if (b.startsWith("\"")) {
      int end = b.indexOf('"', 1);
      return end > 0 ? b.substring(1, end) : b.substring(1);
    }
    int end = b.length();
    for (int i = 0; i < b.length(); i++) {
      char c = b.charAt(i);
      if (c == ';' || c == ',' || Character.isWhitespace(c)) {
        end = i;
        break;
      }
    }
    return b.substring(0, end);
  }

  /**
   * Splits the body at the boundary delimiters. Text before the first delimiter (preamble) and
   * after the closing one (epilogue) is dropped; the line break before each delimiter belongs to
   * the delimiter.
   */
  void parse() throws ConnectorException {
    headers.clear();
    bodies.clear();
    String boundary = getBoundary();
    if (StringUtils.isNullOrEmpty(boundary)) {
      throw ErrorFactory2.dataSourceError("No multipart boundary found in content type: {0}", contentType);
    }
    String delimiter = "--" + boundary;
    int pos = body.indexOf(delimiter);
    while (pos >= 0) {
      int start = pos + delimiter.length();
      if (body.startsWith("--", start)) {
        break; // closing delimiter
      }
      // the rest of the delimiter line (transport padding) is skipped
      int lineEnd = body.indexOf('\n', start);
      if (lineEnd < 0) {
        break;
      }
      start = lineEnd + 1;
      int next = body.indexOf("\n" + delimiter, start - 1);
      if (next < 0) {
        next = body.length();
      }
      int end = next;
      if (end > start && body.charAt(end - 1) == '\r') {
        end--;
      }
      String part = end > start ? body.substring(start, end) : "";
      addPart(part);
      if (maxParts > 0 && bodies.size() >= maxParts) {
        break;
      }
      pos = next < body.length() ? next + 1 : -1;
    }
  }

  private void addPart(String part) {
    int sep = part.indexOf("\r\n\r\n");
    int skip = 4;
    int lf = part.indexOf("\n\n");
    if (sep < 0 || (lf >= 0 && lf < sep)) {
      sep = lf;
      skip = 2;
    }
    if (part.startsWith("\r\n") || part.startsWith("\n")) {
      // no headers
      headers.add("");
      bodies.add(part.substring(part.startsWith("\r\n") ? 2 : 1));
    } else if (sep < 0) {
      headers.add(part);
      bodies.add("");
    } else {
      headers.add(part.substring(0, sep));
      bodies.add(part.substring(sep + skip));
    }
  }

  int getPartCount() {
    return bodies.size();
  }

  String getPartBody(int index) {
    return bodies.get(index);
  }

  /** The value of the part's Content-Type header; empty when it has none. */
  String getPartContentType(int index) {
    String line = getPartContentTypeHeader(index);
    int colon = line.indexOf(':');
    return colon < 0 ? "" : line.substring(colon + 1).trim();
  }

  /** The part's whole Content-Type header line ("Content-Type: ..."); empty when it has none. */
  String getPartContentTypeHeader(int index) {
    for (String line : headers.get(index).split("\r?\n")) {
      if (line.toLowerCase().startsWith("content-type:")) {
        return line.trim();
      }
    }
    return "";
  }
}
