package LorbeVel;

/**
 * A plain HTTP client on the storage client base: the instance metadata, container credential,
 * STS and ADFS requests of the object-store connection go through it. A request is set up with
 * setUrl, setBody, setOtherHeaders and the connection settings and sent with send (or get and
 * put); the answer is read with getTransferredData and getTransferredHeaders.
 */
class WebClient extends ServiceClientBase {
  /** HTTP authentication schemes by number, as AuthScheme takes them. */
  private static final String[] AUTH_SCHEMES = {"Basic", "Digest", "Proprietary", "None", "NTLM", "Negotiate", "OAuth"};

  private byte[] body = new byte[0];
  private String sessionToken = "";

  WebClient(Object listener, Object config) {
    super(listener, config);
  }

  /** The body of the next request. */
  void setBody(byte[] data) {
    this.body = data == null ? new byte[0] : data;
  }

  /** The security token sent as x-amz-security-token when the other headers carry none. */
  void setSessionToken(String token) {
    this.sessionToken = token == null ? "" : token;
  }

  void setUserAgent(String value) {
    getOption("UserAgent=" + (value == null ? "" : value));
  }

  /** 0 never follows a redirect; any other value follows them. */
  void setFollowRedirects(int value) {
    getOption("FollowRedirects=" + value);
  }

  /** The HTTP authentication scheme by number: 0 Basic, 1 Digest, 2 Proprietary, 3 None, 4 NTLM, 5 Negotiate, 6 OAuth. */
  void setAuthScheme(int value) {
    if ((value < 0) || (value >= AUTH_SCHEMES.length)) {
      throw new ParseException(202, "Invalid AuthScheme: " + value + ".");
    }
    setAuthScheme(AUTH_SCHEMES[value]);
  }

  /** Sends the request set up to its URL with method (1 GET, 2 POST, 3 HEAD, 4 DELETE, 5 PUT). */
  void send(int method) {
    if ((this.sessionToken.length() > 0) && (getOtherHeaders().toLowerCase().indexOf("x-amz-security-token:") < 0)) {
      String headers = getOtherHeaders();
      setOtherHeaders((headers.length() > 0 && !headers.endsWith("\n") ? headers + "\r\n" : headers)
          + "x-amz-security-token: " + this.sessionToken);
    }
    setPostData(this.body, 0, this.body.length);
    try {
      executeRequest(method, true);
    }
    finally {
      this.body = new byte[0];
      resetTransferFlags();
    }
  }

  void get(String url) {
    setUrl(url);
    send(1);
  }

  void put(String url) {
    setUrl(url);
    send(5);
  }

  /** The body of the last response. */
  byte[] getTransferredData() {
    return getResponseData();
  }
}
