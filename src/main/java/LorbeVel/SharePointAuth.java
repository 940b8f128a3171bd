package LorbeVel;

/**
 * The SharePoint authentication schemes that sign in through a single sign-on identity provider
 * (the IdP names SsoProviders knows, AzureAD excepted, which is OAuth). Such a sign-in ends in
 * session cookies, which the requests then send instead of credentials.
 */
final class SharePointAuth {
	private static final String[] SSO_SCHEMES = { "OKTA", "ADFS", "OneLogin", "PingFederate", "EntraSSO", "EntraSSOPassword" };

	private SharePointAuth() {
	}

	/**
	 * Signs in to the SharePoint site through the SSO identity provider with the store's settings
	 * (SiteURL, UseSSO, Edition, SSODomain, user, password): SharePointAuthenticator2 runs as an
	 * operation of the context with storeConfig as its input, and the session cookie its row
	 * carries becomes the store's "cookies", which the file requests send.
	 */
	static void applySsoSettings(ConfigSession context, final Parameters storeConfig) throws ODataException {
		context.addItemWith(new SharePointAuthenticator2(), storeConfig, new RequestConfigurer() {
			@Override
			public void configure(ConnectionProperties row) throws ConnectorException {
				storeConfig.setProperty("cookies", row.getProperty("cookie"));
			}
		});
	}

	/** Whether authScheme signs in through an SSO identity provider (case ignored). */
	static boolean isSsoScheme(String authScheme) {
		for (String scheme : SSO_SCHEMES) {
			if (scheme.equalsIgnoreCase(authScheme)) {
				return true;
			}
		}
		return false;
	}
}
