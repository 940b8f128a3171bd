package LorbeVel;

/**
 * Firewall or proxy settings. Most setters refuse changes while connected is true and throw error
 * 211; null strings are stored as "".
 */
public class FirewallSettings extends BaseAttribute {
    private boolean connected = false;
    private String authorization = "";
    private String host = "";
    private String password = "";
    private int port = 0;
    private int type = 0;
    private String user = "";
    private boolean autoDetect = false;
    private String proxyAutoDetectHost = "";
    private String proxyAutoDetectPath = "";
    private boolean useSystemProxy = true;
    private boolean proxyEnabled = false;

    public String getAuthorization() {
        return this.authorization;
    }

    public String getHost() {
        return this.host;
    }

    public String getPassword() {
        return this.password;
    }

    public int getPort() {
        return this.port;
    }

    public int getType() {
        return this.type;
    }

    public String getUser() {
        return this.user;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public boolean isAutoDetect() {
        return this.autoDetect;
    }

    public boolean isProxyEnabled() {
        return this.proxyEnabled;
    }

    public String getProxyAutoDetectHost() {
        return this.proxyAutoDetectHost;
    }

    public String getProxyAutoDetectPath() {
        return this.proxyAutoDetectPath;
    }

    public void setAuthorization(String authorization) throws SshException {
        if (!this.connected) {
            this.authorization = authorization != null ? authorization : "";
            return;
        }
        throw new SshException(211, "Cannot change Firewall Authorization while connected.");
    }

    public void setHost(String host) {
        if (!this.connected) {
            this.host = host != null ? host : "";
            return;
        }
        throw new SshException(211, "Cannot change Firewall Host while connected.");
    }

    public void setPassword(String password) {
        if (!this.connected) {
            this.password = password != null ? password : "";
            // The authorization value is derived from user and password, so it is rebuilt whenever
            // either one changes.
            updateAuthorization();
            return;
        }
        throw new SshException(211, "Cannot change Firewall Password while connected.");
    }

    public void setPort(int port) {
        if (!this.connected) {
            this.port = port;
            return;
        }
        throw new SshException(211, "Cannot change Firewall Port while connected.");
    }

    public void setType(int type) {
        if (!this.connected) {
            this.type = type;
            // The default port is filled in only when no port has been set and the type is
            // nonzero: type 1 gets 80, and any other nonzero type gets 1080. A port set explicitly
            // beforehand is kept.
            if (this.port == 0 && type != 0) {
                this.port = type == 1 ? 80 : 1080;
                return;
            }
            return;
        }
        throw new SshException(211, "Cannot change Firewall Type while connected.");
    }

    public void setUser(String user) {
        if (!this.connected) {
            this.user = user != null ? user : "";
            updateAuthorization();
            return;
        }
        throw new SshException(211, "Cannot change Firewall User while connected.");
    }

    public void setAutoDetect(boolean autoDetect) {
        // Turning auto detection off is always allowed. Turning it on requires the feature check
        // to pass, otherwise error 702 is thrown, even when not connected.
        if (!autoDetect || ByteUtil.hasFlag(MimeBase.AUTO_DETECT_FEATURE)) {
            if (!this.connected) {
                this.autoDetect = autoDetect;
                return;
            }
            throw new SshException(211, "Cannot change Firewall AutoDetect while connected.");
        }
        throw new SshException(702, "Automatic firewall detection functionality is not available in android.");
    }

    /**
     * Unlike the other setters, these two do no connected check and store null as given; equals
     * would then throw on a null field.
     */
    public void setProxyAutoDetectHost(String proxyAutoDetectHost) {
        this.proxyAutoDetectHost = proxyAutoDetectHost;
    }

    public void setProxyAutoDetectPath(String proxyAutoDetectPath) {
        this.proxyAutoDetectPath = proxyAutoDetectPath;
    }

    private void updateAuthorization() {
        // An empty user together with an empty password clears authorization instead of encoding
        // ":".
        if (this.user.length() == 0 && this.password.length() == 0) {
            this.authorization = "";
            return;
        }
        DigestEngine digestEngine = new DigestEngine(null, new Object());
        digestEngine.setFormat(1);
        digestEngine.setLineLength(65535);
        digestEngine.setInput(StringUtil.toBytes(this.user + ":" + this.password));
        // A processing failure is ignored, so authorization becomes whatever output the engine
        // holds.
        try {
            digestEngine.process(2);
        } catch (SshException unused) {
        }
        this.authorization = StringUtil.bytesToString(digestEngine.getOutput());
    }

    public boolean isUseSystemProxy() {
        return this.useSystemProxy;
    }

    public void setUseSystemProxy(boolean useSystemProxy) {
        this.useSystemProxy = useSystemProxy;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FirewallSettings)) {
            return false;
        }
        FirewallSettings firewallSettings = (FirewallSettings) obj;
        // The connected and proxyEnabled fields are left out of the comparison. hashCode is not
        // overridden here.
        return this.authorization.equals(firewallSettings.authorization) && this.host.equals(firewallSettings.host) && this.password.equals(firewallSettings.password) && this.user.equals(firewallSettings.user) && this.proxyAutoDetectHost.equals(firewallSettings.proxyAutoDetectHost) && this.proxyAutoDetectPath.equals(firewallSettings.proxyAutoDetectPath) && this.autoDetect == firewallSettings.autoDetect && this.port == firewallSettings.port && this.type == firewallSettings.type && this.useSystemProxy == firewallSettings.useSystemProxy;
    }
}
