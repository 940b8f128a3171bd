package LorbeVel;

/**
 * Authenticates against SharePoint once on connect and stores the resulting cookie and expiry back
 * into the session properties.
 */
public class SharePointAuthenticator2 implements Authenticator {

	private ConfigSession properties;
	private Logger2 connection;
	private String connectionId;
	
	@Override
 	public String getAuthUrl() {
		return "";
	}

	@Override
	public void configure(ConfigSession props) throws ConnectorException {
		properties = props;
		connection = ((Connection2)properties.getObject("connection")).getLogger();
	    connectionId = props.getProperty("ConnectionId");
		String user = props.getProperty("user");
		String password = props.getProperty("password");
		String siteUrl = props.getProperty("siteurl");
		String edition = StringUtils.restrict(props.getProperty("edition"), " ", "");
		boolean useSso = StringUtils.toBoolean(props.getProperty("usesso"), false);

		// Without SSO all three of user, password and site URL are required; with SSO only the
		// site URL is, since credentials come from the SSO flow.
		if (!useSso && (StringUtils.isEmpty(user) || StringUtils.isEmpty(password) || StringUtils.isEmpty(siteUrl))) {
			throw ErrorMessages2.createDataSourceException("The user, password, or site URL cannot be empty.");
		} else if (useSso && StringUtils.isEmpty(siteUrl)) {
			throw ErrorMessages2.createDataSourceException("The site URL cannot be empty.");
		}

		String[] miniCookie;
		try {
			// The edition is compared after spaces are stripped, so "SharePoint OnPremise" also
			// selects the ADFS path.
			if (StringUtils.equalsIgnoreCase("SharePointOnPremise", edition)) {
				miniCookie = loginAdfs(props, user, password, siteUrl);
			} else {
				miniCookie = loginSso(props, user, password, siteUrl, useSso);
			}
		} catch (ODataException ex) {
			// Handshake failures are rewrapped as a data source exception keeping the original as
			// cause; every other failure propagates unchanged.
			if (ex.getMessage().contains("Cannot conclude ssl handshake.")) {
				throw ErrorFactory2.withCause(new DataSourceException(StringUtils.messageOf(ex)), ex);
			}
			throw ex;
		}
		// Both login paths return a two-element array: the cookie first, the expiry text second.
		setCookie(props, miniCookie[0], miniCookie[1]);
	}

	private String[] loginSso(ConfigSession properties, String user, String password, String siteUrl, boolean useSso) throws ConnectorException {
		ReportOptions conn = new ReportOptions(this);
		SharePointConfig.applyConnectionSettings(properties, conn);
		conn.setUser(user);
		conn.setUrl(siteUrl);
		// The user and URL are set before the online-auth flag and the password after it; keep
		// this order when adding settings.
		conn.executeRequest("SPOnlineAuth=true");
		conn.setPassword(password);
		String stsUrl = properties.getProperty("stsURL");
		if (!StringUtils.isEmpty(stsUrl)) {
			conn.executeRequest("SPOnlineSTS=" + stsUrl);
		}
		if (useSso) {
			conn.executeRequest("SPOnlineSSO=true");
			conn.executeRequest("FollowRedirects=1");
		}
		if (StringUtils.toBoolean(properties.getProperty("usesystemsspi"), false)) {
			conn.executeRequest("UseSystemSSPI=True");
		}
		// Logging the recorded exchange is best effort, so any failure there is swallowed and
		// never blocks the login.
		try {
			if (!StringUtils.isEmpty(properties.getProperty("logfile"))) {
				String record = conn.executeRequest("RecordToString");
				if (!StringUtils.isEmpty(record)) {
					connection.log(2, LogCategory.CONNECTION.forConnection(connectionId), StringUtils.formatForLog(record) + "\r\n");
				}
			}
		} catch (Exception e) {}
		return new String[]{
			conn.executeRequest("SPOnlineSecurityCookies"),
			conn.executeRequest("SPOnlineSecurityExpires")
		};
	}
	
	/**
	 * Reads the relying party from SSOProperties, accepting either the URNAddress or RelyingParty
	 * key; the first match wins.
	 */
	private String[] loginAdfs(ConfigSession properties, String user, String password, String siteUrl) throws ODataException {
		String ssoProperties = properties.getProperty("SSOProperties");
		String relyingParty = null;
		try {
			ConnectionStringParser strReader = new ConnectionStringParser(ssoProperties);
			ConnectionProperty pair = strReader.next();
			while (pair != null) {
				if (StringUtils.equalsIgnoreCase("URNAddress", pair.name) 
						|| StringUtils.equalsIgnoreCase("RelyingParty", pair.name)) {
					relyingParty = pair.value;
					break;
				}
				pair = strReader.next();
			}
		} catch(Exception e) {
			throw ErrorFactory2.wrap(e);
		}

		// The root config is overlaid with the session config, then authscheme is forced to NONE
		// so the token request is not itself authenticated.
		Parameters config = properties.getRootConfig();
		StringUtils.copyParameters(properties.getConfig(), config, true);

		config.set("authscheme", "NONE");

		String loginUrl = properties.getProperty("SSOLoginUrl");
		if (StringUtils.isEmpty(loginUrl)) {
			throw ErrorMessages2.createDataSourceException("The SSOLoginUrl must be specified to use SharePoint premise ADFS Authentication.");
		}
		if (StringUtils.isEmpty(relyingParty)) {
			throw ErrorMessages2.createDataSourceException("The RelyingParty must be specified to use SharePoint premise ADFS Authentication.");
		}

		return FederatedTokenRequester.requestFederatedToken(user, password, siteUrl, (ConnectionProperties) config, loginUrl, relyingParty, (Logger2) properties.getObject("logger"));
	}
	
	/**
	 * An empty expiry is stored as an empty string; otherwise the parsed value is divided by 60,
	 * for example 7200 becomes 120.
	 */
	private void setCookie(ConfigSession properties, String cookie, String expires) throws ODataException {
		properties.setProperty("cookie", cookie);
		if (StringUtils.isEmpty(expires)) {
			properties.setProperty("expires", "");
		} else {
			DateTimeValue date = DateTimeValue.parse(expires);
			long mins = date.toLong();
			properties.setProperty("expires", "" + (mins / 60L));
		}
		// Saving persists the cookie so later requests in the session can reuse it.
		properties.save();
	}
}
