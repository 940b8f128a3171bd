package LorbeVel;

import java.util.Enumeration;

/**
 * Authenticator that validates connection settings, fills in defaults, runs an OAuth token request
 * and copies the resulting tokens into the session.
 */
public class OAuthAccessTokenHandler implements Authenticator {
    @Override
    public String getAuthUrl() {
        return "";
    }

    @Override
    public void configure(ConfigSession session) throws ConnectorException {
        Parameters props = session.getRootConfig();
        // Session config is merged into the root config first, so every check below sees the
        // combined values.
        StringUtils.applyDefaults(session.getConfig(), props, false);
        OAuthUtil.applyConnectionDefaults(session, props);
        // An empty OAuthVersion is accepted; only a non-empty value outside 1.0 and 2.0 is
        // rejected.
        if (!StringUtils.isEmpty(props.getProperty("OAuthVersion")) && !StringUtils.isEqual(props.getProperty("OAuthVersion"), "1.0") && !StringUtils.isEqual(props.getProperty("OAuthVersion"), "2.0")) {
            throw new ProtocolException("OAuthVersion should be set to one of these values: 1.0,2.0");
        } else {
            // An empty SignMethod becomes HMAC-SHA1; HMAC-SHA256 and RSA-SHA1 are also accepted
            // even though the error text lists only two values.
            if (StringUtils.isEmpty(props.getProperty("SignMethod"))) {
                props.setProperty("SignMethod", "HMAC-SHA1");
            } else if (!StringUtils.isEmpty(props.getProperty("SignMethod")) && !StringUtils.isEqual(props.getProperty("SignMethod"), "HMAC-SHA1") && !StringUtils.isEqual(props.getProperty("SignMethod"), "HMAC-SHA256") && !StringUtils.isEqual(props.getProperty("SignMethod"), "RSA-SHA1") && !StringUtils.isEqual(props.getProperty("SignMethod"), "PLAINTEXT")) {
                throw new ProtocolException("SignMethod should be set to one of these values: HMAC-SHA1,PLAINTEXT");
            }

            // Unlike the checks below, GrantType gets no default here; the lowercase "granttype"
            // key is defaulted separately further down.
            if (!StringUtils.isEmpty(props.getProperty("GrantType")) && !StringUtils.isEqual(props.getProperty("GrantType"), "CODE") && !StringUtils.isEqual(props.getProperty("GrantType"), "PASSWORD") && !StringUtils.isEqual(props.getProperty("GrantType"), "CLIENT") && !StringUtils.isEqual(props.getProperty("GrantType"), "REFRESH") && !StringUtils.isEqual(props.getProperty("GrantType"), "SAML_1")) {
                throw new ProtocolException("GrantType should be set to one of these values: CODE,PASSWORD,CLIENT,REFRESH, SAML_1");
            }

            // Timeout defaults to "60" when it is empty; a non-empty value is kept without
            // validation.
            if (StringUtils.isEmpty(props.getProperty("timeout"))) {
                props.setProperty("timeout", "60");
            }

            if (StringUtils.isEmpty(props.getProperty("proxy_auto"))) {
                props.setProperty("proxy_auto", "FALSE");
            } else if (!StringUtils.isEmpty(props.getProperty("proxy_auto")) && !StringUtils.isEqual(props.getProperty("proxy_auto"), "TRUE") && !StringUtils.isEqual(props.getProperty("proxy_auto"), "FALSE")) {
                throw new ProtocolException("proxy_auto should be set to one of these values: TRUE,FALSE");
            }

            if (StringUtils.isEmpty(props.getProperty("proxy_authscheme"))) {
                props.setProperty("proxy_authscheme", "BASIC");
            } else if (!StringUtils.isEmpty(props.getProperty("proxy_authscheme")) && !StringUtils.isEqual(props.getProperty("proxy_authscheme"), "BASIC") && !StringUtils.isEqual(props.getProperty("proxy_authscheme"), "DIGEST") && !StringUtils.isEqual(props.getProperty("proxy_authscheme"), "NONE") && !StringUtils.isEqual(props.getProperty("proxy_authscheme"), "NTLM") && !StringUtils.isEqual(props.getProperty("proxy_authscheme"), "NEGOTIATE")) {
                throw new ProtocolException("proxy_authscheme should be set to one of these values: BASIC,DIGEST,NONE,NTLM,NEGOTIATE");
            }

            if (StringUtils.isEmpty(props.getProperty("proxy_ssltype"))) {
                props.setProperty("proxy_ssltype", "AUTO");
            } else if (!StringUtils.isEmpty(props.getProperty("proxy_ssltype")) && !StringUtils.isEqual(props.getProperty("proxy_ssltype"), "AUTO") && !StringUtils.isEqual(props.getProperty("proxy_ssltype"), "ALWAYS") && !StringUtils.isEqual(props.getProperty("proxy_ssltype"), "NEVER") && !StringUtils.isEqual(props.getProperty("proxy_ssltype"), "TUNNEL")) {
                throw new ProtocolException("proxy_ssltype should be set to one of these values: AUTO, ALWAYS, NEVER, TUNNEL");
            }

            if (StringUtils.isEmpty(props.getProperty("firewall_type"))) {
                props.setProperty("firewall_type", "NONE");
            } else if (!StringUtils.isEmpty(props.getProperty("firewall_type")) && !StringUtils.isEqual(props.getProperty("firewall_type"), "NONE") && !StringUtils.isEqual(props.getProperty("firewall_type"), "TUNNEL") && !StringUtils.isEqual(props.getProperty("firewall_type"), "SOCKS4") && !StringUtils.isEqual(props.getProperty("firewall_type"), "SOCKS5")) {
                throw new ProtocolException("firewall_type should be set to one of these values: NONE,TUNNEL,SOCKS4,SOCKS5");
            }

            if (StringUtils.isEmpty(props.getProperty("granttype"))) {
                props.setProperty("granttype", "CODE");
            }
            // These two calls run after all defaults are set, so they always see complete values.
            OAuthFlows.populateOAuthParams(props);
            boolean jwtFlow = OAuthFlows.applyJwtSettings(props);
            // The token URL is checked only after the OAuth params are populated, so a value
            // filled in by that step counts.
            if (StringUtils.isEmpty(props.getProperty("OAuthAccessTokenUrl"))) {
                throw new ProtocolException("The attribute OAuthAccessTokenUrl is required by GetAccessToken.");
            } else {
                OAuthBuilder parms = OAuthUtil.createOAuthParams(session, props);
                // Session values fill in only the fields the builder left empty; values already
                // present win.
                if (StringUtils.isEmpty(parms.getAccessToken()) && !StringUtils.isEmpty(session.getProperty("authtoken"))) {
                    parms.setAccessToken(session.getProperty("authtoken"));
                }

                if (StringUtils.isEmpty(parms.getAccessTokenSecret()) && !StringUtils.isEmpty(session.getProperty("authkey"))) {
                    parms.setAccessTokenSecret(session.getProperty("authkey"));
                }

                if (StringUtils.isEmpty(parms.getVerifier()) && !StringUtils.isEmpty(session.getProperty("oauthverifier"))) {
                    parms.setVerifier(session.getProperty("oauthverifier"));
                }
                parms.bindConfig(session);
                OAuthUtil.mergeOAuthParams(parms, props);
                String grantType = parms.getGrantType();
                // A client grant with neither a consumer key nor a consumer secret falls back to
                // basic auth for the token request.
                if (grantType.equalsIgnoreCase("client") && StringUtils.isEmpty(parms.getConsumerKey()) && StringUtils.isEmpty(parms.getConsumerSecret())) {
                    parms.setOption("useBasicAuthToGetToken");
                }
                if (StringUtils.isEqual(grantType, "refresh")) {
                    // For a refresh grant the token URL is OAuthRefreshTokenURL, or the access token
                    // URL when that property is empty.
                    parms.setTokenUrl(StringUtils.defaultIfEmpty(props.getProperty("OAuthRefreshTokenURL"), parms.getTokenUrl()));
                }
                // AuthMode defaults to APP and is upper-cased, so the comparisons below ignore
                // case.
                String authMode = StringUtils.defaultIfEmpty(session.getProperty("AuthMode"), "APP").toUpperCase();
                // PKCE never applies to a refresh grant, even when UsePKCE is true.
                boolean usePKCE = StringUtils.toBoolean(props.getProperty("UsePKCE"), false) && !StringUtils.isEqual(grantType, "refresh");
                if (usePKCE) {
                    parms.setUsePkce(true);
                    String pkceVerifier = props.getProperty("PKCEVerifier");
                    // WEB mode requires an explicit verifier; other modes pass one on only when it
                    // is set.
                    if (authMode.equals("WEB")) {
                        if (!StringUtils.isEmpty(pkceVerifier)) {
                            parms.setPkceVerifier(pkceVerifier);
                        } else {
                            throw new ProtocolException("PKCEVerifier is required when getting access tokens with UsePKCE=true");
                        }
                    } else if (!StringUtils.isEmpty(pkceVerifier)) {
                        parms.setPkceVerifier(pkceVerifier);
                    }
                }

                // The JWT flow takes priority; otherwise APP mode with a non-client grant runs the
                // flow with 1, and everything else runs it with 0.
                if (jwtFlow) {
                    OAuthFlows.requestAccessToken(parms, session, true);
                } else if (authMode.equals("APP") && !grantType.equalsIgnoreCase("client")) {
                    OAuthFlows.runGrantFlow(parms, session, true, 1);
                } else {
                    OAuthFlows.runGrantFlow(parms, session, true, 0);
                }

                if (!StringUtils.isEmpty(parms.getAccessToken())) {
                    session.setProperty("OAuthAccessToken", parms.getAccessToken());
                }

                if (!StringUtils.isEmpty(parms.getAccessTokenSecret())) {
                    session.setProperty("OAuthAccessTokenSecret", parms.getAccessTokenSecret());
                }
                // expires_in and refresh_token are matched without regard to case and stored under
                // fixed session keys; other response params are copied only when pushing extra
                // params is enabled.
                Enumeration keys = parms.getResponseParams().keys();

                while (keys.hasMoreElements()) {
                    String param = (String) keys.nextElement();
                    if (param.equalsIgnoreCase("expires_in")) {
                        session.setProperty("ExpiresIn", (String) parms.getResponseParams().get(param));
                    } else if (param.equalsIgnoreCase("refresh_token")) {
                        session.setProperty("OAuthRefreshToken", parms.getResponseParams().get(param));
                    } else if (OAuthUtil.isPushExtraParams(session)) {
                        OAuthUtil.setOAuthParam(session, param, parms.getResponseParams().get(param));
                    }
                }

                // Saved last, so the session holds the complete token set.
                session.save();
            }
        }
    }
}
