package LorbeVel;

import java.util.Enumeration;

/**
 * Validates OAuth settings, fills defaults and stores the authorization URL and tokens on the
 * credentials store.
 */
public class OAuthRequestValidator implements Authenticator 
{

	@Override
	public String getAuthUrl() 
	{
		 return "";
	}

	@Override
	public void configure(ConfigSession authStore) throws ConnectorException
	{
		
        Parameters props = authStore.getRootConfig();
        // Per-connection settings are merged over the root config, so they take precedence.
        StringUtils.copyParameters( authStore.getConfig(), props, true );
        
		// Validate the OAuth version
		if (!StringUtils.isEmpty(props.get("OAuthVersion")) 
				&& !StringUtils.equalsIgnoreCase(props.get("OAuthVersion"), "1.0")
				&& !StringUtils.equalsIgnoreCase(props.get("OAuthVersion"), "2.0"))
			throw new ProtocolException("OAuthVersion should be set to one of these values: 1.0,2.0");

		// Defaults are applied after the version check, so the checks below see them.
		OAuthUtil.applyConnectionDefaults(authStore, props);

		// Signing method
		if (StringUtils.isEmpty(props.get("SignMethod")))
			props.set("SignMethod", "HMAC-SHA1");
		else if (!StringUtils.isEmpty(props.get("SignMethod")) 
				&& !StringUtils.equalsIgnoreCase(props.get("SignMethod"), "HMAC-SHA1")
				&& !StringUtils.equalsIgnoreCase(props.get("SignMethod"), "HMAC-SHA256")
				&& !StringUtils.equalsIgnoreCase(props.get("SignMethod"), "RSA-SHA1")
				&& !StringUtils.equalsIgnoreCase(props.get("SignMethod"), "PLAINTEXT"))
			throw new ProtocolException("SignMethod should be set to one of these values: HMAC-SHA1,RSA-SHA1,PLAINTEXT");

		// Response type
		if (StringUtils.isEmpty(props.get("ResponseType")))
			props.set("ResponseType","CODE");
		else if (!StringUtils.isEmpty(props.get("ResponseType")) 
				&& !StringUtils.equalsIgnoreCase(props.get("ResponseType"), "CODE")
				&& !StringUtils.equalsIgnoreCase(props.get("ResponseType"), "IMPLICIT"))
			throw new ConnectorException("OAuth","ResponseType should be set to one of these values: CODE,IMPLICIT");

		// Default callback url
		if (StringUtils.isEmpty(props.get("CallbackUrl")))
		   props.set("CallbackUrl", "http://127.0.0.1/");
		
		// Firewall related settings
		if (StringUtils.isEmpty(props.get("timeout")))
		  props.set("timeout", "60");
		// Each firewall and proxy option accepts a fixed set of values case-insensitively; empty
		// values get the first default shown.
		if (StringUtils.isEmpty(props.get("proxy_auto")))
		  props.set("proxy_auto", "FALSE");
		else if (!StringUtils.isEmpty(props.get("proxy_auto")) 
		     && !StringUtils.equalsIgnoreCase(props.get("proxy_auto"), "TRUE")
		     && !StringUtils.equalsIgnoreCase(props.get("proxy_auto"), "FALSE"))
		  throw new ProtocolException("proxy_auto should be set to one of these values: TRUE,FALSE");
		if (StringUtils.isEmpty(props.get("proxy_authscheme")))
		   props.set("proxy_authscheme", "BASIC");
		else if (!StringUtils.isEmpty(props.get("proxy_authscheme")) 
		    && !StringUtils.equalsIgnoreCase(props.get("proxy_authscheme"), "BASIC")
		    && !StringUtils.equalsIgnoreCase(props.get("proxy_authscheme"), "DIGEST")
		       && !StringUtils.equalsIgnoreCase(props.get("proxy_authscheme"), "NONE")
		       && !StringUtils.equalsIgnoreCase(props.get("proxy_authscheme"), "NTLM")
		       && !StringUtils.equalsIgnoreCase(props.get("proxy_authscheme"), "NEGOTIATE"))
		     throw new ProtocolException("proxy_authscheme should be set to one of these values: BASIC,DIGEST,NONE,NTLM,NEGOTIATE");
		if (StringUtils.isEmpty(props.get("proxy_ssltype")))
			props.set("proxy_ssltype", "AUTO");
		else if (!StringUtils.isEmpty(props.get("proxy_ssltype")) 
		    && !StringUtils.equalsIgnoreCase(props.get("proxy_ssltype"), "AUTO")
		    && !StringUtils.equalsIgnoreCase(props.get("proxy_ssltype"), "ALWAYS")
		    && !StringUtils.equalsIgnoreCase(props.get("proxy_ssltype"), "NEVER")
		    && !StringUtils.equalsIgnoreCase(props.get("proxy_ssltype"), "TUNNEL"))
		  throw new ProtocolException("proxy_ssltype should be set to one of these values: AUTO, ALWAYS, NEVER, TUNNEL");
		if (StringUtils.isEmpty(props.get("firewall_type")))
			props.set("firewall_type", "NONE");
		else if (!StringUtils.isEmpty(props.get("firewall_type")) 
		    && !StringUtils.equalsIgnoreCase(props.get("firewall_type"), "NONE")
		    && !StringUtils.equalsIgnoreCase(props.get("firewall_type"), "TUNNEL")
		    && !StringUtils.equalsIgnoreCase(props.get("firewall_type"), "SOCKS4")
		    && !StringUtils.equalsIgnoreCase(props.get("firewall_type"), "SOCKS5"))
		  throw new ProtocolException("firewall_type should be set to one of these values: NONE,TUNNEL,SOCKS4,SOCKS5");
		OAuthFlows.populateOAuthParams(props);
		// When JWT settings apply, configuration stops here and no authorization URL or save
		// happens.
		if (OAuthFlows.applyJwtSettings(props))
		  return;
		if (StringUtils.isEmpty(props.get("OAuthAuthorizationUrl")))
			throw new ConnectorException("OAuthOps", "The attribute OAuthAuthorizationUrl is required by GetUserAuthorizationURL.");
		// Either OAuthClientId or client_id satisfies the client id requirement.
		if (StringUtils.isEmpty(props.get("OAuthClientId")) && StringUtils.isEmpty(props.get("client_id")))
			throw new ConnectorException("OAuthOps", "The attribute OAuthClientId is required by GetUserAuthorizationURL.");
		OAuthBuilder oAuthParams = OAuthUtil.createOAuthParams(authStore, props);
		oAuthParams.bindContext(authStore);
		boolean usePkce = StringUtils.toBoolean(props.get("UsePKCE"), false); 
		if (usePkce)
		{
			oAuthParams.setUsePkce(true);
			// Without a configured verifier, PKCE params are left to provide one; it is stored
			// back below.
			String verifier = props.get("PKCEVerifier");
			if (!StringUtils.isEmpty(verifier))
				oAuthParams.setPkceVerifier(verifier);
		}
        OAuthUtil.mergeOAuthParams(oAuthParams, props);
		// Signing the url
		authStore.setProperty("url", OAuthFlows.buildSignedUrl(oAuthParams,authStore, true));
		// The auth token is stored only for version 1.0; version 2.0 leaves it out.
		if (!StringUtils.isEmpty(oAuthParams.getAuthToken()) && !props.get("OAuthVersion").equals("2.0"))
			authStore.setProperty("AuthToken", oAuthParams.getAuthToken());
		if (!StringUtils.isEmpty(oAuthParams.getAuthKey()))
			authStore.setProperty("AuthKey", oAuthParams.getAuthKey());
		if (usePkce)
			authStore.setProperty("PKCEVerifier", oAuthParams.getPkceVerifier());
		// OAuth 1.0: store the extra params under their names without a namespace prefix
		if (props.get("OAuthVersion").equals("1.0") && OAuthUtil.isPushExtraParams(authStore))
		{
			Enumeration names = oAuthParams.getExtraParams().keys();
			while (names.hasMoreElements())
			{
				String param = (String)names.nextElement();
				String name = param;
				// strip a namespace prefix of the form "x:y"
				if (name.indexOf(':')>0)
					name = name.substring(name.indexOf(':')+1);
				OAuthUtil.setOAuthParam(authStore, name , (String) oAuthParams.getExtraParams().get(param));
			}
		}
		// Nothing reaches the store until this save, so a thrown error leaves it unchanged.
		authStore.save();
		
	}

}
