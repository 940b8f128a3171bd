package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;

public class ServiceLayerLoginHandler extends HttpJsonPoster implements Authenticator 
{
    
	/**
	 * Logs in to the service layer and stores the session cookies.
	 */
    @Override
    public void configure(ConfigSession config) throws ConnectorException {
        String baseUrl = config.getProperty("url");
        // A slash is added so "Login" is added as a path segment; a null url becomes the text
        // "null".
        if(baseUrl != null && !baseUrl.endsWith("/"))
            baseUrl += "/";
        String loginUrl = baseUrl + "Login";
        
        String payload = "{" + 
                         StringUtils.format("\"CompanyDB\": \"{0}\", \"UserName\": \"{1}\", \"Password\": \"{2}\"", 
                                                            new String[] {   escapeJson(config.getProperty("companydb")), 
                                                                             escapeJson(config.getProperty("user")), 
                                                                             escapeJson(config.getProperty("password")) }) + "}";

       // After the request, the session cookies are read from the client and saved to the config.
       this.sendRequest(config, payload, "POST", loginUrl, null, false, true);
       
       StringBuilder cookies = new StringBuilder();
       Hashtable altCookies = client.getCookies();  
       
       for(Enumeration e = altCookies.keys(); e.hasMoreElements(); ) {
           String cookie = (String)e.nextElement();
           // Cookies are stored as name=value pairs, one per line, separated by CRLF.
           cookies.append(cookies.length() > 0 ? "\r\n" : "").append(cookie + "=" + altCookies.get(cookie));
       }
       
       config.setProperty("cookies", cookies.toString());
       // Saving keeps the session cookies for later use.
       config.save(); // ensure that the cookies are stored
    }
    
    @Override
    public String getAuthUrl() {
        // The session is carried by cookies, so no Authorization header value is given.
        return "";
    }

    // Escapes backslashes and quotes so a value cannot break out of its JSON string
    private static String escapeJson(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
