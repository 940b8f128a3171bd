package LorbeVel;

import java.util.ArrayList;

class LibraryDocumentClient extends DocumentLibraryClient implements 
    ConnectionConfigurer.OptionSetter, ConnectionConfigurer.FirewallConfigurator, ConnectionConfigurer.RemoteFileSession,
    ConnectionConfigurer.ProxyConfigurator, ConnectionConfigurer.SslConfigurator {

    private final DataSession session;
    private final ArrayList<String> sensitiveParams;
    private final String serverCert;
    private final Logger4 logger;

    private String directory, fileName, segment;
    private DataSink3 sink;

    /**
     * The settings are applied before setConnection, so the connection it fetches reflects the
     * session settings.
     */
    public LibraryDocumentClient (final DataSession session) throws ODataException {
        super (null);
        super.applySetting (session.getSettings ());
        super.setConnection (super.getConnection ());
        this.session = session;
        this.sensitiveParams = ConnectionConfigurer.getSensitiveUrlParams (this.session);
        // SSLServerCert takes precedence; SSLCert is used only when the first property is unset.
        this.serverCert = StringUtils.coalesce (session.getProperty ("SSLServerCert"), session.getProperty ("SSLCert"));
        this.logger = session.getPool ();
    }

    @Override
    public void setProgressListener (final Object sink) {
        // Only a Certificate2Sink is kept. Any other object is ignored, and certificate checks
        // then fall back to serverCert in onBinary.
        if (sink instanceof DataSink3) {
            this.sink = (DataSink3)sink;
            super.setConnection (this.sink);
        }
    }

    @Override
    public void readEntries () throws ODataException {
        // Splits off the first path segment but keeps the full directory, e.g. "/a/b" becomes
        // segment "a" and directory "a/b".
        splitPath (this, false);
        // A Subfolder option is set only when the path goes below the first segment. It is cleared
        // afterwards so later requests are not scoped to it.
        if ((this.directory.length () > 1) && this.directory.contains ("/")) {
            this.addOption ("Subfolder=" + this.directory);
        }
        super.getUserRealmUrl (this.segment);
        super.getListItems ();
        this.addOption ("Subfolder=");
    }

    @Override
    public int getEntryCount () throws ODataException {
        // Each entry accessor sends a request and parses the reply; a non-numeric count throws
        // NumberFormatException.
        return Integer.parseInt (this.addOption ("DocumentCount"));
    }

    @Override
    public boolean isDirectory (int index) throws ODataException {
        return Boolean.parseBoolean (this.addOption ("DocumentIsFolder[" + index + "]"));
    }

    @Override
    public String getEntryName (int index) throws ODataException {
        return this.addOption ("DocumentFileName[" + index + "]");
    }

    @Override
    public String getModifiedTime (int index) throws ODataException {
        // The returned time string has no zone, so it is marked as GMT.
        return this.addOption ("DocumentModified[" + index + "]") + " GMT";
    }

    @Override
    public String getAccessTime (int index) throws ODataException {
        return this.addOption ("DocumentCreated[" + index + "]") + " GMT";
    }

    @Override
    public void setDirectory (String fullDirectoryName) {
        this.directory = fullDirectoryName;
    }

    @Override
    public void setFileName (String name) {
        this.fileName = name;
    }

    @Override
    public void connect () throws ODataException {
        // Drops the first segment from the directory, e.g. "/a/b" becomes segment "a" and
        // directory "b". A single segment leaves the directory empty, so the request path is just
        // the file name.
        splitPath (this, true);
        super.getUserRealmUrl (this.segment);
        super.sendAuthenticated (StringUtils.isBlank (this.directory) ? this.fileName : this.directory + "/" + this.fileName);
    }

    public void onBinary (byte[] content, String xfer, String type, String hash, boolean[] result) {
        // A registered sink decides trust. Without one, serverCert is checked only if nothing has
        // accepted the certificate yet, and a failed check leaves result[0] unchanged.
        if (this.sink != null) {
            this.sink.write (content, xfer, type, hash, result);
        } else if (!result[0]) {
            // check server cert:
            try {
                result[0] = ScriptFunctionBase.checkCertificate (this.serverCert, this.logger, hash, content, false);
            } catch (ODataException ote) {}
        }
    }

    @Override
    public void onError (int error, String msg, String resolution) {
        if (this.sink != null) {
            this.sink.log (error, msg, resolution);
        } else {
            ConnectionConfigurer.logSensitive (this.session, this.sensitiveParams, this.logger, error, msg, resolution);
        }
    }

    /**
     * Requires a non-null directory. With remainingPath false the directory keeps the first
     * segment; with true it keeps only the rest.
     */
    private static void splitPath (final LibraryDocumentClient me, final boolean remainingPath) {
        String dir = me.directory, res = me.segment;
        if (dir.startsWith ("/")) {
            dir = dir.substring (1);
        }
        String seg = dir;
        if (dir.contains ("/")) {
            final int ts = dir.indexOf ("/");
            if (ts != -1) {
                seg = dir.substring (0, ts);
            }
            if (remainingPath) {
                dir = dir.substring (ts + 1);
            }
        } else if (remainingPath) {
            dir = ""; // we are already in last directory, no more slashes
        }
        me.directory = dir;
        me.segment = seg;
    }

    @Override
    public void enableFirewall () {
        // no-op
    }

    /**
     * The requests go through the one TLS implementation of HttpRequest, so there is no SSL
     * provider to choose.
     */
    @Override
    public void setSslMode (int value) {
        // no-op
    }

    @Override
    public void setFirewallHost (String value) {
        settings.setFirewallHost (value);
    }

    @Override
    public void setFirewallPort (int value) {
        settings.setFirewallPort (value);
    }

    @Override
    public void setFirewallUser (String value) {
        settings.setFirewallUser (value);
    }

    @Override
    public void setFirewallPassword (String value) {
        settings.setFirewallPassword (value);
    }

    /**
     * Codes 0 to 3 map to none, tunnel, socks4 and socks5; any other code falls back to none.
     */
    @Override
    public void setFirewallType (int value) {
        if (0 == value) {
            settings.setFirewallType ("none");
        } else if (1 == value) {
            settings.setFirewallType ("tunnel");
        } else if (2 == value) {
            settings.setFirewallType ("socks4");
        } else if (3 == value) {
            settings.setFirewallType ("socks5");
        } else {
            settings.setFirewallType ("none");
        }
    }

    @Override
    public void setClientCert (int typeId, String certStore, String certStorePassword, String certSubject) {
        this.settings.setSslCertStoreType (typeId);
        this.settings.setSslCertStore (certStore);
        this.settings.setSslCertStorePassword (certStorePassword);
        this.settings.setSslCertSubject (certSubject);
    }

    @Override
    public void setServerCertFile (final String certificate) {
        this.settings.setSslServerCert (certificate);
    }

    @Override
    public void setServerCertEncoded (final int type, final String content, final String hash, final String subject) throws ODataException {
        throw ErrorFactory3.newUnsupportedError ("Operation not supported!");
    }

    @Override
    public void setProxy (final String address, final int port) throws ODataException {
        this.settings.setProxyServer (address);
        this.settings.setProxyPort (port);
    }

    @Override
    public void setProxyAuthScheme (final String scheme) {
        this.settings.setProxyAuthScheme (scheme);
    }

    @Override
    public void setProxyUser (final String username) {
        this.settings.setProxyUser (username);
    }

    @Override
    public void setProxyPassword (final String password) {
        this.settings.setProxyPassword (password);
    }

    /**
     * Codes outside 0 to 3 leave the proxy SSL setting unchanged.
     */
    @Override
    public void setProxySslType (final int type) {
        if (0 == type) {
            this.settings.setProxySsl ("auto");
        } else if (1 == type) {
            this.settings.setProxySsl ("always");
        } else if (2 == type) {
            this.settings.setProxySsl ("never");
        } else if (3 == type) {
            this.settings.setProxySsl ("tunnel");
        }
    }

    /**
     * Each option string is sent to the server as a request. Every failure is rethrown as an
     * ODataException.
     */
    @Override
    public String addOption (final String requestItem) throws ODataException {
        try {
            return super.executeRequest (requestItem);
        } catch (Exception e) {
            throw ErrorFactory2.wrap ((Throwable) e);
        }
    }

}
