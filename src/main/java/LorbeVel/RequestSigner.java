package LorbeVel;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs Azure Storage requests (blobs, file shares) with Shared Key: the string to sign is built
 * from the method, the standard headers, the x-ms- headers (an x-ms-date header is added when
 * there is none) and the account, path and query of the request, and signed with HMAC-SHA256
 * under the base64 account key, giving "SharedKey account:signature" ("" without a key).
 */
class RequestSigner {
  private String account = "";
  private String key = "";
  private long contentLength;
  private String lastStringToSign = "";

  RequestSigner(Object config) {
  }

  /** Forgets the credentials, the content length and the last string signed. */
  void reset() {
    this.account = "";
    this.key = "";
    this.contentLength = 0L;
    this.lastStringToSign = "";
  }

  void setCredentials(String account, String key) {
    this.account = account == null ? "" : account;
    this.key = key == null ? "" : key;
  }

  /** The length of the body of the request signed next (used by that one signature). */
  void setContentLength(long length) {
    this.contentLength = length;
  }

  String getLastStringToSign() {
    return this.lastStringToSign;
  }

  /** Appends path percent-encoded for a URL path ('/' stays). */
  static void appendEncodedPath(String path, TextBuffer3 out) {
    out.appendEncoded(path == null ? "" : path);
  }

  /**
   * Puts the Authorization value of a request into out. url is the request URL (or its path);
   * queryParams and headers hold HeaderPairs, and an x-ms-date header is added to headers when it
   * has none.
   */
  void sign(String method, String url, Vector queryParams, Vector headers, TextBuffer3 out) {
    if (find(headers, "x-ms-date") == null) {
      SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      HeaderEntry date = new HeaderEntry();
      date.setName("x-ms-date");
      date.setValue(format.format(new Date()));
      headers.add(date);
    }
    StringBuilder sb = new StringBuilder();
    sb.append(method == null ? "" : method.toUpperCase(Locale.ROOT)).append('\n');
    sb.append(value(headers, "Content-Encoding")).append('\n');
    sb.append(value(headers, "Content-Language")).append('\n');
    sb.append(this.contentLength > 0L ? "" + this.contentLength : "").append('\n');
    // The length set is used for this one request only.
    this.contentLength = 0L;
    sb.append(value(headers, "Content-MD5")).append('\n');
    sb.append(value(headers, "Content-Type")).append('\n');
    sb.append(value(headers, "Date")).append('\n');
    sb.append(value(headers, "If-Modified-Since")).append('\n');
    sb.append(value(headers, "If-Match")).append('\n');
    sb.append(value(headers, "If-None-Match")).append('\n');
    sb.append(value(headers, "If-Unmodified-Since")).append('\n');
    sb.append(value(headers, "Range")).append('\n');

    TreeMap<String, String> msHeaders = new TreeMap<String, String>();
    for (int i = 0; i < headers.size(); i++) {
      HeaderPair pair = (HeaderPair) headers.get(i);
      String name = pair.getName().trim().toLowerCase(Locale.ROOT);
      if (name.startsWith("x-ms-")) {
        msHeaders.put(name, pair.getValue().trim());
      }
    }
    for (String name : msHeaders.keySet()) {
      sb.append(name).append(':').append(msHeaders.get(name)).append('\n');
    }

    String path = url == null ? "" : url;
    int scheme = path.indexOf("://");
    if (scheme >= 0) {
      int slash = path.indexOf('/', scheme + 3);
      path = slash < 0 ? "/" : path.substring(slash);
    }
    int query = path.indexOf('?');
    if (query >= 0) {
      path = path.substring(0, query);
    }
    if (!path.startsWith("/")) {
      path = "/" + path;
    }
    sb.append('/').append(this.account).append(path);

    TreeMap<String, List<String>> params = new TreeMap<String, List<String>>();
    for (int i = 0; (queryParams != null) && (i < queryParams.size()); i++) {
      HeaderPair pair = (HeaderPair) queryParams.get(i);
      String name = pair.getName().toLowerCase(Locale.ROOT);
      if (!params.containsKey(name)) {
        params.put(name, new ArrayList<String>());
      }
      params.get(name).add(pair.getValue());
    }
    for (String name : params.keySet()) {
      List<String> values = params.get(name);
      Collections.sort(values);
      sb.append('\n').append(name).append(':').append(String.join(",", values));
    }
    this.lastStringToSign = sb.toString();

    // Without an account key (a shared access signature in the URL, say) nothing is signed.
    if (this.key.trim().length() == 0) {
      out.set("");
      return;
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(Base64.getDecoder().decode(this.key.trim()), "HmacSHA256"));
      String signature = Base64.getEncoder().encodeToString(mac.doFinal(this.lastStringToSign.getBytes(StandardCharsets.UTF_8)));
      out.set("SharedKey " + this.account + ":" + signature);
    }
    catch (IllegalArgumentException e) {
      throw new ParseException(e, 603, "The account key is not a valid base64 string.");
    }
    catch (java.security.GeneralSecurityException e) {
      throw new ParseException(e, 603, ParseException.describe(e));
    }
  }

  private static HeaderPair find(Vector headers, String name) {
    for (int i = 0; i < headers.size(); i++) {
      HeaderPair pair = (HeaderPair) headers.get(i);
      if (pair.hasName(name)) {
        return pair;
      }
    }
    return null;
  }

  private static String value(Vector headers, String name) {
    HeaderPair pair = find(headers, name);
    return pair == null ? "" : pair.getValue().trim();
  }
}
