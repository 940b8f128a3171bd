package LorbeVel;

/**
 * Ends the SAP Business One service layer session that the cookies persisted on the connection
 * belong to, before a new login replaces them.
 */
public class LogoutAction extends HttpJsonPoster implements Authenticator
{
    @Override
    public void configure(ConfigSession config) throws ConnectorException {
        SchemaAccess connection = (SchemaAccess) config.getObject("connection");
        String cookies = connection == null ? null : connection.getProperty("_persist_cookie");
        // The persisted cookies are name=value lines separated by CRLF, as the login stored them,
        // and are passed on the way a login passes them.
        if (!StringUtils.isNullOrEmpty(cookies)) {
            for (String part : StringUtils.tokenize(cookies, true, "\r\n")) {
                ConfigLoader.addParameter(config.getConfig(), part.substring(0, part.indexOf('=')), part.substring(part.indexOf('=') + 1));
            }
        }
        String baseUrl = config.getProperty("url");
        if (baseUrl != null && !baseUrl.endsWith("/"))
            baseUrl += "/";
        this.sendRequest(config, "", "POST", baseUrl + "Logout", null, false, true);
    }

    @Override
    public String getAuthUrl() {
        // The session is carried by cookies, so no Authorization header value is given.
        return "";
    }
}
