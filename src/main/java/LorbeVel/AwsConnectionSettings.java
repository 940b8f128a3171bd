package LorbeVel;

public class AwsConnectionSettings {

    private final String certificate;
    private final String certificatePassword;
    private final String privateKey;
    private final String privateKeyPassword;
    private final String region;
    private final DateTimeValue dateTime;
    private final int sessionDuration;
    private final String trustAnchorArn;
    private final String profileArn;
    private final String roleArn;


    public AwsConnectionSettings(String certificate, String certificatePassword, String privateKey, String privateKeyPassword, String region, DateTimeValue dateTime, int sessionDuration, String trustAnchorArn, String profileArn, String roleArn) throws ProtocolException {
        this.certificate = certificate;
        this.certificatePassword = certificatePassword;
        this.privateKey = privateKey;
        this.privateKeyPassword = privateKeyPassword;
        this.region = region;
        this.dateTime = dateTime;
        this.sessionDuration = sessionDuration;
        this.trustAnchorArn = trustAnchorArn;
        this.profileArn = profileArn;
        this.roleArn = roleArn;
    }

    /**
     * Certificate and private key are required and throw if missing. Each one is either read from
     * a file (type PEM_FILE) or taken inline after normalization.
     */
    public static AwsConnectionSettings fromConnection(Connection2 connection) throws ODataException {
        ArgumentChecks.requireNonNull(connection, "connection");
        String certificate = connection.getProperty("AWSCertificate");
        if (StringUtils.isNullOrEmpty(certificate)) {
            throw ErrorFactory2.create(new ErrorBuilder(ErrorCategory.CORE, 327683, "AWSCertificate"));
        } else if (StringUtils.equalsIgnoreCase(connection.getProperty("AWSCertificateType"), "PEM_FILE")) {
            try {
                certificate = StringUtils.readFileText(certificate);
            } catch (Exception e) {
                // The error message includes the path that could not be read, to help diagnose bad
                // configuration.
                throw ErrorFactory2.wrapWith(e, new ErrorBuilder(ErrorCategory.CORE, 327683, "Failed to read certificate from file '" + certificate + "'."));
            }
        } else {
            certificate = StringUtils.normalizeText(certificate);
        }
        String privateKey = connection.getProperty("AWSPrivateKey");
        if (StringUtils.isNullOrEmpty(privateKey)) {
            throw ErrorFactory2.create(new ErrorBuilder(ErrorCategory.CORE, 327683, "AWSPrivateKey"));
        } else if (StringUtils.equalsIgnoreCase(connection.getProperty("AWSPrivateKeyType"), "PEM_FILE")) {
            try {
                privateKey = StringUtils.readFileText(privateKey);
            } catch (Exception e2) {
                throw ErrorFactory2.wrapWith(e2, new ErrorBuilder(ErrorCategory.CORE, 327683, "Failed to read private key from file '" + privateKey + "'."));
            }
        } else {
            privateKey = StringUtils.normalizeText(privateKey);
        }
        // The passwords and ARNs are optional and may be null.
        String certificatePassword = connection.getProperty("AWSCertificatePassword");
        String privateKeyPassword = connection.getProperty("AWSPrivateKeyPassword");
        // The region property is passed through Signer.getEndpoint before it is stored.
        String region = Signer.getEndpoint(connection.getProperty("AWSRegion"));
        // The session duration defaults to 3600 when the property is missing or cannot be parsed.
        int sessionDuration = StringUtils.toInt(connection.getProperty("AWSSessionDuration"), 3600);
        String trustAnchorArn = connection.getProperty("AWSTrustAnchorARN");
        String profileArn = connection.getProperty("AWSProfileARN");
        String roleArn = connection.getProperty("AWSRoleARN");
        // A fixed HMACDateTime overrides the current time. This allows repeatable signing.
        DateTimeValue dateTime = !StringUtils.isNullOrEmpty(connection.getProperty("HMACDateTime")) ? DateTimeValue.parse(connection.getProperty("HMACDateTime")) : DateTimeValue.now();
        return new AwsConnectionSettings(certificate, certificatePassword, privateKey, privateKeyPassword, region, dateTime, sessionDuration, trustAnchorArn, profileArn, roleArn);
    }

    public String getCertificate() {
        return this.certificate;
    }

    public String getCertificatePassword() {
        return this.certificatePassword;
    }

    public String getPrivateKey() {
        return this.privateKey;
    }

    public String getPrivateKeyPassword() {
        return this.privateKeyPassword;
    }

    public String getRegion() {
        return this.region;
    }

    public DateTimeValue getDateTime() {
        return this.dateTime;
    }

    public int getSessionDuration() {
        return this.sessionDuration;
    }

    public String getTrustAnchorArn() {
        return this.trustAnchorArn;
    }

    public String getProfileArn() {
        return this.profileArn;
    }

    public String getRoleArn() {
        return this.roleArn;
    }
}
