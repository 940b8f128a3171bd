package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

/**
 * The HTTP component SecureSession wraps: the settings of an {@link HttpRequest} plus the
 * component's own state (cookies to send, proxy and firewall, certificates, body data), sent by
 * an {@link HttpRequestExecutor}. The transfer events go to the component's ResponseSink, and the
 * response (status line, headers, data) stays readable until the next request.
 */
class HttpEngine extends HttpRequest {

   /** Set while the owning wrapper applies its defaults. */
   boolean initializing;

   private final ResponseSink sink;
   private final Vector<Cookie> cookieList = new Vector<Cookie>();
   private final Vector<ResponseHeader> headerList = new Vector<ResponseHeader>();
   private FirewallSettings firewall = new FirewallSettings();
   private ProfileProvider proxy = new ProfileProvider();
   /** The TLS provider: 0 automatic, 1 platform, 2 internal; requests always use the JDK's TLS. */
   private int sslMode;
   private byte[] data;
   private String customHeaders = "";
   private HttpRequestExecutor executor;
   private String requestLine = "";
   private String statusLine = "";
   private String responseCharset = "";
   private final ByteArrayOutputStream transferred = new ByteArrayOutputStream();

   /**
    * @param sink      gets the transfer events
    * @param container the object the component was made for (the sink's owner)
    */
   HttpEngine(ResponseSink sink, Object container) {
      this.sink = sink;
   }

   /** Setting false ends the request in progress; each request opens its own connection. */
   public void setConnected(boolean connected) {
      if (!connected)
         close();
   }

   public boolean isConnected() {
      return executor != null;
   }

   public void setLogin(String user) {
      setUsername(user);
   }

   public void setUserName(String user) {
      setUsername(user);
   }

   public String getUserName() {
      return getUsername();
   }

   public void setKeepAlive(boolean keepAlive) {
      setUseKeepAlive(keepAlive);
   }

   /** The authentication scheme by number (see ProfileProvider.schemeName). */
   public void setAuthMode(int mode) {
      setAuthScheme(ProfileProvider.schemeName(mode));
   }

   public void setAuthRealm(String realm) {
      setKerberosRealm(realm);
   }

   /** The service principal name the server is authenticated under. */
   public void setAlternateName(String name) {
      setKerberosSpn(name);
   }

   public void setDomain(String localHost) {
      setLocalHost(localHost);
   }

   public void setAgent(String agent) {
      setUserAgent(agent);
   }

   public String getAgent() {
      return getUserAgent();
   }

   public void setSslMode(int mode) {
      sslMode = mode;
   }

   public int getMode() {
      return sslMode;
   }

   /** The method of the request (GET, POST, ...). */
   public String getLabel() {
      return getMethod();
   }

   public void setLabel(String method) {
      setMethod(method);
   }

   //region URL

   /** The host of the URL. */
   public String getHost() {
      URI uri = uri();
      return uri == null || uri.getHost() == null ? "" : uri.getHost();
   }

   /** Sends the request to this host, keeping the rest of the URL. */
   public void setHost(String host) {
      URI uri = uri();
      setUrl(uri == null ? "http://" + host + "/" : rebuild(uri, uri.getScheme(), host, uri.getPort()));
   }

   /** The port of the URL, or its scheme's default port. */
   public int getPort() {
      URI uri = uri();
      if (uri == null)
         return 0;
      return uri.getPort() > 0 ? uri.getPort() : isSecure() ? 443 : 80;
   }

   /** Sends the request to this port (0 for the scheme's default), keeping the rest of the URL. */
   public void setPort(int port) {
      URI uri = uri();
      if (uri != null)
         setUrl(rebuild(uri, uri.getScheme(), uri.getHost(), port > 0 ? port : -1));
   }

   /** Sends the request with this scheme (http, https), keeping the rest of the URL. */
   public void setScheme(String scheme) {
      URI uri = uri();
      if (uri != null)
         setUrl(rebuild(uri, scheme, uri.getHost(), uri.getPort()));
   }

   public boolean isSecure() {
      URI uri = uri();
      return uri != null && "https".equalsIgnoreCase(uri.getScheme());
   }

   /** The path and query of the URL, e.g. "/a/b?x=1". */
   public String getUrlPath() {
      URI uri = uri();
      if (uri == null)
         return "";
      String path = uri.getRawPath() == null ? "" : uri.getRawPath();
      return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
   }

   private URI uri() {
      if (StringUtils.isEmpty(getUrl()))
         return null;
      try {
         return new URI(getUrl());
      } catch (URISyntaxException e) {
         throw new SshException(e, 0, "Invalid URL: " + UrlUtils.sanitize(getUrl()));
      }
   }

   private static String rebuild(URI uri, String scheme, String host, int port) {
      try {
         StringBuilder sb = new StringBuilder(new URI(scheme, uri.getUserInfo(), host, port,
               null, null, null).toString());
         if (uri.getRawPath() != null)
            sb.append(uri.getRawPath());
         if (uri.getRawQuery() != null)
            sb.append('?').append(uri.getRawQuery());
         if (uri.getRawFragment() != null)
            sb.append('#').append(uri.getRawFragment());
         return new URI(sb.toString()).toString();
      } catch (URISyntaxException e) {
         throw new SshException(e, 0, "Invalid URL part: " + e.getMessage());
      }
   }

   //endregion

   //region headers, cookies, body

   public Vector<Cookie> getCookieList() {
      return cookieList;
   }

   public void setAcceptLanguage(String value) {
      setHeaderValue("Accept-Language", value);
   }

   public void setAcceptEncoding(String value) {
      setHeaderValue("Accept-Encoding", value);
   }

   public void setPragma(String value) {
      setHeaderValue("Pragma", value);
   }

   /** Extra header lines ("Name: value", one a line) sent with each request. */
   public void setCustomHeader(String headers) {
      customHeaders = headers == null ? "" : headers;
   }

   private void setHeaderValue(String name, String value) {
      if (StringUtils.isEmpty(value))
         getRequestHeaders().remove(name);
      else
         addRequestHeader(name, value);
   }

   /** The body of the next request; null sends none. */
   public byte[] getData() {
      return data;
   }

   public void setData(byte[] data) {
      this.data = data;
   }

   /** The response body goes to this stream. */
   public void writeTo(OutputStream stream) {
      setOutputStream(stream);
   }

   /** The request body is read from this stream. */
   public void readFrom(InputStream stream) {
      try {
         setInputStream(stream);
      } catch (ConnectorException e) {
         throw new SshException(e, 0, e.getMessage());
      }
   }

   //endregion

   //region proxy, firewall, certificates

   public ProfileProvider getProxy() {
      return proxy;
   }

   public void setProxy(ProfileProvider proxy) {
      this.proxy = proxy == null ? new ProfileProvider() : proxy;
   }

   public void setProxyHost(String host) {
      proxy.setHost(host);
   }

   public FirewallSettings getFirewall() {
      return firewall;
   }

   public void setFirewall(FirewallSettings firewall) {
      this.firewall = firewall == null ? new FirewallSettings() : firewall;
   }

   /** The server certificate accepted: "*" accepts any. */
   public void setCertificate(String cert) {
      setSslCert(cert);
   }

   public void setServerCert(Certificate2 cert) {
      setSslCert(cert == null ? "" : cert.getCertificateData());
   }

   public void setClientCert(Certificate2 cert) {
      setSslClientCert(cert == null ? "" : cert.getCertificateData());
   }

   /** The JDK client the requests go through exposes no socket, so there is none to give. */
   public SSLSocket getSocket() {
      return null;
   }

   /**
    * Applies ("Name=Value", kept as a config line of the request) or reads ("Name": the value of
    * the last such line, "" when none) a setting.
    */
   public String getOption(String setting) {
      int eq = setting.indexOf('=');
      if (eq >= 0) {
         addConfigLine(setting);
         return "";
      }
      String value = "";
      for (String line : getConfigLines()) {
         int i = line.indexOf('=');
         if (i > 0 && line.substring(0, i).trim().equalsIgnoreCase(setting.trim()))
            value = line.substring(i + 1);
      }
      return value;
   }

   //endregion

   //region sending

   /** Gets the URL. */
   public void get(String url) {
      setUrl(url);
      setMethod("GET");
      sendRequest();
   }

   /**
    * Sends the request with its method, URL, headers, cookies and body; the response is kept
    * (status line, headers, data) and the events go to the sink.
    */
   public void sendRequest() {
      flush();
      setHeaderValue("Cookie", cookieHeader());
      for (String line : customHeaders.split("\r?\n")) {
         int colon = line.indexOf(':');
         if (colon > 0)
            addRequestHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
      }
      try {
         setProxyServer(proxy.getHost());
         setProxyPort(proxy.getPort());
         setProxyUser(proxy.getUsername());
         setProxyPassword(proxy.getPassword());
         setFirewallServer(firewall.getHost());
         setFirewallPort(firewall.getPort());
         setFirewallType(String.valueOf(firewall.getType()));
         setFirewallUser(firewall.getUser());
         setFirewallPassword(firewall.getPassword());
         HttpRequestExecutor run = new HttpRequestExecutor(this);
         if (data != null)
            run.setBodyBytes(data);
         run.setListener(new Events());
         executor = run;
         requestLine = getMethod() + " " + getUrlPath() + " HTTP/" + StringUtils.defaultString(getHttpVersion(), "1.1");
         run.sendRequest(getMethod());
      } catch (ConnectorException e) {
         throw new SshException(e, 0, e.getMessage());
      } finally {
         if (executor != null) {
            statusLine = executor.getStatusLine();
            responseCharset = executor.getContentCharset();
         }
         executor = null;
      }
   }

   private String cookieHeader() {
      StringBuilder sb = new StringBuilder();
      for (Cookie c : cookieList)
         sb.append(sb.length() == 0 ? "" : "; ").append(c.getName()).append('=').append(c.getValue());
      return sb.toString();
   }

   /** Ends the request in progress. */
   public void close() {
      HttpRequestExecutor run = executor;
      if (run != null)
         run.cancel();
   }

   /** Drops the response of the last request (status, headers, data). */
   public void flush() {
      statusLine = "";
      requestLine = "";
      responseCharset = "";
      headerList.clear();
      transferred.reset();
   }

   //endregion

   //region response

   public String getRequestLine() {
      return requestLine;
   }

   public String getStatusLine() {
      return statusLine;
   }

   /** The response headers, in the order received. */
   public Vector<ResponseHeader> getHeaderList() {
      return headerList;
   }

   /** The data the last request received. */
   public byte[] getTransferredData() {
      return transferred.toByteArray();
   }

   /** The data the last request received, as text in the response's charset. */
   public String getResponseText() {
      return new String(getTransferredData(), Charset.forName(getCharset()));
   }

   /** The charset of the response, else the request's. */
   public String getCharset() {
      if (!StringUtils.isEmpty(responseCharset) && Charset.isSupported(responseCharset))
         return responseCharset;
      return StringUtils.isEmpty(getEncoding()) ? "utf-8" : getEncoding();
   }

   //endregion

   /** Passes the executor's events to the sink, keeping the headers and data received. */
   private class Events implements ExtendedResult {
      public void onConnected(int statusCode, String description) {
         if (sink != null)
            sink.onConnected(statusCode, description);
      }

      public void onConnectionStatus(String event, int statusCode, String description) {
         if (sink != null)
            sink.onConnectionStatus(event, statusCode, description);
      }

      public void onDisconnected(int statusCode, String description) {
         if (sink != null)
            sink.onDisconnected(statusCode, description);
      }

      public void onEndTransfer(int direction) {
         if (sink != null)
            sink.onEndTransfer(direction);
      }

      public void onMessage(int errorCode, String description) {
         if (sink != null)
            sink.onFailure(errorCode, description);
      }

      public void onHeader(String name, String value) {
         headerList.add(new ResponseHeader(name, value));
         if (sink != null)
            sink.onHeader(name, value);
      }

      public void onError(int level, String message, String logType) {
         if (sink != null)
            sink.onLog(level, message, logType);
      }

      public void onRedirect(String location, boolean[] accept) {
         if (sink != null)
            sink.onRedirect(location, accept);
      }

      public void onCookie(String name, String value, String expires, String domain, String path, boolean secure) {
         if (sink != null)
            sink.onCookie(name, value, expires, domain, path, secure);
      }

      public void write(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept) {
         if (sink != null)
            sink.write(certEncoded, subject, issuer, status, accept);
      }

      public void onMessage(String message) {
         if (sink != null)
            sink.onMessage(message);
      }

      public void onStartTransfer(int direction) {
         if (sink != null)
            sink.onStartTransfer(direction);
      }

      public void onStatusLine(String httpVersion, int statusCode, String description) {
         if (sink != null)
            sink.onStatusLine(httpVersion, statusCode, description);
      }

      public void onData(int direction, long bytesTransferred, int percentDone, byte[] block) {
         if (direction == 1)
            transferred.write(block, 0, block.length);
         if (sink != null)
            sink.onTransfer(direction, bytesTransferred, percentDone, block);
      }
   }
}
