package LorbeVel;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Gets the SAML response for a relying party from an ADFS server by IdP-initiated sign-on: the
 * sign-on page (the SSO login URL with ?loginToRp=relying party) is requested; when ADFS answers
 * with its forms sign-in page, the user name and password are posted back to it with the cookies
 * it set. The SAMLResponse field of the page ADFS then returns is the result.
 */
public class AdfsAuthenticator
{
    private final SettingsProvider config;
    private final String loginUrl;
    private final String relyingParty;
    private final String username;
    private final String password;

    public AdfsAuthenticator(SettingsProvider config, String relyingParty) throws ODataException {
        this.config = config;
        this.relyingParty = relyingParty;
        SsoSettings sso = new SsoSettings(config);
        this.loginUrl = sso.getLoginUrl(SsoProvider.ADFS);
        this.username = sso.getSystemUserName();
        this.password = sso.getSystemPassword();
        if (StringUtils.isNullOrEmpty(loginUrl)) {
            throw SsoErrorFactory.create(327683, "The SSO Login URL must be specified when using ADFS.");
        }
    }

    public String authenticate(ConfigSession session) throws ODataException {
        HttpRequest client = ConfigLoader.createRequest((Connection2) config.getSettings());
        client.setAuthScheme("None");
        String url = loginUrl + (loginUrl.indexOf('?') < 0 ? "?" : "&") + "loginToRp=" + StringUtils.urlEncode(relyingParty);

        String page = send(client, url, "GET", null);
        if (page.indexOf("\"SAMLResponse\"") < 0) {
            String form = "UserName=" + StringUtils.urlEncode(username) + "&Password=" + StringUtils.urlEncode(password)
                    + "&AuthMethod=FormsAuthentication";
            page = send(client, url, "POST", form);
        }
        return StringUtils.normalize(SsoProviders.extractSamlResponse(page));
    }

    /** Sends the request and keeps the cookies the response set for the next request. */
    private String send(HttpRequest client, String url, String method, String form) throws ODataException {
        client.setUrl(url);
        HttpRequestExecutor executor = new HttpRequestExecutor(client, true);
        if (form != null) {
            client.setContentType("application/x-www-form-urlencoded");
            executor.setBody(form);
        }
        try {
            String body = new FrameDispatcher().sendRequest(executor, method);
            Hashtable cookies = executor.getCookies();
            for (Enumeration e = cookies.keys(); e.hasMoreElements(); ) {
                String name = (String) e.nextElement();
                client.addCookie(name, (String) cookies.get(name));
            }
            return body;
        } finally {
            executor.releaseResources();
        }
    }
}
