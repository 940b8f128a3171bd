package LorbeVel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * The HttpComponent as the Box client sees it: the access token, a JSON writer for request bodies,
 * requests sent through writeBody/executeRequest, server errors raised by throwServerError,
 * uploads in parts through uploadPart and progress through onProgress. Its requests end with
 * finishRequest (the body and headers of the request are dropped) and then resetTransferFlags
 * (the query parameters and range), which subclasses may skip while a transfer runs.
 */
public class RestClientBase extends HttpComponent {

  /** False during construction and true from the first reset on, so resets set the OAuth endpoints again. */
  protected boolean reinitializeOAuth;
  /** The status line of the last response. */
  protected String responseStatus = "";
  /** Builds JSON request bodies. */
  protected JsonReader jsonWriter;
  /** A buffer subclasses build short texts in. */
  protected TextBuffer3 scratchBuffer = new TextBuffer3();

  public RestClientBase(Object listener, Object config) {
    super(listener, config);
    this.jsonWriter = new JsonReader(null, config);
  }

  public void reset() {
    this.reinitializeOAuth = true;
    resetAll();
    this.responseStatus = "";
    this.jsonWriter.reset();
    this.scratchBuffer.clear();
  }

  /** The OAuth access token (or whole Authorization value) the requests carry. */
  public void setAccessToken(String accessToken) {
    setRequestBody(accessToken);
  }

  public String getAccessToken() {
    return getRequestBody();
  }

  protected void setRequestUrl(String url) {
    setUrl(url);
  }

  protected void setRequestBody(byte[] data, int offset, int length) {
    setPostData(data, offset, length);
  }

  protected void addQueryParameter(String name, String value) {
    addQueryParam(name, value);
  }

  /** Sends the request set up and keeps its status line in responseStatus. */
  protected void executeRequest(int method, boolean readResponse) {
    try {
      execute(method, readResponse);
    }
    finally {
      this.responseStatus = getStatusLine();
    }
  }

  /**
   * Sends data to path; subclasses override it to build the URL and authorize the request. This
   * one sends path as it is.
   */
  protected void writeBody(String path, int method, byte[] data, int dataLen, boolean readResponse) {
    if (dataLen < 0) {
      dataLen = data.length;
    }
    try {
      setRequestUrl(path);
      setRequestBody(data, 0, dataLen);
      executeRequest(method, readResponse);
    }
    finally {
      if (!this.persistent) {
        closeConnection();
      }
      finishRequest();
      resetTransferFlags();
    }
  }

  @Override
  protected void sendRequest(String path, int method, byte[] content, int contentLen, boolean readResponse) {
    writeBody(path, method, content, contentLen, readResponse);
  }

  /** Sends a text body (UTF-8) to path and keeps the response. */
  protected void sendRequest(String path, int method, String body) {
    byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
    writeBody(path, method, data, data.length, true);
  }

  /** Drops the body and extra headers of the request just sent. */
  @Override
  protected void finishRequest() {
    resetRequest();
  }

  /** Clears the query parameters and range once a request is done. */
  protected void resetTransferFlags() {
    super.finishRequest();
  }

  @Override
  protected void parseErrorResponse(ByteBuffer3 content) {
    throwServerError(content);
  }

  /** Raises the error of a response whose status is 300 or more; response is its body. */
  protected void throwServerError(TextBuffer3 response) {
    String text = response.getText().trim();
    throw new SshException(600, getStatusLine() + (text.length() > 0 ? ": " + text : ""));
  }

  @Override
  protected void uploadChunk(ByteBuffer4 payload, long total) {
    TextBuffer4 part = new TextBuffer4();
    part.setBytes(payload.toBytes());
    uploadPart(part, total);
  }

  /** Sends one part of an upload; subclasses add the headers their service wants. */
  protected void uploadPart(TextBuffer4 contents, long expectedTotalSize) {
    writeBody(getUrl(), 5, contents.toBytes(), contents.length(), true);
    this.uploadOffset += contents.length();
  }

  @Override
  public void notifyProgress(int current, int total, boolean[] cancel) {
    onProgress(current, total, cancel);
  }

  /** Told the progress of a transfer; cancel[0] = true stops it. Ignored here. */
  public void onProgress(int current, int total, boolean[] cancel) {
  }

  /** Throws error 604 with message when value is empty. */
  protected void requireValue(String value, String message) {
    if (lengthOf(value) == 0) {
      throw new SshException(604, message);
    }
  }

  protected int lengthOf(String s) {
    return textLength(s);
  }

  /** Compares the first length characters of a and b with regard to case; 0 when equal. */
  protected int comparePrefix(String a, String b, int length) {
    String x = a == null ? "" : a.substring(0, Math.min(length, a.length()));
    String y = b == null ? "" : b.substring(0, Math.min(length, b.length()));
    return compareText(x, y);
  }

  protected int splitInto(String text, String separator, StringList parts) {
    return split(text, separator, parts);
  }

  /** The status code of a status line ("HTTP/1.1 409 Conflict" gives "409"); "" when none. */
  protected String extractStatusCode(String statusLine) {
    String[] parts = StringUtils.split(statusLine == null ? "" : statusLine.trim(), " ");
    return parts.length > 1 ? parts[1] : "";
  }

  /** Starts a new JSON request body. */
  protected void beginJsonBody() {
    this.jsonWriter = new JsonReader(null, this.config);
  }

  protected void writeJsonField(String name, String value) {
    this.jsonWriter.writeProperty(name, value, 2);
  }

  protected void resetJsonParser() {
    resetParser();
  }

  protected void readResponseBody(TextBuffer3 out) {
    out.set(getResponseText());
  }

  /** The text of the node jsonParser has selected. */
  protected String getJsonValue() {
    return this.jsonParser.getText();
  }

  /** Selects path in jsonParser when it is there. */
  protected boolean trySelect(String path) {
    return this.jsonParser.moveTo(path);
  }

  /**
   * Hashes contents with hashName (or algorithm when set) into result, in base64. The parts of a
   * hash over several calls are collected in state: startHash begins a new one, and isFinalPart
   * gives the digest of all the parts and clears state.
   */
  protected void computeHash(String hashName, String algorithm, TextBuffer4 contents, TextBuffer4 state,
      boolean startHash, boolean isFinalPart, TextBuffer3 result) {
    if (startHash) {
      state.clear();
    }
    state.append(contents.toBytes());
    if (!isFinalPart) {
      return;
    }
    String name = lengthOf(algorithm) > 0 ? algorithm : hashName;
    if (StringUtils.compare(name, "sha1") == 0) {
      name = "SHA-1";
    }
    else if (StringUtils.compare(name, "sha256") == 0) {
      name = "SHA-256";
    }
    try {
      MessageDigest digest = MessageDigest.getInstance(name);
      result.set(Base64.getEncoder().encodeToString(digest.digest(state.toBytes())));
    }
    catch (NoSuchAlgorithmException e) {
      throw new SshException(600, "Unknown hash algorithm: " + name + ".");
    }
    finally {
      state.clear();
    }
  }
}
