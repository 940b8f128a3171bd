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
 * It also signs S3-style requests with AWS Signature Version 4 or 2 (signV4, signV2; the account
 * and key are then the access key and secret key) and reads AWS profiles (loadProfile).
 */
class RequestSigner {
  private String account = "";
  private String key = "";
  private long contentLength;
  private String lastStringToSign = "";

  RequestSigner(Object config) {
  }

  /** Forgets the credentials, the content length, the last string signed and the profile read. */
  void reset() {
    this.account = "";
    this.key = "";
    this.contentLength = 0L;
    this.lastStringToSign = "";
    this.lastCanonicalRequest = "";
    this.profileAccessKey = "";
    this.profileSecretKey = "";
    this.profileSessionToken = "";
    this.profileRoleArn = "";
    this.profileSourceProfile = "";
    this.profileRegion = "";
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

  // ---- AWS signatures (S3 and S3-compatible stores, STS) ----

  private String service = "s3";
  private boolean pathEncoding;
  private boolean amzHeaders = true;
  private long signingTime;
  private String lastCanonicalRequest = "";
  private String profileAccessKey = "";
  private String profileSecretKey = "";
  private String profileSessionToken = "";
  private String profileRoleArn = "";
  private String profileSourceProfile = "";
  private String profileRegion = "";

  /** Readies the signer for the next request: the last canonical request and string are dropped. */
  void init() {
    this.lastCanonicalRequest = "";
    this.lastStringToSign = "";
  }

  /** The keys and the service name ("s3", "s3express", "sts") of the next AWS signature. */
  void setCredentials(String accessKey, String secretKey, String service) {
    setCredentials(accessKey, secretKey);
    this.service = service == null || service.length() == 0 ? "s3" : service;
  }

  /** With true, each segment of the URL path is percent-encoded again for the canonical request. */
  void setPathEncoding(boolean value) {
    this.pathEncoding = value;
  }

  /** With true the date header is x-amz-date, with false x-goog-date. */
  void setAmzHeaders(boolean value) {
    this.amzHeaders = value;
  }

  /** The time (ms since 1970) the next signatures carry; 0 for the current time. */
  void setSigningTime(long value) {
    this.signingTime = value;
  }

  String getLastCanonicalRequest() {
    return this.lastCanonicalRequest;
  }

  /**
   * Puts the Signature Version 4 Authorization value into out ("" without an access key) and adds
   * the date header to headers. unsignedPayload signs "UNSIGNED-PAYLOAD" instead of payloadHash.
   * The host header is signed from the URL.
   */
  void signV4(boolean unsignedPayload, String method, String region, String url, Vector queryParams, Vector headers,
      String payloadHash, TextBuffer3 out) {
    Date now = new Date(this.signingTime > 0L ? this.signingTime : System.currentTimeMillis());
    String amzDate = utcFormat("yyyyMMdd'T'HHmmss'Z'").format(now);
    String day = amzDate.substring(0, 8);
    String dateHeader = this.amzHeaders ? "x-amz-date" : "x-goog-date";
    HeaderPair date = find(headers, dateHeader);
    if (date == null) {
      date = new HeaderPair();
      date.setName(dateHeader);
      headers.add(date);
    }
    date.setValue(amzDate);
    String[] parts = splitUrl(url);
    TreeMap<String, String> canonicalHeaders = new TreeMap<String, String>();
    canonicalHeaders.put("host", parts[0]);
    for (int i = 0; i < headers.size(); i++) {
      HeaderPair pair = (HeaderPair) headers.get(i);
      String name = pair.getName().trim().toLowerCase(Locale.ROOT);
      String value = pair.getValue() == null ? "" : pair.getValue().trim().replaceAll(" +", " ");
      canonicalHeaders.put(name, canonicalHeaders.containsKey(name) ? canonicalHeaders.get(name) + "," + value : value);
    }
    StringBuilder headerText = new StringBuilder();
    StringBuilder signedHeaders = new StringBuilder();
    for (String name : canonicalHeaders.keySet()) {
      headerText.append(name).append(':').append(canonicalHeaders.get(name)).append('\n');
      signedHeaders.append(signedHeaders.length() > 0 ? ";" : "").append(name);
    }
    String path = parts[1];
    if (this.pathEncoding) {
      String[] segments = path.split("/", -1);
      for (int i = 0; i < segments.length; i++) {
        segments[i] = uriEncode(segments[i]);
      }
      path = String.join("/", segments);
    }
    this.lastCanonicalRequest = (method == null ? "" : method.toUpperCase(Locale.ROOT)) + "\n" + (path.length() == 0 ? "/" : path)
        + "\n" + canonicalQuery(queryParams, parts[2]) + "\n" + headerText + "\n" + signedHeaders + "\n"
        + (unsignedPayload ? "UNSIGNED-PAYLOAD" : payloadHash);
    String scope = day + "/" + region + "/" + this.service + "/aws4_request";
    this.lastStringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + hex(sha256(utf8(this.lastCanonicalRequest)));
    if (this.account.trim().length() == 0) {
      out.set("");
      return;
    }
    byte[] signingKey = hmac("HmacSHA256", utf8("AWS4" + this.key), utf8(day));
    signingKey = hmac("HmacSHA256", signingKey, utf8(region));
    signingKey = hmac("HmacSHA256", signingKey, utf8(this.service));
    signingKey = hmac("HmacSHA256", signingKey, utf8("aws4_request"));
    out.set("AWS4-HMAC-SHA256 Credential=" + this.account + "/" + scope + ", SignedHeaders=" + signedHeaders
        + ", Signature=" + hex(hmac("HmacSHA256", signingKey, utf8(this.lastStringToSign))));
  }

  /**
   * Puts the Signature Version 2 Authorization value ("AWS key:signature", "" without an access
   * key) into out and adds a Date header to headers when there is none. The resource signed is the
   * URL path with the sub-resources of the query; a virtual-hosted bucket ("bucket.s3...") is put
   * in front of the path.
   */
  void signV2(String method, String url, String contentType, Vector queryParams, Vector headers, TextBuffer3 out) {
    if (find(headers, "Date") == null && find(headers, "x-amz-date") == null) {
      SimpleDateFormat format = utcFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'");
      HeaderPair date = new HeaderPair();
      date.setName("Date");
      date.setValue(format.format(new Date(this.signingTime > 0L ? this.signingTime : System.currentTimeMillis())));
      headers.add(date);
    }
    String[] parts = splitUrl(url);
    StringBuilder sb = new StringBuilder();
    sb.append(method == null ? "" : method.toUpperCase(Locale.ROOT)).append('\n');
    sb.append(value(headers, "Content-MD5")).append('\n');
    sb.append(contentType == null ? "" : contentType).append('\n');
    sb.append(find(headers, "x-amz-date") != null ? "" : value(headers, "Date")).append('\n');
    TreeMap<String, String> amz = new TreeMap<String, String>();
    for (int i = 0; i < headers.size(); i++) {
      HeaderPair pair = (HeaderPair) headers.get(i);
      String name = pair.getName().trim().toLowerCase(Locale.ROOT);
      if (name.startsWith("x-amz-")) {
        String v = pair.getValue() == null ? "" : pair.getValue().trim();
        amz.put(name, amz.containsKey(name) ? amz.get(name) + "," + v : v);
      }
    }
    for (String name : amz.keySet()) {
      sb.append(name).append(':').append(amz.get(name)).append('\n');
    }
    int s3 = parts[0].indexOf(".s3");
    if (s3 > 0) {
      sb.append('/').append(parts[0], 0, s3);
    }
    sb.append(parts[1].length() == 0 ? "/" : parts[1]);
    TreeMap<String, String> sub = new TreeMap<String, String>();
    for (int i = 0; (queryParams != null) && (i < queryParams.size()); i++) {
      HeaderPair pair = (HeaderPair) queryParams.get(i);
      if (V2_SUBRESOURCES.contains(pair.getName())) {
        sub.put(pair.getName(), pair.getValue());
      }
    }
    String sep = "?";
    for (String name : sub.keySet()) {
      String v = sub.get(name);
      sb.append(sep).append(name).append(v == null || v.length() == 0 ? "" : "=" + v);
      sep = "&";
    }
    this.lastStringToSign = sb.toString();
    if (this.account.trim().length() == 0) {
      out.set("");
      return;
    }
    out.set("AWS " + this.account + ":" + Base64.getEncoder().encodeToString(hmac("HmacSHA1", utf8(this.key), utf8(this.lastStringToSign))));
  }

  private static final List<String> V2_SUBRESOURCES = java.util.Arrays.asList("acl", "cors", "delete", "lifecycle",
      "location", "logging", "notification", "partNumber", "policy", "requestPayment", "response-cache-control",
      "response-content-disposition", "response-content-encoding", "response-content-language",
      "response-content-type", "response-expires", "restore", "tagging", "torrent", "uploadId", "uploads",
      "versionId", "versioning", "versions", "website");

  /** The lower-case hex SHA-256 of the bytes of text, into out. */
  static void sha256Hex(TextBuffer3 text, TextBuffer3 out) {
    out.set(hex(sha256(text.toBytes())));
  }

  /**
   * Reads profile from the AWS credentials and config files in dir (the .aws folder of the home
   * directory when empty): keys, session token, role, source profile and region. A role with a
   * source profile takes that profile's keys.
   */
  void loadProfile(String profile, String dir) {
    this.profileAccessKey = "";
    this.profileSecretKey = "";
    this.profileSessionToken = "";
    this.profileRoleArn = "";
    this.profileSourceProfile = "";
    this.profileRegion = "";
    String name = profile == null || profile.trim().length() == 0 ? "default" : profile.trim();
    IniConfig credentials = readProfileFile(dir, "credentials");
    IniConfig config = readProfileFile(dir, "config");
    this.profileRoleArn = profileValue(credentials, config, name, "role_arn");
    this.profileSourceProfile = profileValue(credentials, config, name, "source_profile");
    this.profileRegion = profileValue(credentials, config, name, "region");
    String keys = this.profileSourceProfile.length() > 0 ? this.profileSourceProfile : name;
    this.profileAccessKey = profileValue(credentials, config, keys, "aws_access_key_id");
    this.profileSecretKey = profileValue(credentials, config, keys, "aws_secret_access_key");
    this.profileSessionToken = profileValue(credentials, config, keys, "aws_session_token");
  }

  /** Puts a pair for each profile of the credentials and config files in dir into out: "" and its name. */
  void listProfiles(String dir, StringList2 out) {
    out.clear();
    java.util.Set<String> names = new java.util.LinkedHashSet<String>();
    for (String file : new String[] {"credentials", "config"}) {
      IniConfig ini = readProfileFile(dir, file);
      if (ini == null) {
        continue;
      }
      for (String section : ini.getSectionNames()) {
        String name = section.startsWith("profile ") ? section.substring(8).trim() : section.trim();
        if (name.length() > 0) {
          names.add(name);
        }
      }
    }
    for (String name : names) {
      out.add("");
      out.add(name);
    }
  }

  String getAccessKey() {
    return this.profileAccessKey;
  }

  String getSecretKey() {
    return this.profileSecretKey;
  }

  String getSessionToken() {
    return this.profileSessionToken;
  }

  String getRoleArn() {
    return this.profileRoleArn;
  }

  String getSourceProfile() {
    return this.profileSourceProfile;
  }

  String getRegion() {
    return this.profileRegion;
  }

  private static IniConfig readProfileFile(String dir, String file) {
    String folder = dir == null || dir.trim().length() == 0 ? System.getProperty("user.home") + java.io.File.separator + ".aws" : dir.trim();
    java.io.File path = new java.io.File(folder, file);
    if (!path.isFile()) {
      return null;
    }
    try {
      return IniConfig.loadFile(path.getPath());
    }
    catch (ODataException e) {
      throw new ParseException(e, 600, ParseException.describe(e));
    }
  }

  /** A key of profile, from the credentials file first and then from the config file ("profile name" sections too). */
  private static String profileValue(IniConfig credentials, IniConfig config, String profile, String key) {
    String value = credentials == null ? null : credentials.getProperty(profile, key);
    if ((value == null || value.length() == 0) && config != null) {
      value = config.getProperty("profile " + profile, key);
      if (value == null || value.length() == 0) {
        value = config.getProperty(profile, key);
      }
    }
    return value == null ? "" : value.trim();
  }

  /** Host, path and query of url (the path of a URL without a scheme is the whole text before '?'). */
  private static String[] splitUrl(String url) {
    String text = url == null ? "" : url;
    String host = "";
    int scheme = text.indexOf("://");
    if (scheme >= 0) {
      int slash = text.indexOf('/', scheme + 3);
      host = slash < 0 ? text.substring(scheme + 3) : text.substring(scheme + 3, slash);
      text = slash < 0 ? "/" : text.substring(slash);
    }
    int query = text.indexOf('?');
    String q = query < 0 ? "" : text.substring(query + 1);
    if (query >= 0) {
      text = text.substring(0, query);
    }
    int at = host.indexOf('@');
    return new String[] {(at >= 0 ? host.substring(at + 1) : host).toLowerCase(Locale.ROOT), text, q};
  }

  /** The canonical query: the parameters (or the query text when there are none) encoded and sorted. */
  private static String canonicalQuery(Vector queryParams, String query) {
    List<String> pairs = new ArrayList<String>();
    if (queryParams != null && queryParams.size() > 0) {
      for (int i = 0; i < queryParams.size(); i++) {
        HeaderPair pair = (HeaderPair) queryParams.get(i);
        pairs.add(uriEncode(pair.getName()) + "=" + uriEncode(pair.getValue() == null ? "" : pair.getValue()));
      }
    }
    else if (query.length() > 0) {
      for (String p : query.split("&")) {
        int eq = p.indexOf('=');
        String n = eq < 0 ? p : p.substring(0, eq);
        String v = eq < 0 ? "" : p.substring(eq + 1);
        pairs.add(uriEncode(urlDecode(n)) + "=" + uriEncode(urlDecode(v)));
      }
    }
    Collections.sort(pairs);
    return String.join("&", pairs);
  }

  private static String urlDecode(String s) {
    try {
      return java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
    }
    catch (java.io.UnsupportedEncodingException e) {
      return s;
    }
  }

  /** Percent-encodes s as AWS wants it: all but A-Z a-z 0-9 - _ . ~, in upper-case hex. */
  private static String uriEncode(String s) {
    return TextUtil.encodeUri(s, true);
  }

  private static SimpleDateFormat utcFormat(String pattern) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format;
  }

  private static byte[] utf8(String s) {
    return (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] sha256(byte[] data) {
    return CryptoUtil.digest("SHA-256", data);
  }

  private static byte[] hmac(String algorithm, byte[] key, byte[] data) {
    try {
      Mac mac = Mac.getInstance(algorithm);
      mac.init(new SecretKeySpec(key, algorithm));
      return mac.doFinal(data);
    }
    catch (java.security.GeneralSecurityException e) {
      throw new ParseException(e, 603, ParseException.describe(e));
    }
  }

  private static String hex(byte[] data) {
    return StringUtil.toHex(data);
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
