package LorbeVel;

public class SharePointConfig {

    /**
     * Shared static fields are not final, so any caller can change them for every user of this
     * class.
     */
    public static String sharepointShortName = "sps";

    /**
     * Attribute markup lists the accepted inputs; source names the configuration key an input
     * defaults from.
     */
    public static String logInputs = "" +
        "<input name=logfile      desc='Specifies a file where the request and response XML is logged.'/>" +
        "<input name=verbosity    desc='An integer describing the level of logging detail to use.'/>";

    public static String connectionInputs =
        "<input name=siteurl         desc='The URL to use for connecting to the SharePoint server.' required=true source='sharepoint_url' />" +
        "<input name=stsurl         desc='The STS URL to use for connecting to the SharePoint server.' source='sharepoint_stsurl' />" +
        "<input name=ssodomain      desc='Office 365 domain for OneLogin'/>" +
        "<input name=user           desc='The user to use for authenticating to the SharePoint server.' required=false source='sharepoint_user' />" +
        "<input name=password       desc='The password to use for authenticating to the SharePoint server.' required=false source='sharepoint_password' />" +
        "";

    /**
     * allInputs begins with connectionInputs and ends with logInputs, so those declarations appear
     * once each.
     */
    public static String allInputs =
        connectionInputs +
        "<input name=edition        desc='The edition of sharepoint being used. Enter either SharePoint Online or SharePoint OnPremise.' />" +
        "<input name=cookies        desc='The cookies to use for authenticating to the online SharePoint server.' />" +
        "<input name=authscheme\t\t  desc='The scheme to use when authenticating to the SharePoint server.' values='BASIC,DIGEST,FORMS,NONE,NTLM,NEGOTIATE,PROPRIETARY' default='NTLM' />" +
        "<input name=kerberosspn    desc='The Service Principal Name for the Kerberos Domain Controller.' />" +
        "<input name=usesso         desc='Whether or not to use Single Sign-On to authenticate to SharePoint.' />" +
        "<input name='kerberoskdc'       desc='The KDC setting of Kerberos, available when authscheme is Negotiate. '/>" +
        "<input name='kerberosrealm'     desc='The Realm setting of Kerberos, available when authscheme is Negotiate. '/>" +
        "" +
        "<input name='firewall_server'   desc='The IP address or host name of the firewall.' source='firewall_host' />" +
        "<input name='firewall_port'     desc='The port number of the firewall.' source='firewall_port' />" +
        "<input name='firewall_user'     desc='The user Id used to authenticate with the firewall.' source='firewall_user' />" +
        "<input name='firewall_password' desc='The password used to authenticate with the firewall.' source='firewall_password' />" +
        "<input name='firewall_type'     desc='The type of the firewall.' values='NONE,TUNNEL,SOCKS4,SOCKS5' source='firewall_type' default='NONE'/>" +
        "" +
        "<input name='proxy_server'      desc='The IP address or host name of the proxy server used for the request.' source='proxy_server' />" +
        "<input name='proxy_auto'        desc='Whether or not the proxy should be detected from Windows system settings. This takes precedence over other proxy settings and is not available in Java.' source='proxy_auto' value='TRUE,FALSE' default='FALSE' />" +
        "<input name='proxy_port'        desc='The port number of the proxy server.' source='proxy_port' />" +
        "<input name='proxy_user'        desc='The user Id used to authenticate with the proxy server.' source='proxy_user' />" +
        "<input name='proxy_password'    desc='The password used to authenticate with the proxy server.' source='proxy_password' />" +
        "<input name='proxy_authscheme'  desc='The authentication scheme of the proxy server.'  values='BASIC,DIGEST,NONE,NTLM,NEGOTIATE' def='BASIC' />" +
        "<input name='proxy_authtoken'   desc='The proxy authentication token.' />" +
        "<input name='proxy_ssltype'     desc='The SSL type of the proxy server.'  values='AUTO, ALWAYS, NEVER, TUNNEL' def='AUTO'/>" +
        logInputs;

    public static String libraryInput =
        "<input name=library      desc='The name of the library on the SharePoint server.' required=true source='sharepoint_library' />";

    public static String listInput =
        "<input name=list             desc='The name of the list on the SharePoint server.' required=true source='sharepoint_list' />";

    public static String listOrIdInput =
        "<input name=list      desc='The name or ID of the list on the SharePoint server.' required=true source='sharepoint_list' />";

    public static String operationsPrefix = "spsops";

    public static String isoDateTimeFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * The pattern letter "a" gives the AM/PM marker for 12-hour times.
     */
    public static String dateFormat12h = "M/d/yyyy h:mm:ss aaa";
    public static String itemTitleMarker = "_item_title_";
    public static String itemDescMarker = "_item_desc_";
    public static String subsiteSuffix = "_subsite";

	/**
	 * The order of the names may matter if a type is looked up by index; inserting a name in the
	 * middle shifts every later index.
	 */
	public static final String[] fieldTypeNames = {
        "Integer", "Text", "Note", "DateTime", "Counter", "Choice", "Lookup", "Boolean", "Number", "Currency", "URL", "Computed", "Threading", "Guid", "MultiChoice",
        "GridChoice", "Calculated", "File", "Attachments", "User", "Recurrence", "CrossProjectLink", "ModStat", "Error", "ContentTypeId", "PageSeparator", "ThreadIndex",
        "WorkflowStatus", "AllDayEvent", "WorkflowEventType", "Geolocation", "OutcomeChoice"
        };




    /**
     * An existing config on options is kept; the passed config is used only when none is set.
     */
    public static void applyConnectionSettings(ConfigSession config, SharePointAuthenticator options) throws ConnectorException {

        if (options.getConfig() == null)
            options.setConfig(config);

        if (!TextUtil.isEmpty(config.getInput("connectionpoolkey")))
            options.setConnectionPoolKey(config.getInput("connectionpoolkey"));

        applyConfiguredSettings(options);


        // The specific settings are added after the configured ones, so later settings may
        // override earlier ones by name.
        if (options instanceof ReportOptions)
            options.addSetting("DateInUtc=TRUE");
        else if (options instanceof ListsFieldsReader) {
            options.addSetting("SynchronizeEvents=false");

			if (TextUtil.toBoolean(config.getInput("UseManagedSecurityAPI"), false))
				options.addSetting("UseManagedSecurityAPI=true");
			else
				options.addSetting("UseManagedSecurityAPI=false");
        }
    }

    public static void applyConfiguredSettings(SharePointAuthenticator options) throws ConnectorException {

        // An agent already set on the request wins over the options value.
        HttpRequest httpRequest = options.getHttpRequest();

        // additional settings
        if (TextUtil.isEmpty(httpRequest.getUserAgent()) && !TextUtil.isEmpty(options.getUserAgent()))
            httpRequest.setUserAgent(options.getUserAgent());

        options.setHttpRequest(httpRequest);
        ConfigSession config = options.getConfig();
        // Throws before any further setup when siteurl is empty.
        requireInput("siteurl", config);

        // The subsite input appended to the URL is read under the key "_subsite".
        if (options.needsSiteUrl())
            options.setSiteUrl(appendPath(config.getInput("siteurl"), config.getInput(subsiteSuffix)));

        // An empty timeout input falls back to 60; a fractional value is truncated by the int
        // cast.
        options.setTimeout((int)ValueParser.parseNumber(getInputOrDefault("timeout", config, "60")));

		options.setUser(config.getInput("user"));
		options.setPassword(config.getInput("password"));

		String ssodomain = config.getInput("ssodomain");

		if (!TextUtil.isEmpty(ssodomain))
			options.addSetting("SSODomain=" + ssodomain);

		// An empty authscheme counts as none; values are matched in lower case, and an unknown
		// value sets no scheme.
		String authscheme = !TextUtil.isEmpty(config.getInput("authscheme")) ? config.getInput("authscheme").toLowerCase() : "none";

        if (authscheme.equals("basic"))
            options.setAuthScheme(0);
        else if (authscheme.equals("digest"))
            options.setAuthScheme(1);
        else if (authscheme.equals("proprietary"))
            options.setAuthScheme(2);
        else if (authscheme.equals("none"))
            options.setAuthScheme(3);
        else if (authscheme.equals("ntlm")) {
            options.setAuthScheme(4);
            options.addSetting("PreAuthenticate=True");
            // A 415 response is retried under NTLM and Negotiate.
            options.addSetting("RetryErrorCodes=415"); // 415 Unsupported Media Type
        } else if (authscheme.equals("negotiate")) {
            options.setAuthScheme(5);
            options.addSetting("AllowNTLMFallback=True");
            options.addSetting("PreAuthenticate=True");
            options.addSetting("RetryErrorCodes=415"); // 415 Unsupported Media Type
            // Realm and KDC settings are added only when the inputs are non-empty.
            options.addSetting("AutoSetKerberosProps=true");

            String krealm = config.getInput("kerberosrealm");

            if (!TextUtil.isEmpty(krealm))
                options.addSetting("KerberosRealm=" + krealm);

            String kkdc = config.getInput("kerberoskdc");

            if (!TextUtil.isEmpty(kkdc))
                options.addSetting("KerberosKDC=" + kkdc);

        } else if (authscheme.equals("forms"))
            options.addSetting("FormBasedAuth=True");

        String edition = StringUtils.restrict(config.getInput("edition"), " ", "");
        boolean usesso = TextUtil.toBoolean(config.getInput("usesso"), false);

        // edition is matched ignoring case and spaces; other spellings do not
        // select Online.
        if (!TextUtil.isEmpty(edition) && (edition.equalsIgnoreCase("sharepointonline") || edition.equalsIgnoreCase("online"))) {

            if (usesso) {
                options.addSetting("SPOnlineSSO=true");
                options.addSetting("FollowRedirects=1");
            }

            // Online always sets scheme 7, replacing whatever authscheme chose above.
            options.setAuthScheme(7);
        }

        String cookies = config.getInput("cookies");

        if (!TextUtil.isEmpty(cookies)) {

            // "*" derives the cookies from the site URL.
            if (cookies.equals("*"))
                cookies = normalizeSiteUrl(config.getInput("siteurl"));

            // SharePoint OnPremise with SSO. Needs to be set in different field.

            if (TextUtil.isEqual(edition, "sharepointonpremise") && usesso)
                options.addSetting("httpcookies=" + cookies);
            else
                options.addSetting("SPOnlineSecurityCookies=" + cookies);
        }

        // Each internalconfig entry is added as a raw setting, in input order, after all the
        // others.
        if (config.getInputCount("internalconfig") > 0)

            for (int i = 0, n = config.getInputCount("internalconfig"); i < n; i++)
                options.addSetting(config.getInputAt("internalconfig", i));
    }

    /**
     * Logging is best effort: any failure, such as a missing connection object, is swallowed so
     * the original error handling goes on.
     */
    public static void logError(ConfigSession config, Exception error) {

    	try {
    		if (!TextUtil.isEmpty(config.getInput("logfile"))) {
    			String connectionid = config.getInput("ConnectionId");
    			Connection2 connection = (Connection2)config.getObject("connection");
    			connection.getLogger().log(3, LogCategory.CONNECTION.format(connectionid), "\r\nError returned:" + TextUtil.describeError(error));
    		}
    	} catch (Exception ex2) {
    	}
    }

    private static String normalizeSiteUrl(String siteurl) {
    	if (TextUtil.isEmpty(siteurl))
    		return "";

    	return "";
    }

    /**
     * Adds exactly one slash between the parts, e.g. "a/" plus "b" gives "a/b" and "a" plus "b"
     * gives "a/b".
     */
    private static String appendPath(String siteurl, String pathUrl) {
    	if (!TextUtil.isEmpty(pathUrl))
    		siteurl += siteurl.endsWith("/") ? pathUrl : "/" + pathUrl;

		return siteurl;
    }

    /**
     * Fails with the input name inserted into the message when the input is missing or empty.
     */
    public static void requireInput(String name, ConfigSession config) throws ConnectorException {

        if (TextUtil.isEmpty(config.getInput(name)))
            throw ErrorMessages2.createSqlException("The input '{0}' must be specified.", name);
    }

    /**
     * An empty string counts as missing, just as null does.
     */
    public static String getInputOrDefault(String name, ConfigSession config, String defaultVal) throws ConnectorException {

        String result = config.getInput(name);

        if (TextUtil.isEmpty(result))
            result = defaultVal;

        return result;
    }
}
