package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static helpers shared by the HTTP operations: schema fragments for their inputs and outputs,
 * input validation, and copying response cookies and headers into the session.
 */
class HttpRequestHelper {
  public static String ResponseOutputs =  "<output name=statuscode     desc='The HTTP status code returned from the request.' />" +
                          "<output name=content        desc='The content of the HTTP response.' />" +
                          "<output name=cookie:*       desc='The cookies returned with the response.' />" +
                          "<output name=allcookies     desc='All of the cookies from the response, returned as a single string.' />" +
                          "<output name=header:*       desc='The headers returned with the response.' />";
  public static String AuthInputs = "<input name=user            desc='The username to authenticate with if the authscheme parameter is set to something other than None.' /><input name=password        desc='The password to authenticate with if the authscheme parameter is set to something other than None.' /><input name=authscheme      desc='The authorization mechanism to use. Only relevant if user and password are provided. Valid values are BASIC, DIGEST, and NTLM. Default is BASIC.' />";  
  public static String OAuthInputs  =     "<input name='version' desc='The OAuth version. Use OAuth to authorize the request. Default is Disabled. Valid values are Disabled,1.0,and 2.0. Default is Disabled' /><input name='token' desc='The request token for OAuth.'/><input name='token_secret' desc='The request token secret. OAuth 1.0 only.'/><input name='sign_method' desc='The signature method used to calculate the signature for OAuth 1.0. Valid values are MAC-SHA1 and PLAINTEXT. Default is HMAC-SHA1' /><input name='client_id' desc='The client Id. OAuth 1.0 only.'/><input name='client_secret' desc='The client secret. OAuth 1.0 only.'/>";
  
  public static String CustomParamInputs = "<input name=paramname#  desc='The name for each parameter to pass with the request.'/><input name=paramvalue# desc='The value for each parameter to pass with the request.'/>";
  public static String AllInputs = ScriptSchema.namespace("http") +
                                    ScriptSchema.subNamespace("http","header") + 
                                    ScriptSchema.subNamespace("http","cookie") +
                                    "<ns prefix='ssl' name='http://www.vendor.example/ns?ssl/' />" +                                   
                                    "<input name='timeout'           desc='The timeout, in seconds, for the operation to complete. Zero (0) means no timeout. Default is 60' />" +                        
                                    "<input name='proxy_server'      desc='The IP address or host name of the proxy server used for the request. Source is proxy_server' />" +        
                                    "<input name='proxy_auto'        desc='Whether or not the proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java. Source is proxy_auto. Valid values are TRUE and FALSE. Default is FALSE' />" +                                      
                                    "<input name='proxy_port'        desc='The port number of the proxy server. Source is proxy_port' />" +
                                    "<input name='proxy_user'        desc='The user Id used to authenticate with the proxy server. Source is proxy_user' />" +
                                    "<input name='proxy_password'    desc='The password used to authenticate with the proxy server. Source is proxy_password' />" +
                                    "<input name='proxy_authscheme'  desc='The authentication scheme of the proxy server. Valid values are BASIC,DIGEST,NONE,NTLM, and NEGOTIATE. Default is BASIC' />" +
                                    "<input name='proxy_authtoken'   desc='The proxy authentication token.' />" +
                                    "<input name='proxy_ssltype'     desc='The SSL type of the proxy server. Valid value are AUTO, ALWAYS, NEVER, and TUNNEL. Default is AUTO' />" +
                                    "<input name='firewall_server'   desc='The IP address or host name of the firewall. Source is firewall_host' />" +
                                    "<input name='firewall_port'     desc='The port number of the firewall. Source is firewall_port' />" +
                                    "<input name='firewall_user'     desc='The user Id used to authenticate with the firewall. Source is firewall_user' />" +
                                    "<input name='firewall_password' desc='The password used to authenticate with the firewall. Source is firewall_password' />" +
                                    "<input name='firewall_type'     desc='The type of the firewall. Source is firewall_type. Valid values are NONE,TUNNEL,SOCKS4,and SOCKS5. Default is NONE' />" +
                                    "<input name='kerberoskdc'       desc='The KDC setting of Kerberos, available when authscheme is Negotiate. '/>" +
                                    "<input name='kerberosrealm'     desc='The Realm setting of Kerberos, available when authscheme is Negotiate. '/>" +
                                    "<input name=internalconfig#     desc='Sets an internal configuration setting.'/>" +
                                    "<input name='charset'           desc='The charset of the exchanged/transferred data. Default is UTF-8' />" +                                                       
                                    "<input name=httpversion      desc='Version of the HTTP protocol to use. Valid values are 1.0 and 1.1. Default is 1.1' />" +
                                    "<input name=cookie:*         desc='Any cookies to add to the request.' />" +
                                    "<input name=followredirects  desc='Whether or not to follow HTTP redirects. Valid values are TRUE and FALSE. Default is TRUE.' />" +
                                    "<input name=sslcert             desc='The SSL certificate to be accepted from the server. Any other certificate will be rejected. This can take the form of a full PEM certificate, the path to a file containing the certificate, the public key, the MD5 thumbprint, or the SHA-1 thumbprint. If not specified any valid certificate will be accepted. Default is TRUSTED' />" +
                                    "<input name='sslclientcert'     desc='The name of the certificate store for the client certificate.' />" +
                                    "<input name='sslclientcerttype' desc='The store type of the client certificate. Valid values are USER,MACHINE,PFXFILE,PFXBLOB,JKSFILE,JKSBLOB,PEMKEY_FILE,PEMKEY_BLOB,PUBLIC_KEY_FILE,PUBLIC_KEY_BLOB,SSHPUBLIC_KEY_BLOB,P7BFILE,P7BBLOB,SSHPUBLIC_KEY_FILE,PPKFILE,PPKBLOB,XMLFILE,and XMLBLOB' />" +                                    
                                    "<input name='sslclientcertpassword' desc='The password of the client certificate.' />" +
                                    "<input name='sslclientcertsubject' desc='The subject of the client certificate. Using an asterisk will find the first certificate in the store.' />" +
                                    "<input name='logfile'           desc='The file where exchanged/transferred data is logged.'/>" +
                                    "<input name='verbosity'         desc='The detail level to use when logging the exchanged/transferred data to the file specified by the logfile input.'/>" + 
                                    "<output name=ssl:issuer          desc='The issuer of the SSL certificate.' />"+
                                    "<output name=ssl:subject         desc='The subject of the SSL certificate.' />" + 
                                    ResponseOutputs;
  /**
   * Rejects a missing url and any enumerated option outside its listed values; an empty or absent
   * option is always accepted. Matching goes through StringUtils.isEqual, so case handling is
   * whatever that method does.
   */
  public static void validateInputs (ConfigSession config) throws ODataException{
      if (StringUtils.isEmpty(config.getProperty("url")))
         throw new ProtocolException("URL is requireed");
      
      if (!StringUtils.isEmpty(config.getProperty("proxy_ssltype")) &&
         !StringUtils.isEqual(config.getProperty("proxy_ssltype"), "AUTO") &&
         !StringUtils.isEqual(config.getProperty("proxy_ssltype"), "ALWAYS") && 
         !StringUtils.isEqual(config.getProperty("proxy_ssltype"), "NEVER") &&      
         !StringUtils.isEqual(config.getProperty("proxy_ssltype"), "TUNNEL"))
          throw new ProtocolException("ProxySSLType should be set to one of these values: AUTO, ALWAYS, NEVER, TUNNEL");
      
      if (!StringUtils.isEmpty(config.getProperty("proxy_authscheme")) &&
         !StringUtils.isEqual(config.getProperty("proxy_authscheme"), "BASIC") &&
         !StringUtils.isEqual(config.getProperty("proxy_authscheme"), "DIGEST") && 
         !StringUtils.isEqual(config.getProperty("proxy_authscheme"), "NONE") &&      
         !StringUtils.isEqual(config.getProperty("proxy_authscheme"), "NTLM") && 
         !StringUtils.isEqual(config.getProperty("proxy_authscheme"), "NEGOTIATE"))
          throw new ProtocolException("ProxAuthScheme should be set to one of these values: BASIC, DIGEST, NONE, NTLM, NEGOTIATE");          
       
      if (!StringUtils.isEmpty(config.getProperty("proxy_auto")) && 
          !StringUtils.isEqual(config.getProperty("proxy_auto"), "TRUE") &&        
          !StringUtils.isEqual(config.getProperty("proxy_auto"), "FALSE"))
          throw new ProtocolException("ProxyAuto should be set to one of these values: TRUE,FALSE");   
      
      if (!StringUtils.isEmpty(config.getProperty("firewall_type")) &&
         !StringUtils.isEqual(config.getProperty("firewall_type"), "NONE") &&
         !StringUtils.isEqual(config.getProperty("firewall_type"), "TUNNEL") && 
         !StringUtils.isEqual(config.getProperty("firewall_type"), "SOCKS4") &&      
         !StringUtils.isEqual(config.getProperty("firewall_type"), "SOCKS5"))
          throw new ProtocolException("FirewallType should be set to one of these values: NONE, TUNNEL, SOCKS4, SOCKS5");   
      
      if (!StringUtils.isEmpty(config.getProperty("httpversion")) &&
         !StringUtils.isEqual(config.getProperty("httpversion"), "1.0") &&
         !StringUtils.isEqual(config.getProperty("httpversion"), "1.1")){
          throw new ProtocolException("HttpVersion should be set to one of these values: 1.0, 1.1");
      }
      
      // NOTHROW is accepted here though the schema text lists only TRUE and FALSE;
      // handleNoThrowRedirects later turns it into "false".
      if (!StringUtils.isEmpty(config.getProperty("followredirects")) &&
         !StringUtils.isEqual(config.getProperty("followredirects"), "TRUE") &&
         !StringUtils.isEqual(config.getProperty("followredirects"), "FALSE") && 
         !StringUtils.isEqual(config.getProperty("followredirects"), "NOTHROW")){
          throw new ProtocolException("FollowRedirects should be set to one of these values: TRUE,FALSE,NOTHROW");
      }
      String certType = config.getProperty("sslclientcerttype");
      if (!StringUtils.isEmpty(certType)){ 
                     if (StringUtils.indexOfCertType(certType) == -1) 
                        throw new ProtocolException("Invalid SSLClientCertType value, refer to the documentation for a list of supported values"); 
                }  
       // Checks the OAuth "version" input, not "httpversion", despite the wording of the message
       // below.
       if (!StringUtils.isEmpty(config.getProperty("version")) &&
       !StringUtils.isEqual(config.getProperty("version"), "Disabled") &&
       !StringUtils.isEqual(config.getProperty("version"), "1.0") &&
       !StringUtils.isEqual(config.getProperty("version"), "2.0")){
           throw new ProtocolException("HttpVersion should be set to one of these values: Disabled,1.0, 2.0");
      }
  } 
  
  public static boolean isRedirect(HttpRequestExecutor client){
    return client.getStatusCode() >= 300 && client.getStatusCode() < 400;    
  }     

  /**
   * Must run before the settings reach the request, since it rewrites followredirects in place. It
   * returns true only when the value was "nothrow", and the caller uses that to treat a redirect
   * as a result rather than an error.
   */
  public static boolean handleNoThrowRedirects (Parameters settings) throws ODataException{
      boolean nothrow = false;       
      if (StringUtils.isEqual(settings.getProperty("followredirects"), "nothrow")){                       
          // "nothrow" turns off redirect following; the caller learns of it through the return value
          settings.setProperty("followredirects", "false");
          nothrow = true;
      }  
      return nothrow;
  } 
  
  /**
   * Keeps only ASCII letters, digits and '@', so a name like "Set-Cookie" becomes "SetCookie".
   * Non-ASCII letters are dropped as well, and two names that differ only in removed characters
   * map to the same property name. A null name throws.
   */
  private static String stripNonAlphanumeric(String name) throws ODataException{
      
      String result = "";
      for (int i = 0; i < name.length(); i++) {
           char c = name.charAt(i);
           if (c == '@' || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
               result += c;
           }
      }
      return result;
  }
  
  /**
   * Writes each cookie to "cookie:<name>" and builds allcookies as "name=value;" pairs in
   * Hashtable enumeration order, which is unspecified. A Vector value is written once per element
   * to the same "#"-suffixed property name.
   */
  public static void setCookies(ConfigSession session, Hashtable cookieList) throws ODataException{
      String allcookies = "";
      Enumeration keys = cookieList.keys();      
      while (keys.hasMoreElements()){
         String key = (String) keys.nextElement();
         if (cookieList.get(key) instanceof Vector){
              Vector thelist = (Vector)cookieList.get(key);
              for (int i = 0; i < thelist.size(); i++){
                  String val = (String)thelist.get(i);                   
                  session.setProperty("cookie:" + HttpRequestHelper.stripNonAlphanumeric(key) + "#", val);
                  // allcookies keeps the raw key, while the property name above uses the stripped
                  // one.
                  allcookies += key + "=" + val + ";";
              }   
         }else {                  
             String val = (String)cookieList.get(key);
             session.setProperty("cookie:" + HttpRequestHelper.stripNonAlphanumeric(key),val);
             allcookies += key + "=" + val + ";";
         }   
      } 
      session.setProperty("allcookies", allcookies);            
 }
  
  /**
   * Same layout as setCookies, using the "header:" prefix and without a combined string.
   */
  public static void setHeaders(ConfigSession session, Hashtable headerList)throws ODataException{
      Enumeration keys = headerList.keys();      
      while (keys.hasMoreElements()){
         String key = (String) keys.nextElement();   
         if (headerList.get(key) instanceof Vector){
              Vector thelist = (Vector)headerList.get(key);
              for (int i = 0; i < thelist.size(); i++){
                  String val = (String)thelist.get(i);                   
                  session.setProperty("header:" + HttpRequestHelper.stripNonAlphanumeric(key) + "#", val);                  
              }   
         }else {                  
            String val = (String)headerList.get(key);
            session.setProperty("header:" + HttpRequestHelper.stripNonAlphanumeric(key),val);
         }   
      }      
   }       
  
  /**
   * Returns the text after "charset" plus one character, which is taken to be '=', up to the next
   * ';'. For example, "text/html; charset=ISO-8859-1; x" gives "ISO-8859-1". Falls back to "utf-8"
   * when the input is empty, has no charset, or the value is empty. Spaces and quotes around the
   * value are left in place.
   */
  public static String extractCharset(String ct){ 
      if (StringUtils.isEmpty(ct)){
          return "utf-8";
      } else {     
          if (ct.toLowerCase().contains("charset")){
              // The index is found in the lower-cased copy and applied to the original string; the
              // two lengths match for ASCII input.
              String charset = ct.substring(ct.toLowerCase().indexOf("charset") + 8);
              if (charset.contains(";"))
                charset = charset.substring(0, charset.indexOf(";"));              
                  if (!StringUtils.isEmpty(charset))
                     return charset;                 
          }          
      }     
      return "utf-8";
  }
  
  public static String encodeString(String str) throws ODataException{
      return StringUtils.encodeBase64(CryptoUtil.digest("MD5", str.getBytes()));
  }
  
  /**
   * Starts from the root configuration and layers the session's own options on top of it. The
   * returned object is the root settings instance itself, so later setProperty calls change it.
   */
  public static Parameters getRequestSettings(ConfigSession session) throws ODataException{
        Parameters settings = session.getRootConfig();
        StringUtils.loadOptions(session.getConfig(), settings, false);
        return settings;
  }
  
  public static HttpRequest createHttpConnection (ConfigSession session, Parameters settings) throws ODataException{
      // A pool key that is missing or not positive is replaced with the fixed "HttpOps" key.
      if (settings.getPropertyCount("connectionpoolkey") <= 0){
           settings.setProperty("connectionpoolkey","HttpOps");                
      }
      
      // Takes verbosity from the active connection only when the request did not set it.
      if (StringUtils.isEmpty(settings.getProperty("verbosity"))){
        SchemaAccess connection = (SchemaAccess)session.getObject("Connection");
          if (connection != null){           
              settings.setProperty("verbosity",connection.getProperty("Verbosity"));                   
          }
      }                                
      return new HttpRequest(settings, (Logger2) session.getObject("logger"));
   }           
 }
