package LorbeVel;

import java.net.URI;
import java.util.Date;

public class ConnectionPropertyMapper {
	public static final String[] aggregateFunctions = new String[]{"countdistinct","average", "sum", "min", "max", "$count"};
	
	//forward all settings from the Connection-Properties into the parameters
	public static void applyProperties(ConfigSession session, Parameters params, Connection2 oConn) throws ODataException {
		ConnectionDefaults.apply(params, oConn);
		
		boolean blnAppliedSapBOStarter = false;
		boolean blnAppliedSapBIPlatform = false;
		
		String sUrl = "";
		
		// The connection URL is applied only when params has no url yet. A trailing "$metadata" is
		// stripped so that url and baseurl point at the service root.
		if (!StringUtils.isNullOrEmpty(oConn.get("Url")) && StringUtils.isNullOrEmpty(params.get("url"))) {
			sUrl = oConn.get("Url");
			if (sUrl.toLowerCase().endsWith("$metadata"))
				sUrl = sUrl.substring(0, sUrl.toLowerCase().lastIndexOf("$metadata"));
			params.set("url", sUrl);
			params.set("baseurl", sUrl);
			sUrl.toLowerCase();
		}
		
		//forward settings that have the same names in both objects
		if (!StringUtils.isNullOrEmpty(oConn.get("Password")))
			params.set("password", oConn.get("Password"));
		if (!StringUtils.isNullOrEmpty(oConn.get("User")))
			params.set("user", oConn.get("User"));
		// The two SAP schemes are sent as authscheme NONE, and their login runs near the end once
		// url, cookies and other settings are in params. The OAuth schemes set only a grant type.
		if (!StringUtils.isNullOrEmpty(oConn.get("authscheme"))) {
			String scheme = oConn.get("authscheme");
			if (scheme.equalsIgnoreCase("SAPBUSINESSONE")) {
				params.set("authscheme", "NONE");
				blnAppliedSapBOStarter = true;
			} else if (scheme.equalsIgnoreCase("SAPBIPLATFORM")) {
				params.set("authscheme", "NONE");
				blnAppliedSapBIPlatform = true;
			} else if (scheme.equalsIgnoreCase("OAuthPassword")) {
				params.set("OAuthGrantType", "PASSWORD");
			} else if (scheme.equalsIgnoreCase("OAuthClient")) {
				params.set("OAuthGrantType", "CLIENT");
			} else
				params.set("authscheme", scheme);
		}
		if (!StringUtils.isNullOrEmpty(oConn.get("KerbosSPN")))
			params.set("kerberosspn", oConn.get("KerbosSPN"));
		if (!StringUtils.isNullOrEmpty(oConn.get("Charset")))
			params.set("charset", oConn.get("Charset"));
		if (!StringUtils.isNullOrEmpty(oConn.get("DataFormat")) && !StringUtils.equalsIgnoreCase(oConn.get("DataFormat"), "AUTO"))
			params.set("format", oConn.get("DataFormat"));
		
		// An explicit version is also persisted as the detected one; otherwise the persisted
		// detection is reused before falling back to "auto".
		if (!StringUtils.isNullOrEmpty(oConn.get("ODataVersion")) && !oConn.get("ODataVersion").toUpperCase().equals("AUTO")) {
			params.set("odataversion", oConn.get("ODataVersion"));
			params.set("_persist_detectedodataversion", oConn.get("ODataVersion"));
		} else if (!StringUtils.isNullOrEmpty(oConn.get("_DetectedODataVersion")))
			params.set("odataversion", oConn.get("_DetectedODataVersion"));
		else
			params.set("odataversion", "auto");
		
		if (!StringUtils.isNullOrEmpty(oConn.get("OAuthAccessToken")))
			params.set("OAuthAccessToken", oConn.get("OAuthAccessToken"));
		if (!StringUtils.isNullOrEmpty(oConn.get("OAuthAccessTokenSecret")))
			params.set("OAuthAccessTokenSecret", oConn.get("OAuthAccessTokenSecret"));
		if (!StringUtils.isNullOrEmpty(oConn.get("OAuthClientId")))
			params.set("OAuthClientID", oConn.get("OAuthClientId"));
		if (!StringUtils.isNullOrEmpty(oConn.get("OAuthClientSecret")))
			params.set("OAuthClientSecret", oConn.get("OAuthClientSecret"));
		if (!StringUtils.isNullOrEmpty(oConn.get("OAuthVersion")))
			params.set("version", oConn.get("OAuthVersion"));
		if (!StringUtils.isNullOrEmpty(oConn.get("OAuthAuthorizationUrl")))
			params.set("OAuthAuthorizationUrl", oConn.get("OAuthAuthorizationUrl"));
		if (!StringUtils.isNullOrEmpty(oConn.get("OAuthAccessTokenUrl")))
			params.set("OAuthAccessTokenUrl", oConn.get("OAuthAccessTokenUrl"));
		if (!StringUtils.isNullOrEmpty(oConn.get("OAuthRequestTokenUrl")))
			params.set("OAuthRequestTokenUrl", oConn.get("OAuthRequestTokenUrl"));
		
		if (!StringUtils.isNullOrEmpty(oConn.get("OAuthParams"))) {
			String[] arrParam = StringUtils.split(oConn.get("OAuthParams"),",");
			
			for (int i=0; i<arrParam.length; i++) {
				// Every comma-separated entry needs an '=' that is not its last character, or the
				// whole call throws. Only the first '=' splits name from value, so "a=b=c" gives
				// name "a" and value "b=c".
				if (!(arrParam[i].indexOf("=") == -1 || arrParam[i].indexOf("=") == arrParam[i].length()-1)) {
					String sParam = arrParam[i];
					String sParamName = sParam.substring(0, arrParam[i].indexOf("="));
					String sParamValue = sParam.substring(arrParam[i].indexOf("=")+1, arrParam[i].length());
					params.set("OAuthParam:" + sParamName , sParamValue);
				} else
					throw Messages.error("Invalid parameter. Use the syntax paramname=value.");
			}
		}
		
		if (!StringUtils.isNullOrEmpty(oConn.get("OAuthLaunchBrowserCmd")))
			params.set("launch_browser_cmd", oConn.get("OAuthLaunchBrowserCmd"));
		
		
		// Under OAuthPassword the grant type is already forced to PASSWORD, so a configured
		// OAuthGrantType is ignored.
		if (!StringUtils.isNullOrEmpty(oConn.get("OAuthGrantType")) && !StringUtils.equalsIgnoreCase(oConn.get("authscheme"), "OAuthPassword"))
			params.set("GrantType", oConn.get("OAuthGrantType").toUpperCase());
		if (!StringUtils.isNullOrEmpty(oConn.get("CallbackUrl")))
			params.set("CallbackUrl", oConn.get("CallbackUrl"));
		
		if (!StringUtils.isNullOrEmpty(oConn.get("SortColumns")))
			params.set("sortcolumns", oConn.get("SortColumns"));
		
		if (!StringUtils.isNullOrEmpty(oConn.get("UseEtags")))
			params.set("useetags", oConn.get("UseEtags"));
		
		if (!StringUtils.isNullOrEmpty(oConn.get("_sapcookie")))
			ConfigLoader.applyCookies(oConn.get("_sapcookie"), params);
		
		if (!StringUtils.isNullOrEmpty(oConn.get("_odataserviceurl")))
			params.set("_odataserviceurl", oConn.get("_odataserviceurl"));
		
		if (!StringUtils.isNullOrEmpty(oConn.get("FeedURL"))) {
			String sFeedUrl = oConn.get("FeedURL");
			//cut trailing slash if present
			if (sFeedUrl.endsWith("/"))
				sFeedUrl = sFeedUrl.substring(0, sFeedUrl.length()-1);
			
			params.set("FeedURL", sFeedUrl);
			//copy FeedURL to DirectURL
			params.set("DirectURL", sFeedUrl);
		}

		if (blnAppliedSapBOStarter)
			loginSapBusinessOne(session, oConn, params);
		else if (blnAppliedSapBIPlatform)
			acquireSapBoToken(session, oConn, params);
		
		if (!StringUtils.isNullOrEmpty(oConn.get("SupportsExpand")))
			params.set("supportsexpand", oConn.get("SupportsExpand"));
		
		if (!StringUtils.isNullOrEmpty(oConn.get("UseLowercaseForBearerToken")))
			params.set("UseLowerCaseForBearerToken", oConn.get("UseLowercaseForBearerToken"));
		
		if (!StringUtils.isNullOrEmpty(oConn.get("UseDotNETSpaceEscape")))
			params.set("UseDotNETSpaceEscape", oConn.get("UseDotNETSpaceEscape"));
		
		params.set("EnableAtomicBatchOperations", StringUtils.defaultIfEmpty(oConn.get("EnableAtomicBatchOperations"), "true"));
	}
	
	public static void acquireSapBoToken(ConfigSession session, Connection2 connection, Parameters params) throws ODataException
	{
		// The logon round trip runs only when no token is persisted and both user and password are
		// present. The token is then stored on the connection for later calls.
		if (StringUtils.isNullOrEmpty(connection.get("_persist_sapbotoken")) && (!StringUtils.isNullOrEmpty(connection.get("User")) && !StringUtils.isNullOrEmpty(connection.get("Password")))) {
			String sBIPLogonUrl = null;
			sBIPLogonUrl = getBIPlatformUrl(connection, sBIPLogonUrl);

			String sServiceUrl = params.get("url");
			params.set("url", sBIPLogonUrl);
			Parameters [] paramRows = session.execute(new HttpGetFunction(), params);
			
			String sBiPlatformAuthType = null;
			String sLogonToken = null;
			
			if (paramRows != null && paramRows.length > 0) {
				String sContent = paramRows[0].get("content");
				
				// The auth type is the text of the first "auth" attr element, taken up to the next
				// "</".
				if (!StringUtils.isNullOrEmpty(sContent) && sContent.indexOf("<attr name=\"auth\"") > -1) {
					sContent = sContent.substring(sContent.indexOf("<attr name=\"auth\""));
					sBiPlatformAuthType = sContent.substring(sContent.indexOf('>') + 1, sContent.indexOf("</"));
				}
			}
			
			if (sBiPlatformAuthType != null) {
				String sLoginBody = "<attrs xmlns=\"http://www.sap.com/rws/bip\">" + 
					"  <attr name=\"userName\" type=\"string\">{0}</attr>" + 
					"  <attr name=\"password\" type=\"string\">{1}</attr>" +  
					"  <attr name=\"auth\" type=\"string\">{2}</attr>" + 
					"</attrs>";
				sLoginBody = StringUtils.format(sLoginBody, new String[] {escapeXml(connection.get("User")), escapeXml(connection.get("Password")), sBiPlatformAuthType});
				
				params.set("postdata", sLoginBody);
				paramRows = session.execute(new HttpPostAction(), params);
				
				if (paramRows != null && paramRows.length > 0) {
					sLogonToken = paramRows[0].get("content");
					if (!StringUtils.isNullOrEmpty(sLogonToken) && sLogonToken.indexOf("<attr name=\"LogonToken\"") > -1) {
						sLogonToken = sLogonToken.substring(sLogonToken.indexOf("<attr name=\"LogonToken\""));
						sLogonToken = sLogonToken.substring(sLogonToken.indexOf('>') + 1, sLogonToken.indexOf("</"));
						
						connection.set("_persist_sapbotoken", sLogonToken);
					}
				}
			}
			
			// The logon URL and body are removed again so they do not leak into the requests that
			// use these params, and the service url is put back.
			params.remove("postdata");
			params.remove("url");
			if (sServiceUrl != null)
				params.set("url", sServiceUrl);
		}
		
		if (!StringUtils.isNullOrEmpty(connection.get("_persist_sapbotoken"))) {
			params.put("header:name", "X-SAP-LogonToken");
			params.put("header:value", connection.get("_persist_sapbotoken"));
		}
	}
	
	// escapes characters with special meaning in XML text content
	private static String escapeXml(String sValue) {
		return sValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
	
	private static String getBIPlatformUrl(Connection2 connection, String sBIPLogonUrl) throws ODataException {
		try {
			URI uri = new URI(connection.get("Url"));
			// When the URL has no explicit port, getPort returns -1 and no port is written into
			// the logon URL.
			sBIPLogonUrl = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + "/biprws/logon/long";
		} catch (Exception e) {
			throw ErrorFactory2.wrap((Throwable) e);
		}
		return sBIPLogonUrl;
	}
	
	public static void loginSapBusinessOne(ConfigSession session, Connection2 oConn, Parameters params) throws ODataException {
		String sCompany = "";
		sCompany = !StringUtils.isNullOrEmpty(oConn.get("SAPCompanyDB")) ? oConn.get("SAPCompanyDB") : oConn.get("CompanyDB");
		
		String sCurrentAuthCookie = obtainAuthCookie((oConn.get("User") == null ? "" : oConn.get("User")), (oConn.get("Password") == null ? "" : oConn.get("Password")), sCompany, oConn, params, session);
		
		// Each CRLF-separated line of the cookie string must contain '='; the part before the
		// first '=' is the parameter name.
		for (String part: StringUtils.tokenize(sCurrentAuthCookie, true, "\r\n")) {
			String sParamName = part.substring(0, part.indexOf('='));
			String sParamValue = part.substring(part.indexOf('=') + 1);
			ConfigLoader.addParameter(params, sParamName, sParamValue);
		}
	}
	
	public static String obtainAuthCookie(String sUsername, String sPassword, String sCompany, Connection2 oConn, Parameters params, ConfigSession session) throws ODataException {
		if (StringUtils.isNullOrEmpty(sUsername) || StringUtils.isNullOrEmpty(sPassword) || StringUtils.isNullOrEmpty(sCompany))
			throw ErrorFactory.create(327683, "A user, password, and SAP company must be spedified to connect to SAP Business One.", new Object[0]);
		
		String sCurrentAuthCookie = null;
		
		if (!StringUtils.isNullOrEmpty(oConn.get("authcookie"))) {
			sCurrentAuthCookie  = oConn.get("authcookie");
		} else {
			// An explicitly configured authcookie always wins. Otherwise a fresh login happens
			// only when the persisted cookie is missing or close to expiry, and an existing cookie
			// is logged out first.
			if (getCookieState(oConn).equals("old")) {
				if (oConn.get("_persist_cookie") != null)	{
					session.execute(new LogoutAction(), params);
				}
				
				params.set("companydb", sCompany);
				Parameters [] aLoginResults = session.execute(new ServiceLayerLoginHandler(), params);
				// The expiry is stored in minutes since the epoch, alongside the cookie.
				if (aLoginResults.length > 0 && aLoginResults[0].get("cookies") != null)
					sCurrentAuthCookie = aLoginResults[0].get("cookies");

				if (!StringUtils.isNullOrEmpty(sCurrentAuthCookie)) {
					oConn.set("_persist_expires", "" + getCookieExpiry(oConn));
					oConn.set("_persist_cookie", sCurrentAuthCookie);
				}
			} else {
				sCurrentAuthCookie = oConn.get("_persist_cookie");
			}
		}
		
		return sCurrentAuthCookie;
	}
	
	public static int getSessionTimeout(Connection2 oConn) {
		//set timeout
		int nTimeout = 24 * 60; //default: 24 hrs.
		if (StringUtils.equalsIgnoreCase("SAPBUSINESSONE", oConn.get("authscheme")))
			nTimeout = 30;
		
		return nTimeout;
	}

	public static long getCookieExpiry(Connection2 oConn) throws ODataException {
		int nTimeout = getSessionTimeout(oConn);
		
		//overwrite timeout setting with incoming SPCookie
		if (!StringUtils.isNullOrEmpty(oConn.get("SPCookie")))
			nTimeout = oConn.getInt("SPCookie", nTimeout);		

		//Calculate expiry date of cookie
		return new Date().getTime() / 1000 / 60 + nTimeout;
	}
	
	public static String getCookieState(Connection2 oConn) throws ODataException {
		String sCookieState = "old";
		
		if (!StringUtils.isNullOrEmpty(oConn.get("_persist_expires")) && !StringUtils.isNullOrEmpty(oConn.get("_persist_cookie"))) {
			long nExpires = Long.parseLong(oConn.get("_persist_expires"));
			long nNow = new Date().getTime() / 1000 / 60; //calculate now in minutes (slash 1000 = seconds -> slash 60 = minutes)
			// A cookie is reused only when more than 30 minutes remain. With the 30-minute
			// Business One timeout, a cookie saved at login never qualifies as new.
			if (nExpires - nNow > 30l)
				sCookieState = "new";
			else
				sCookieState = "old";
		}

		return sCookieState;
	}
	
	private static boolean parseTransformationFlag(String sMode) {
		// "All" enables transformations and "Off" disables them. Any other value enables them only
		// when it contains "aggregate", case-insensitively.
		if (StringUtils.equalsIgnoreCase(sMode, "All"))
			return true;
		else if (StringUtils.equalsIgnoreCase(sMode, "Off"))
			return false;
		else if (sMode.toLowerCase().contains("aggregate"))
			return true;
		else
			return false;
	}

	public static boolean shouldApplyTransformations(SchemaAccess oConnection, String sUrl) {
		// An explicit ApplyTransformations mode wins. Otherwise the test file, if set, is checked
		// instead of the live URL.
		String sMode = oConnection.get("ApplyTransformations");
		boolean blnTransformations = false;
		
		if (!StringUtils.isNullOrEmpty(sMode))
			blnTransformations = parseTransformationFlag(sMode);
		else if (!StringUtils.isNullOrEmpty(oConnection.get("HTTPTestFile")))
			blnTransformations = MetadataParser.isAggregationSupported(oConnection.get("HTTPTestFile"));
		else
			blnTransformations = MetadataParser.isAggregationSupported(sUrl);
		
		return blnTransformations;
	}
	
	public static boolean shouldApplyStringTransform(SchemaAccess oConnection, String sUrl) {
		String sMode = oConnection.get("ApplyTransformations");
		boolean blnTransformations = false;
		
		if (!StringUtils.isNullOrEmpty(sMode))
			blnTransformations = parseTransformationFlag(sMode);
		else if (!StringUtils.isNullOrEmpty(oConnection.get("HTTPTestFile")))
			blnTransformations = MetadataParser.isGroupBySupported(oConnection.get("HTTPTestFile"));
		else
			blnTransformations = MetadataParser.isGroupBySupported(sUrl);
		
		return blnTransformations;
	}

	public static boolean shouldApplyTextTransform(SchemaAccess oConnection, String sUrl) {
		String sMode = oConnection.get("ApplyTransformations");
		boolean blnTransformations = false;
		
		if (!StringUtils.isNullOrEmpty(sMode))
			blnTransformations = parseTransformationFlag(sMode);
		else if (!StringUtils.isNullOrEmpty(oConnection.get("HTTPTestFile")))
			blnTransformations = MetadataParser.isTransformSupported(oConnection.get("HTTPTestFile"));
		else
			blnTransformations = MetadataParser.isTransformSupported(sUrl);
		
		return blnTransformations;
	}
	
	public static String[] getAggregationFormulas(SchemaAccess oConnection) {
		// Without a configured list, the shared static array is returned, so callers must not
		// modify it.
		if (!StringUtils.isNullOrEmpty(oConnection.get("AggregationFormulas")))
			return StringUtils.splitValues(oConnection.get("AggregationFormulas"), true);
		else
			return aggregateFunctions;
	}
}
