package LorbeVel;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class Driver2 {


		public static String proxyHost        = "";
		public static String proxyPort        = "";
		public static String proxyUser        = "";
		public static String proxyPassword    = "";
		public static String proxyAuth        = "";
		public static String proxyAuthScheme  = "";
		public static String proxySsl         = "";
		public static String proxyAuto        = "";
		public static boolean useNativeCaller = false ;
		public static String proxyCredentials =  "";
		public static  boolean parseQueryStringForPost = true;
		static private Set  managedSecurityKeys = null;

	private static Vector responseParams = new Vector();
	private String baseUrl = null;
	private String credentials = null;
	private ApiLogger session = null;
	private EventDispatcher connector = null;
	private String serialNo = "INVALID_UNDEFINED_SNO";
	private int state = 0;
	private File[] files = null;
	private QueryBuilder2 handler  = null;
	private static Hashtable registry = new Hashtable();
	private   static Vector listeners = new Vector();
	private static Vector requestParams   = new Vector();
	 public static String platform = "Java";
    public Driver2(String aBaseUrl, String aCredentials)
            throws  ODataException {
    
    		// A null base URL is stored as "", so later profile lookups and settings never see
    		// null.
    		if(aBaseUrl == null)
    			baseUrl = "";
    		else
    			baseUrl = aBaseUrl;
    	
    		credentials = aCredentials;
    		GlobalProfileLoader gcu = new GlobalProfileLoader(baseUrl);
    		connector = new EventDispatcher(this);  
    		session = new ApiLogger(connector); 
    		handler = new TypeFinderLoader(null, session );
    		// A missing profile value falls back to decode(), which returns null, so the native
    		// caller is off unless the profile says "true".
    		String value = StringUtils.valueOrDefault(gcu.getProfile("use_native_java_caller"),
    				StatementFactory.decode("use_native_java_caller"));
    		
    		useNativeCaller = "true".equalsIgnoreCase(value);
    		
    		String platformValue = StringUtils.valueOrDefault(gcu.getProfile("platform"),
    				StatementFactory.decode("platform"));
    		
    		if(platformValue != null)
    		{
    			// A google_app_engine platform forces the native caller on, overriding the profile
    			// flag above.
    			if(platformValue.equalsIgnoreCase("google_app_engine"))
    				useNativeCaller = true;
    			
    			platform = platformValue;
    		}
    		
    		String sm = StringUtils.valueOrDefault(gcu.getProfile("use_managed_security_api"),
    				StatementFactory.decode("use_managed_security_api"));
    			
    					
    		// Only applied when the profile gives a non-empty value. If the resulting flag is not
    		// true, mode 1 is set.
    		if(!StringUtils.isEmpty(sm))
    		{
    			SecurityApiSettings secs = new SecurityApiSettings();
    			secs.process("UseManagedSecurityAPI="+sm);
    			if(!StringUtils.toBoolean(secs.process("UseManagedSecurityAPI"), false))
    					secs.setMode(1);
    								
    		}
    		
    		sm = StringUtils.valueOrDefault(gcu.getProfile("parse_querystring_for_post_request"),
    				StatementFactory.decode("parse_querystring_for_post_request"));
    			
    			
    		// Keeps the default of true unless the profile gives a non-empty value.
    		if(!StringUtils.isEmpty(sm))
    		{
    			parseQueryStringForPost =  StringUtils.parseBoolean(sm,true);
    			
    		}
    }

    public QueryBuilder2 getHandler()
    {
	    return handler;
    }
    
    public String getBaseUrl()
    {
	    return baseUrl;
    }
    
    public ApiLogger getSession()
    {
	    return session;
    }
    public EventDispatcher getConnector()
    {
	    return connector;
    }
      
    
    public ConfigSession execute( ResponseHandler3 aHandler, OutputStream infoStream, OutputStream informer, EnvironmentSettings aName, int aCount) {
	    
	    ConfigSession cxt  = null;
	    CallContext2 outerCxt = new CallContext2(this, aHandler, infoStream, informer, aName, aCount );
	    RequestInfo reqInfo = RequestInfoHolder.current();
	    // Request-derived data (rss link, HTTP method, user agent) is only added when a current
	    // request exists and aCount is not 8.
	    if(reqInfo != null && reqInfo.getRequest() != null && aCount != 8)
	    {
	
		    addRssLink(outerCxt);
		    String httpMethod = reqInfo.getRequest().getMethod().toLowerCase();
		    String  overRideMethod = reqInfo.getRequest().getHeader("X-HTTP-Method");
		    // The X-HTTP-Method header overrides the method only for POST requests.
		    if(httpMethod.equalsIgnoreCase("post") && overRideMethod !=null)    
			    outerCxt.getDataItem().setValue("data:httpmethod", overRideMethod.toLowerCase());
		    else
		    	    outerCxt.getDataItem().setValue("data:httpmethod", httpMethod.toLowerCase());
		    String agent = reqInfo.getRequest().getHeader("User-Agent");
	    	    if(agent != null)
	    		outerCxt.getDataItem().setValue("data:useragent", agent.toLowerCase());
		    
	    }	    	    
	    outerCxt.settings.credentials = credentials;
	    
	    GlobalProfileLoader gcu = new GlobalProfileLoader(baseUrl);
	    // Each proxy and SSL setting is only overwritten when the profile defines it. Otherwise
	    // the context default stays.
	    String settingsValue = gcu.getProfile("proxy_server");
	    if(settingsValue    != null)
		    outerCxt.settings.proxyServer = settingsValue;
	    
	    settingsValue =  gcu.getProfile("proxy_port");
	    if(settingsValue    != null)
	   	 outerCxt.settings.proxyPort = settingsValue;
	    
	    settingsValue =  gcu.getProfile("proxy_user");
	    if(settingsValue    != null)
	    	outerCxt.settings.proxyUser = settingsValue;
	    
	    settingsValue =  gcu.getProfile("proxy_password");
	    if(settingsValue    != null)
	   	 outerCxt.settings.proxyPassword = settingsValue;
	    settingsValue =  gcu.getProfile("proxy_ssl");
	    if(settingsValue    != null)
	   	 outerCxt.settings.proxySsl = settingsValue;
	    
	    settingsValue =  gcu.getProfile("proxy_authscheme");
	    if(settingsValue    != null)
	      	 outerCxt.settings.proxyAuthScheme = settingsValue;
	    settingsValue =  gcu.getProfile("proxy_auto");
	    if(settingsValue    != null)
	      	 outerCxt.settings.proxyAuto = settingsValue;
	    
	    settingsValue =  gcu.getProfile("ssl_enabled_protocols");
	    if(settingsValue    != null)
	      	 outerCxt.settings.sslEnabledProtocols = ItemUtils.parseProtocols(settingsValue);
	    
	    outerCxt.settings.baseUrl = baseUrl;
	    outerCxt.settings.serialNo = serialNo;
	    
	    cxt =  new OperationContext(outerCxt);
	    
	    
		    return cxt;
    }
    
    
    private static void  addRssLink(CallContext2 lRef){

	        String lQsn = ItemUtils.toQueryString(lRef.getRequestParameters());
		lRef.getItem("_meta").setValue("rss:link" , ItemUtils.getRequestUrl() +"?@html");
		lRef.settings.queryString = lQsn;
    }
    public static void applyInputs(CallContext2 lRef, Map inputs ) throws ODataException
    {
    		AttributeItem pi = lRef.getItem("_input");
    		// All previous inputs are cleared first, so only the given map remains afterwards.
    		pi.clear("*");
    		if ( inputs != null )
    		{
    			Enumeration  enumeration = Collections.enumeration(inputs.keySet());
    			while(enumeration.hasMoreElements())
    			{
    				String key = (String )enumeration.nextElement();
    				Object value = ThreadUtil.lookup(inputs,key);
    				
    				String paramName = ItemUtils.findParameter( key );
    				if ( paramName == null )
    					key = StringUtils.normalizeName(key);
    				
    				// Strings are stored under the key. Each list entry is stored under key + "#".
    				// Streams are registered under "stream:" + key. Other value types are ignored.
    				if(value instanceof String )
    					pi.addValue(key, (String )value);
    				else if(value instanceof List)
    				{
    					List list = (List)value;
    					Iterator it = list.iterator();
    					while(it.hasNext())
    					{
    						String listEntry = (String)it.next();
    						pi.addValue(key+"#", listEntry);
    					}
    				}
    				else if(value instanceof InputStream)
    					lRef.addInputStream("stream:"+key, (InputStream)value );
    				else if(value instanceof OutputStream){
    					lRef.addOutputStream("stream:"+key, (OutputStream )value);
    				}	
    			}
    		}
    		lRef.finishInputs();
    		addRssLink(lRef);
    	}
    
    @Override
    public void finalize() throws Throwable {
    	    
    	    close();
    	 
    	    super.finalize();
    }
    
    /**
     * Stops the connector once and then clears it, so a second call does nothing.
     */
    public void close() {
    	    if ( connector != null )
    	            connector.stop();
    	    connector = null;
    	    session = null;
    }

    public static Hashtable getRegistry()
    {
	    return registry;
    }

    /**
     * Matches by exact class, not by identity. Returns the last matching index, or -1 if none.
     */
    public static int indexOf(AuthUrlAware aListener)
    {
	    int i = -1;
	    for(int j = 0; j < listeners.size(); j++)
	    {
		 	   AuthUrlAware lTmp = (AuthUrlAware)listeners.get(j);
			   if(aListener.getClass() == lTmp.getClass())
			   	i = j;
	    }
	    
	    return i;
    }

    public static Parameters[] getParams(int tran )
    {

    	Parameters[] params = null;
		
		// -1 returns null. Otherwise a null slot gives an empty array instead of null.
		if( tran != -1 )
		{
			params = (Parameters[])requestParams.get(tran);
			if( params == null )
				params = new Parameters[0];
		}
		
		return params;
		
    }
    

    public static void setParams(Parameters tran, int access )
    {
    	
		// Vector.set needs an existing index, so the slot must already be present.
		requestParams.set( access, new Parameters[] { tran } );
	
    }

}
