package LorbeVel;

import java.util.ArrayList;

/**
 * Error reporting goes to a registered listener when one is set, otherwise to a logger that is
 * given the session's sensitive URL parameters. Buffer writes are forwarded to a
 * ResponseDataWriter built with this instance.
 */
class ResponseHandler extends SessionFacade implements ConnectionConfigurer.OptionSetter, ConnectionConfigurer.FirewallConfigurator, ConnectionConfigurer.ProxyConfigurator, ConnectionConfigurer.SslConfigurator {

    private final Logger4 logger;
    private final DataSession session;
    private final ArrayList<String> sensitiveParams;
    private final ResponseDataWriter delegate;
    private HttpResponseHandler2 listener;

    public ResponseHandler(DataSession session2) throws ODataException {
        this.session = session2;
        this.logger = session2.getPool();
        this.delegate = new ResponseDataWriter(this, session2);
        // The sensitive parameter list is read once here, so later changes to the session are not
        // reflected in logging.
        this.sensitiveParams = ConnectionConfigurer.getSensitiveUrlParams(session2);
    }

    /** The session told of the errors of the requests that follow (null: they are logged). */
    public void setListener(HttpResponseHandler2 listener) {
        this.listener = listener;
    }

    public void setAccount(String account) {
        getEngine().setAccountName(account);
    }

    public void setAccessKey(String key) {
        getEngine().setAccountKey(key);
    }

    public void setShare(String share) {
        getEngine().setShareName(share);
    }

    public String getShareName() {
        return getEngine().getShareName();
    }

    public void setTimeout(int seconds) {
        getEngine().getConfigValue(new ParameterToken("Timeout=" + seconds));
    }

    /** Reads the properties of the share; fails when the share does not exist. */
    public void getShareProperties() {
        getEngine().getShareStats();
    }

    public void getFileProperties(String path) {
        getEngine().getFileProperties(path);
    }

    public void getDirectoryProperties(String path) {
        getEngine().getDirectoryProperties(path);
    }

    /** Lists one page of the directory at path; getNextMarker is "" after the last page. */
    public void listItems(String path) {
        getEngine().listDirectory(path);
    }

    public String getNextMarker() {
        return getEngine().getMarker();
    }

    public void deleteFile(String path) {
        getEngine().deleteFile(path);
    }

    public void closeConnection() {
        getEngine().closeResources();
    }

    @Override
    public void onError(int code, String message, String body) {
        if (this.listener != null) {
            this.listener.onError(code, message, body);
        } else {
            ConnectionConfigurer.logSensitive(this.session, this.sensitiveParams, this.logger, code, message, body);
        }
    }

    @Override
    public void write(byte[] buffer, String url, String httpMethod, String errMsg, boolean[] isError) {
        this.delegate.write(buffer, url, httpMethod, errMsg, isError);
    }

    @Override
    public void setServerCertEncoded(int appDataTag, String dbConn, String httpMethod, String secretMode) throws ODataException {
        super.addHeaderEntry(appDataTag, dbConn, httpMethod, secretMode);
    }

    @Override
    public String addOption(String option) throws ODataException {
        try {
            // Any failure from the option lookup is rethrown as the wrapped exception type, so
            // callers only see ODataException.
            return super.getOptionString(option);
        } catch (Exception e) {
            throw ErrorFactory2.wrap((Throwable) e);
        }
    }
}
