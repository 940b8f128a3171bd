package LorbeVel;

class SftpConnection extends SftpClientBase implements ConnectionConfigurer.OptionSetter, ConnectionConfigurer.FirewallConfigurator, ConnectionConfigurer.RemoteFileSession {

    private final Logger4 logger;

    public SftpConnection(DataSession settings) throws ODataException {
        // The port defaults to 22. parseInt throws on a non-numeric value.
        this.logger = settings.getPool();
        setOverwrite(true);
        setRemoteHost(settings.getParamOrDefault("host", ""));
        setRemotePort(Integer.parseInt(settings.getParamOrDefault("port", "22")));
        // The user is taken from "user", then SSHUser, then "anonymous".
        setUser(StringUtils.ifEmpty(StringUtils.ifEmpty(settings.getConnectionProperty("user"), settings.getConnectionProperty("SSHUser")), "anonymous"));
        String authMode = settings.getConnectionProperty("SSHAuthMode");
        // Mode None sets neither certificate nor password.
        if (!StringUtils.equalsIgnoreCase(authMode, "None")) {
            // A certificate is set only for Public_Key with SSHClientCert given. The password
            // below is still set in that case.
            if (StringUtils.equalsIgnoreCase(authMode, "Public_Key") && !StringUtils.isEmpty(settings.getConnectionProperty("SSHClientCert"))) {
                int certType = StringUtils.parseCertType(settings.getConnectionProperty("SSHClientCertType"));
                if (certType == -1) {
                    throw ErrorFactory3.newRuntimeError("The {0} value '{1}' is invalid.", "SSHClientCertType", settings.getConnectionProperty("SSHClientCertType"));
                }
                String certPath = settings.getConnectionProperty("SSHClientCert");
                // A local certificate path needs the diskio read check before it is used.
                if (StringUtils.isLocalPath(certPath)) {
                    settings.getConnection().checkAccess("diskio", "ReadFromLocalFile");
                }
                setSSHCert(certType, certPath, StringUtils.ifEmpty(settings.getConnectionProperty("SSHClientCertPassword"), ""), "*");
            }
            // The password is taken from "password", then SSHPassword, then "anonymous".
            String pw = StringUtils.ifEmpty(StringUtils.ifEmpty(settings.getConnectionProperty("password"), settings.getConnectionProperty("SSHPassword")), "anonymous");
            setPassword(pw);
        }
        // The timeout defaults to 60.
        setTimeout(StringUtils.toInt(settings.getConnectionProperty("Timeout"), 60));
        addOption("IgnoreEntries=.,..");
        addOption("FileTimeFormat=yyyy-MM-dd'T'HH:mm:ssZ");
        addOption("LogSFTPFileData=true");
        addOption("MaskSensitive=true");
        // Log and firewall settings are applied after the fixed options.
        ConnectionConfigurer.applyLogSettings((ConnectionConfigurer.OptionSetter) this, settings);
        ConnectionConfigurer.applyFirewall((ConnectionConfigurer.FirewallConfigurator) this, settings);
    }

    @Override
    public void setProgressListener(Object rl) {
        super.addListener((NoOpListener2) rl);
    }

    @Override
    public String getModifiedTime(int index) {
        return super.getEntryTime(index);
    }

    @Override
    public String getAccessTime(int index) {
        // Access time is never available, so null is returned.
        return null;
    }

    @Override
    public String addOption(String optionString) throws ODataException {
        try {
            return super.setConfig(optionString);
        } catch (Exception e) {
            throw ExceptionWrapper.wrap((Throwable) e);
        }
    }

    @Override
    public void onLog(int level, String category, String message) {
        // With no logger, messages are dropped. Otherwise they go under TRANSFER with the level
        // mapped.
        if (logger != null) {
            logger.log(ConnectionConfigurer.mapPollingLevel(level), LogCategory.TRANSFER, category);
        }
    }

    @Override
    public void onVerify(byte[] bValues, String label, String kind, String detail, String filenameOrFilemask,
            String directory, boolean[] skipped) {
        skipped[0] = true;
    }

}
