package LorbeVel;

import java.util.ArrayList;

class ConnectionConfigurer {
    interface RemoteFileSession {
        void connect() throws ODataException;

        void setProgressListener(Object listener);

        void readEntries() throws ODataException;

        int getEntryCount() throws ODataException;

        boolean isDirectory(int index) throws ODataException;

        String getEntryName(int index) throws ODataException;

        String getModifiedTime(int index) throws ODataException;

        String getAccessTime(int index) throws ODataException;

        void setDirectory(String dir);

        void setFileName(String fileName);
    }

    interface FirewallConfigurator {
        void enableFirewall();

        void setFirewallHost(String host);

        void setFirewallPort(int port);

        void setFirewallUser(String user);

        void setFirewallPassword(String password);

        void setFirewallType(int type);
    }

    interface SslConfigurator extends OptionSetter {
        void setClientCert(int type, String certId, String password, String subjectMatch);

        void setServerCertFile(String path);

        void setServerCertEncoded(int type, String cert, String password, String subjectMatch) throws ODataException;

        void setSslMode(int sslMode);
    }

    interface ProxyConfigurator extends OptionSetter {
        void setProxy(String server, int port) throws ODataException;

        void setProxyAuthScheme(String scheme);

        void setProxyUser(String user);

        void setProxyPassword(String password);

        void setProxySslType(int sslType);
    }

    interface OptionSetter {
        String addOption(String key) throws ODataException;
    }

    /**
     * Lists one directory into a filtered list. The progress listener is detached while listing
     * and always restored afterwards, even on failure.
     */
    public static ObjectFilterList listDirectory(RemoteFileSession session, DataSession properties, HttpResponseHandler2 progressListener, String startPath, boolean subdirectories) throws ODataException {
        session.setProgressListener(null);
        try {
            ObjectFilterList out = RemotePaths.selectFileFilter(properties, subdirectories);
            // Example: "data" becomes "data/" and the session directory "/data/". Entry paths are
            // built from "data/", without the leading slash.
            String dirPath = startPath.endsWith("/") ? startPath : startPath + "/";
            session.setDirectory(dirPath.startsWith("/") ? dirPath : "/" + dirPath);
            session.readEntries();
            int fileCount = session.getEntryCount();
            for (int i = 0; i < fileCount; i++) {
                String filename = session.getEntryName(i);
                boolean isDir = session.isDirectory(i);
                String fullPath = dirPath + filename + (isDir ? "/" : "");
                // An empty time string from the session gives -1 instead of a parse error.
                long createdTime = StringUtils.isNullOrEmpty(session.getModifiedTime(i)) ? -1 : DateTimeValue.parse(session.getModifiedTime(i)).toEpochMillis();
                long modifiedTime = StringUtils.isNullOrEmpty(session.getAccessTime(i)) ? -1 : DateTimeValue.parse(session.getAccessTime(i)).toEpochMillis();
                boolean isFile = !isDir;
                StorageNode item = new StorageNode(properties.getAuthMode(), fullPath, filename, isFile, createdTime, modifiedTime);
                out.addIfMatched(item);
            }
            return out;
        } finally {
            session.setProgressListener(progressListener);
        }
    }

    /**
     * Points the session at the item's parent directory and file name, then connects. A "please
     * specify a remote file" error is reported as file not found, and any other error is wrapped.
     */
    public static void removeFile(RemoteFileSession session, HttpResponseHandler2 progressListener, StorageNode storageItem) throws ODataException {
        try {
            String path = storageItem.getAbsolutePath();
            // Only one trailing slash is removed, so a directory path ends on its last name
            // segment.
            path = stripTrailingSlash(path);
            changeDirectory(session, path);
            session.setProgressListener(progressListener);
            session.connect();
        } catch (Exception e) {
            ErrorLogger.log(e);
            String errorMessage = StringUtils.getErrorMessage(e);
            if (errorMessage.toLowerCase().contains("please specify a remote file")) {
                throw ErrorFactory3.create("Remote file was not found.");
            } else {
                throw ErrorFactory2.wrap((Throwable) e);
            }
        }
    }

    /**
     * Splits a path at the last "/" into a directory and an object name. Example: "a/b/c.txt"
     * gives "/a/b" and "c.txt", "/c.txt" gives "/" and "c.txt", and "c.txt" gives "/" and "c.txt".
     */
    public static void changeDirectory(RemoteFileSession session, String path) {
        String dir = "/";
        String objectName = path;
        if (path.contains("/")) {
            int lastPathSeparator = path.lastIndexOf("/");
            dir = path.substring(0, lastPathSeparator);
            // A path ending in "/" leaves an empty object name.
            objectName = lastPathSeparator + 1 == path.length() ? "" : path.substring(lastPathSeparator + 1);
        }
        if (!dir.startsWith("/"))
            dir = "/" + dir;
        session.setDirectory(dir);
        session.setFileName(objectName);
    }

    /**
     * Does nothing unless firewall_server is set. A missing firewall_port becomes 0.
     */
    public static void applyFirewall(FirewallConfigurator firewall, DataSession properties) throws ODataException {
        String server = properties.getProperty("firewall_server");
        if (!StringUtils.isNullOrEmpty(server)) {
            int port = properties.getIntProperty("firewall_port", 0);
            String user = properties.getProperty("firewall_user");
            String password = properties.getProperty("firewall_password");
            String type = properties.getPropertyOrDefault("firewall_type", "");
            firewall.enableFirewall();
            firewall.setFirewallHost(server);
            firewall.setFirewallPort(port);
            // The password is applied only together with a non-empty user.
            if (!StringUtils.isNullOrEmpty(user)) {
                firewall.setFirewallUser(user);
                firewall.setFirewallPassword(password);
            }
            // An unrecognized firewall_type leaves the firewall type unset, while the firewall
            // itself is still enabled.
            if (type.equalsIgnoreCase("none")) {
                firewall.setFirewallType(0);
            } else if (type.equalsIgnoreCase("tunnel")) {
                firewall.setFirewallType(1);
            } else if (type.equalsIgnoreCase("socks4")) {
                firewall.setFirewallType(2);
            } else if (type.equalsIgnoreCase("socks5")) {
                firewall.setFirewallType(3);
            }
        }
    }

    /**
     * UseInternalSecurityAPI takes precedence, so UseManagedSecurityAPI is added only when the
     * internal flag is false.
     */
    public static void applyLogSettings(OptionSetter options, DataSession properties) throws ODataException {
        if (StringUtils.toBoolean(properties.getProperty("UseInternalSecurityAPI"), false)) {
            options.addOption("UseInternalSecurityAPI=true");
        } else if (StringUtils.toBoolean(properties.getProperty("UseManagedSecurityAPI"), false)) {
            options.addOption("UseManagedSecurityAPI=true");
        }
        int loggingLevel = StringUtils.toInt(properties.getProperty("Verbosity"), -1);
        // Verbosity is applied only when it parses to 0 or more, and it passes through
        // mapLogLevel.
        if (loggingLevel > -1) {
            options.addOption("LogLevel=" + mapLogLevel(loggingLevel));
        }
        String recordFile = properties.getConnectionProperty("RecordToFile");
        if (!StringUtils.isNullOrEmpty(recordFile)) {
            options.addOption("RecordToFile=" + recordFile);
        }
        options.addOption("DetectThreadInterrupt=true");
        // InternalConfig entries are added last and in index order, after the fixed options.
        int numberOfConfigOptions = properties.getPropertyCount("InternalConfig");
        for (int i = 0; i < numberOfConfigOptions; i++) {
            options.addOption(properties.getPropertyAt("InternalConfig", i));
        }
    }

    /**
     * Applies SSL options. Import failures for the trusted certificate are only logged at level 4
     * and never abort the setup.
     */
    public static void applySslSettings(SslConfigurator ssl, DataSession properties) throws ODataException {
        boolean forceSsl = true;
        if (StringUtils.toBoolean(properties.getProperty("UseInternalSecurityAPI"), false)) {
            forceSsl = false;
        } else if (StringUtils.toBoolean(properties.getProperty("UseManagedSecurityAPI"), false))
            forceSsl = false;
        // The SSL mode is set to 1 unless either alternate security API flag is true.
        if (forceSsl) {
            ssl.setSslMode(1);
        }
        ssl.addOption("SSLIncludeCertChain=true");
        String sslEnabledProtocols = properties.getProperty("SSLEnabledProtocols");
        if (!StringUtils.isNullOrEmpty(sslEnabledProtocols)) {
            ssl.addOption("SSLEnabledProtocols=" + sslEnabledProtocols);
        }
        // SSLServerCert wins over SSLCert when both are set.
        String trustedCaValue = StringUtils.firstNonEmpty(properties.getProperty("SSLServerCert"), properties.getProperty("SSLCert"));
        if (!StringUtils.isNullOrEmpty(trustedCaValue)) {
            // "*" turns off server certificate checks instead of importing a certificate.
            if (trustedCaValue.equals("*")) {
                ssl.addOption("AcceptAnyServerCert=true");
            } else {
                boolean certImported = true;
                if (StringUtils.isFilePath(trustedCaValue)) {
                    try {
                        ssl.setServerCertFile(trustedCaValue);
                    } catch (Exception e) {
                        certImported = false;
                        if (properties.getPool() != null) {
                            properties.getPool().log(4, LogCategory.SSL, "SSLServerCert File: " + StringUtils.getErrorMessage(e));
                        }
                    }
                }
                if (!certImported) {
                    try {
                        ssl.setServerCertEncoded(9, StringUtils.loadCertificate(trustedCaValue, false), "", "*");
                    } catch (Exception e) {
                        if (properties.getPool() != null) {
                            properties.getPool().log(4, LogCategory.SSL, "SSLServerCert Encoded: " + StringUtils.getErrorMessage(e));
                        }
                    }
                }
                try {
                    ssl.addOption("SSLServerCACerts=" + StringUtils.loadCertificate(trustedCaValue, false));
                } catch (Exception e) {
                    if (properties.getPool() != null) {
                        properties.getPool().log(4, LogCategory.SSL, "SSLServerCACert: " + StringUtils.getErrorMessage(e));
                    }
                }
            }
        }
        String identifier = properties.getProperty("SSLClientCert");
        if (!StringUtils.isNullOrEmpty(identifier)) {
            // The client certificate type is checked only after the password and subject are read.
            // A type of -1 throws with the raw SSLClientCertType value.
            int type = StringUtils.toCertStoreType(properties.getProperty("SSLClientCertType"));
            identifier = properties.getProperty("SSLClientCert");
            String password = properties.getPropertyOrDefault("SSLClientCertPassword", "");
            String subject = properties.getPropertyOrDefault("SSLClientCertSubject", "*");
            if (type == -1)
                throw ErrorFactory3.createFormatted("The SSLClientCertType value '{0}' is invalid.", properties.getProperty("SSLClientCertType"));
            ssl.setClientCert(type, identifier, password, subject);
        }
    }

    /**
     * The proxy is configured only when proxy_server is set and proxy_auto is not "true", compared
     * case-insensitively.
     */
    public static void applyProxySettings(ProxyConfigurator proxy, DataSession properties) throws ODataException {
        String sslType = "auto";
        String server = properties.getProperty("proxy_server");
        String auto = properties.getPropertyOrDefault("proxy_auto", "false").toLowerCase();
        if (!StringUtils.isNullOrEmpty(server) && !auto.equals("true")) {
            String user = properties.getProperty("proxy_user");
            String password = properties.getProperty("proxy_password");
            String token = properties.getProperty("proxy_authtoken");
            String schemeProperty = properties.getProperty("proxy_authscheme");
            // A missing proxy_ssltype keeps "auto", but an empty string is passed through and maps
            // to 0 as well.
            String sslTypeProperty = properties.getProperty("proxy_ssltype");
            if (null != sslTypeProperty) {
                sslType = sslTypeProperty;
            }

            proxy.setProxy(server, properties.getIntProperty("proxy_port", 0));
            if (!StringUtils.isNullOrEmpty(schemeProperty)) {
                // The auth scheme is upper-cased, so "basic" is sent as "BASIC".
                proxy.setProxyAuthScheme(schemeProperty.toUpperCase());
            }
            if (!StringUtils.isNullOrEmpty(user)) {
                proxy.setProxyUser(user);
            }
            if (!StringUtils.isNullOrEmpty(password)) {
                proxy.setProxyPassword(password);
            }
            if (!StringUtils.isNullOrEmpty(token)) {
                proxy.addOption("ProxyAuthorization=" + token);
            }

            proxy.setProxySslType(parseSslType(sslType));
        }
    }

    /**
     * Case-insensitive mapping: auto is 0, always 1, never 2, tunnel 3, and anything else 0.
     */
    private static int parseSslType(String sslType) {
        String lowerSslType = sslType.toLowerCase();
        if (lowerSslType.equals("auto"))
            return 0;
        if (lowerSslType.equals("always"))
            return 1;
        if (lowerSslType.equals("never"))
            return 2;
        if (lowerSslType.equals("tunnel")) {
            return 3;
        }
        return 0;
    }

    /**
     * Verbosity to log level: 1 or less gives 0, 2 gives 1, and 3 or more gives 3.
     */
    public static int mapLogLevel(int value) {
        if (value <= 1)
            return 0;
        if (value == 2)
            return 1;
        return 3;
    }

    /**
     * Message level to the HTTP log level: 0 or less gives 1, 1 gives 2, and 2 or more gives 3.
     */
    public static int mapPollingLevel(int value) {
        if (value <= 0)
            return 1;
        if (value == 1)
            return 2;
        return 3;
    }

    /**
     * Level 0 is logged as an error category and level 1 as info. All messages are written at log
     * level 3.
     */
    public static void logMessage(Logger4 logger, int level, String message) {
        LogCategory category = LogCategory.COMPONENT;
        if (level == 0) {
            category = LogCategory.COMPONENT_ERROR;
        } else if (level == 1) {
            category = LogCategory.COMPONENT_INFO;
        }
        if (logger != null)
            logger.log(3, category, message);
    }

    /**
     * Logs HTTP traffic, with request or response bodies dropped entirely when hidden. Property
     * read errors are swallowed, so a failure here never stops the caller.
     */
    public static void logSensitive(DataSession properties, ArrayList<String> sensitiveParams, Logger4 logger, int level, String message, String context) {
        if (logger == null)
            return;

        try {
            final boolean hide_request = StringUtils.toBoolean(properties.getConnectionProperty("hidingrequest"), false);
            final boolean hide_response = StringUtils.toBoolean(properties.getConnectionProperty("hidingresponse"), false);
            if ((hide_request && StringUtils.equalsIgnoreCase(context, "RequestBody")) || (hide_response && StringUtils.equalsIgnoreCase(context, "ResponseBody"))) {
                return;
            }
            final boolean sensitive_attributes = StringUtils.toBoolean(properties.getConnectionProperty("encodingsensitiveattributes"), false);
            final boolean sensitive_postdata = StringUtils.toBoolean(properties.getConnectionProperty("encodingsensitivepostdata"), false);
            // Info and header contexts are always masked. Bodies are masked only when their
            // encoding-sensitive flag is on.
            final boolean mask = (StringUtils.equalsIgnoreCase(context, "Info")) ||
                    (StringUtils.equalsIgnoreCase(context, "RequestHeaders")) ||
                    (StringUtils.equalsIgnoreCase(context, "ResponseHeaders")) ||
                    (StringUtils.equalsIgnoreCase(context, "RequestBody") && sensitive_postdata) ||
                    (StringUtils.equalsIgnoreCase(context, "ResponseBody") && sensitive_attributes);

            if (mask) {
                final SensitiveDataMasker masker = new SensitiveDataMasker();
                masker.addPatterns(sensitiveParams);
                message = masker.mask(message, SensitiveDataMasker.PATTERN, SensitiveDataMasker.REPLACEMENT);
            }
            final int pollingLevel = mapPollingLevel(level);
            logger.log(pollingLevel, LogCategory.HTTP, message);
        } catch (ODataException e) {
        }
    }

    /**
     * Returns a new list split on commas, or an empty list when sensitiveurlparams is unset.
     */
    public static ArrayList<String> getSensitiveUrlParams(DataSession properties) throws ODataException {
        if (!StringUtils.isNullOrEmpty(properties.getProperty("sensitiveurlparams"))) {
            return StringUtils.toArrayList(StringUtils.split(properties.getProperty("sensitiveurlparams"), ","));
        } else {
            return new ArrayList<String>();
        }
    }

    /**
     * Removes at most one trailing slash: "a//" becomes "a/".
     */
    public static String stripTrailingSlash(String path) {
        return (path.endsWith("/")
                ? path.substring(0, path.length() - 1)
                : path);
    }
}
