package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ErrorResponseHandler implements ParseListener
{
  private ODataException cachedResponse = null;
  private RetryRule retryPolicy = null;
  private String requestUrl = null;
  private boolean matching = false;
  private boolean jsonEncoding = true;
  private String errorMessagePrefix;
  private String resetMarker;
  private final Vector<String>  errorCodes   = new Vector();
  private final Vector<String>  successCodes = new Vector();
  private final Vector<String>  errorMessages = new Vector();
  private final Hashtable<String, Vector<String>>  extraValues = new Hashtable();
  protected Vector<String> successPaths = new Vector();
  protected Vector<String> errorCodePaths = new Vector();
  protected Vector<String> errorMessagePaths = new Vector();
  private final Hashtable<String, Vector<String>> extraPaths = new Hashtable();
  protected Vector<String> successPathPatterns = new Vector();
  protected Vector<String> errorCodePatterns = new Vector();
  protected Vector<String> errorMessagePatterns = new Vector();
  private final Hashtable<String, Vector<String>> extraPathPatterns = new Hashtable();
  protected Vector<String>  retryPaths   = new Vector();
  protected Vector<RetryRule>  retryPolicies   = new Vector();
  protected Vector<String> retryKeys = null;
  private final Hashtable<String, String>  retryValues   = new Hashtable();

  public ErrorResponseHandler(ConfigSession context)
    throws ODataException
  {
    configure(context.getConfig());
  }

  public ErrorResponseHandler(Parameters parameters)
    throws ODataException
  {
    configure(parameters);
  }

  public ODataException build()
  {
    return (ODataException)collectErrors(new ExceptionBuilder());
  }

  private Object collectErrors(ErrorSink sink)
  {
    sendRequest();
    if (this.cachedResponse != null) {
      sink.setResponse(this.cachedResponse);
    }
    if (this.errorMessages.size() == 0) {
      return sink.build();
    }
    String defaultCode = "500";
    if (this.errorCodes.size() > 0) {
      // Only as many messages as there are codes get reported. Extra messages beyond the code
      // count are dropped, and so are extra codes.
      int count = Math.min(this.errorCodes.size(), this.errorMessages.size());
      for (int j = 0; j < count; j++) {
        String code;
        // With two codes per message, the first of each pair belongs to the message
        if (this.errorMessages.size() * 2 == this.errorCodes.size())
          code = this.errorCodes.get(j * 2);
        else {
          code = this.errorCodes.get(j);
        }
        String message = this.errorMessages.get(j);
        String text = "[" + code + "] " + message + (message.endsWith(".") ? " " : ". ");
        // A message whose code equals a success code, compared by TextUtil.sameText, is skipped.
        // Success codes come from successstatuscode and from any value found at a successcodepath.
        int matched = 0;
        for (String successCode : this.successCodes) {
          if (TextUtil.sameText(code, successCode)) {
            matched = 1;
            break;
          }
        }
        if (matched == 0)
          sink.append(text, code, j);
      }
    }
    else {
      for (int j = 0; j < this.errorMessages.size(); j++) {
        String message = this.errorMessages.get(j);
        String text = "";
        // Only non-exception sinks get the "[500] " prefix, because ExceptionBuilder already
        // records 500 as the status attribute.
        if (!(sink instanceof ExceptionBuilder)) {
          text = text + "[" + defaultCode + "] ";
        }
        text = text + message + (message.endsWith(".") ? " " : ". ");
        sink.append(text, defaultCode, j);
      }
    }

    return sink.build();
  }

  private void sendRequest() {
    // This runs at most once per handler. It returns when no retry path value matched during
    // parsing, or when the retry exception has already been built.
    if ((this.retryPolicy == null) || (this.cachedResponse != null)) return;

    String waitTimeKey = this.retryPolicy.getWaitTimeKey();
    if (!TextUtil.isEmpty(waitTimeKey)) {
      String waitTime = this.retryValues.get(waitTimeKey);
      if (!TextUtil.isEmpty(waitTime)) {
        // The wait time is read in seconds and passed to setWaitTime multiplied by 1000. A value
        // that does not parse becomes 0. A large value can overflow int, since 2147484 seconds or
        // more wraps.
        int seconds = TextUtil.toInt(waitTime, 0);
        this.retryPolicy.setWaitTime(seconds * 1000);
      }
    }

    DataSourceException.Builder builder = new DataSourceException.Builder().message(this.requestUrl).category(ErrorCategory.HTTP).code(262149);

    this.cachedResponse = ErrorFactory2.create(builder.build());
    ErrorFactory2.applyRetryRule((HttpException) this.cachedResponse, this.retryPolicy);
  }

  @Override
  public void startPath(StringBuilder path)
  {
    String current = path.toString();
    // Recording starts at the first path that begins with the shared prefix. A null prefix matches
    // every path. While matching, nested paths do not move the marker.
    if ((!this.matching) && ((this.errorMessagePrefix == null) || (current.startsWith(this.errorMessagePrefix)))) {
      this.matching = true;
      this.resetMarker = current;
    }
  }

  @Override
  public void endPath(StringBuilder path, String value)
  {
    if (this.matching) {
      String current = path.toString();
      // A null value means the path closes with no leaf value, so nothing is recorded.
      if (value != null) {
        recordValue(current, value);
      }
      // Recording stops only when the path that opened the match ends, so every value nested
      // inside it is recorded.
      if (current.equals(this.resetMarker))
        this.matching = false;
    }
  }

  private void recordValue(String path, String value)
  {
    // Retry values are collected here before any retry policy is chosen, so a wait time can come
    // from a path that appears before the matching retry path.
    if ((this.retryKeys != null) && (this.retryKeys.contains(path)))
      this.retryValues.put(path, value);
    if ((this.retryPaths != null) && (this.retryPaths.contains(path))) {
      // The same path may be configured more than once. Policies are tried in configuration order,
      // and the first one whose value matches wins. Later matches overwrite an earlier choice.
      for (int i = this.retryPaths.indexOf(path); 
        (i < this.retryPaths.size()) && (i != -1); 
        i = this.retryPaths.indexOf(path, i + 1)) {
        RetryRule policy = this.retryPolicies.get(i);
        if (policy.matches(value)) {
          this.retryPolicy = policy;
          this.requestUrl = value;
          break;
        }
      }
    }
    // Empty values can still select a retry policy above, but they are never stored as codes,
    // messages or extras.
    if (value.length() > 0) {
      if (!TextUtil.isEmpty(findMatch(path, this.errorCodePaths, this.errorCodePatterns))) {
        if (this.jsonEncoding)
          this.errorCodes.add(TextUtil.unescapeJson(value));
        else {
          this.errorCodes.add(TextUtil.unescapeXml(value));
        }
      }
      if (!TextUtil.isEmpty(findMatch(path, this.successPaths, this.successPathPatterns))) {
        if (this.jsonEncoding)
          this.successCodes.add(TextUtil.unescapeJson(value));
        else {
          this.successCodes.add(TextUtil.unescapeXml(value));
        }
      }
      if (!TextUtil.isEmpty(findMatch(path, this.errorMessagePaths, this.errorMessagePatterns))) {
        if (this.jsonEncoding)
          this.errorMessages.add(TextUtil.unescapeJson(value));
        else {
          this.errorMessages.add(TextUtil.unescapeXml(value));
        }
      }
      if (this.extraPaths.size() > 0) {
        Enumeration keys = this.extraPaths.keys();
        while (keys.hasMoreElements()) {
          String key = (String)keys.nextElement();
          // Each extra key is looked up in both tables under the same key. A key that has paths
          // but no pattern entry passes a null pattern list to findMatch.
          if (!TextUtil.isEmpty(findMatch(path, 
            this.extraPaths.get(key), 
            this.extraPathPatterns.get(key)))) {
            if (!this.extraValues.containsKey(key)) {
              this.extraValues.put(key, new Vector());
            }
            if (this.jsonEncoding)
              this.extraValues.get(key).add(TextUtil.unescapeJson(value));
            else
              this.extraValues.get(key).add(TextUtil.unescapeXml(value));
          }
        }
      }
    }
  }

  private void configure(Parameters parameters) throws ODataException {
    int k;
    if (parameters.count("errormessagepath") > 0) {
      for (int i = 0; i < parameters.count("errormessagepath"); i++) {
        addPath(parameters.getAt("errormessagepath", i), 
          this.errorMessagePaths, 
          this.errorMessagePatterns);
      }
    }
    if (parameters.count("errorcodepath") > 0) {
      for (int j = 0; j < parameters.count("errorcodepath"); j++) {
        addPath(parameters.getAt("errorcodepath", j), 
          this.errorCodePaths, 
          this.errorCodePatterns);
      }
    }
    if (parameters.count("successcodepath") > 0) {
      for (k = 0; k < parameters.count("successcodepath"); k++) {
        addPath(parameters.getAt("successcodepath", k), 
          this.successPaths, 
          this.successPathPatterns);
      }
    }
    if (parameters.count("successstatuscode") > 0) {
      for (k = 0; k < parameters.count("successstatuscode"); k++) {
        this.successCodes.add(parameters.getAt("successstatuscode", k));
      }
    }
    // The common prefix is computed only from message and code paths. Success and extra paths
    // outside that prefix are never recorded.
    if ((this.errorMessagePaths.size() > 0) || (this.errorMessagePatterns.size() > 0) || 
      (this.errorCodePaths.size() > 0) || (this.errorCodePatterns.size() > 0)) {
      this.errorMessagePrefix = commonPrefix(null, this.errorMessagePaths, false);
      this.errorMessagePrefix = commonPrefix(this.errorMessagePrefix, this.errorMessagePatterns, true);
      this.errorMessagePrefix = commonPrefix(this.errorMessagePrefix, this.errorCodePaths, false);
      this.errorMessagePrefix = commonPrefix(this.errorMessagePrefix, this.errorCodePatterns, true);
    }
    // Retry policies are built only when the path and value counts are equal. Otherwise all retry
    // settings are ignored.
    if ((parameters.count("errorretrypath") > 0) && (parameters.count("errorretryvalue") > 0) && 
      (parameters.count("errorretrypath") == parameters.count("errorretryvalue"))) {
      String retryMatch = parameters.get("retrymatch");
      for (int m = 0; m < parameters.count("errorretrypath"); m++) {
        RetryRule policy = new RetryRule();
        policy.setPath(parameters.getAt("errorretrypath", m));
        policy.setValue(parameters.getAt("errorretryvalue", m));
        // The count is checked against the index m, and the value read is the m-th
        // errormaxreqretries. The same holds for errorretrywaittime on the next check. A value
        // that does not parse gives -1.
        if (parameters.count("errormaxreqretries") > m) {
          policy.setMaxRetries(TextUtil.parseInt(parameters.getAt("errormaxreqretries", m), -1));
        }
        if (parameters.count("errorretrywaittime") > m) {
          policy.setWaitTime(TextUtil.parseInt(parameters.getAt("errorretrywaittime", m), -1));
        }
        policy.setMatch(retryMatch);
        this.retryPaths.add(policy.getPath());
        this.retryPolicies.add(policy);
      }
    }
    if (!TextUtil.isEmpty(parameters.get("errormessageencoding")))
      this.jsonEncoding = TextUtil.sameText(parameters.get("errormessageencoding"), "json");
  }

  // Paths with wildcards go to the pattern list, the rest to the plain list
  private void addPath(String path, Vector<String> plainPaths, Vector<String> patterns)
  {
    String converted = toLikePattern(path);
    if (TextUtil.hasWildcard(converted)) {
      patterns.add(converted);
    }
    else
      plainPaths.add(converted);
  }

  private static int indexOfWildcard(String path)
  {
    int i = 0; for (int j = path.length(); i < j; i++) {
      char c = path.charAt(i);
      if ((c == '_') || (c == '%') || (c == '\\'))
        return i;
    }
    return path.length();
  }

  // Shortens the prefix to what all paths share; patterns count only up to their first wildcard
  private static String commonPrefix(String prefix, Vector<String> paths, boolean wildcards) {
    for (String path : paths) {
      int end = wildcards ? indexOfWildcard(path) : path.length();
      if (prefix == null) {
        if (end == path.length())
          prefix = path;
        else
          prefix = path.substring(0, end);
      } else {
        // Characters are compared only up to the shorter of the prefix and this path's fixed part.
        // The prefix is then cut to that length, so a pattern never adds characters past its first
        // wildcard.
        int k = Math.min(prefix.length(), end);
        for (int n = 0; n < k; n++) {
          if (prefix.charAt(n) != path.charAt(n)) {
            prefix = prefix.substring(0, n);
            break;
          }
        }

        if (prefix.length() > k)
          prefix = prefix.substring(0, k);
      }
    }
    // A trailing "/" is removed, so the prefix also matches the parent path itself, for example
    // "/error/" becomes "/error". A null prefix, meaning no paths, is returned as is.
    if (TextUtil.endsWith(prefix, "/", true)) {
      prefix = prefix.substring(0, prefix.length() - 1);
    }
    return prefix;
  }

  private static String toLikePattern(String path) {
    // '*' in configured paths becomes LIKE's '%'. '_' is left as is, so it also acts as a
    // single-character wildcard.
    return path.replaceAll("\\*", "%");
  }

  private static String findMatch(String path, Vector<String> plainPaths, Vector<String> patterns) {
    // Exact paths are checked before patterns, and the first hit is returned. Callers only test
    // the result for emptiness.
    for (String candidate : plainPaths) {
      if (TextUtil.sameText(candidate, path)) {
        return candidate;
      }
    }
    for (String candidate : patterns) {
      if (TextUtil.matchesLike(candidate, path)) {
        return candidate;
      }
    }
    return null;
  }

  class ExceptionBuilder implements ErrorSink
  {
    private ODataException response;
    private final StringBuilder message = new StringBuilder();
    private String statusCode = "500";

    private ExceptionBuilder() {
    }
    @Override
    public void setResponse(ODataException response) {
      this.response = response;
    }

    @Override
    public void append(String text, String code, int index) {
      // The first appended message fixes the status code. Later codes are kept only in the message
      // text.
      if (this.message.length() == 0) {
        this.statusCode = code;
      }
      this.message.append(text);
    }
    @Override
    public Object build() {
      // A retry exception takes precedence over any collected messages. Null means there is no
      // error to report.
      if (this.response != null) return this.response;
      if (this.message.length() == 0) {
        return null;
      }
      return ErrorFactory2.create(new DataSourceException.Builder()
        .category(ErrorCategory.HTTP)
        .code(262149)
        .message(this.message.toString())
        .attribute("http.status_code", this.statusCode)
        .attribute("exception.code", this.statusCode)
        .build());
    }
  }

  static abstract interface ErrorSink
  {
    public abstract void setResponse(ODataException response);

    public abstract void append(String text, String code, int index);

    public abstract Object build();
  }
}
