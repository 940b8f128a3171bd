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


    public AwsConnectionSettings(String certificate2, String certificatePassword2, String privateKey2, String privateKeyPassword2, String region2, DateTimeValue dateTime2, int sessionDuration2, String trustAnchorArn2, String profileArn2, String roleArn2) throws ProtocolException {
        this.certificate = certificate2;
        this.certificatePassword = certificatePassword2;
        this.privateKey = privateKey2;
        this.privateKeyPassword = privateKeyPassword2;
        this.region = region2;
        this.dateTime = dateTime2;
        this.sessionDuration = sessionDuration2;
        this.trustAnchorArn = trustAnchorArn2;
        this.profileArn = profileArn2;
        this.roleArn = roleArn2;
    }

    /**
     * Certificate and private key are required and throw if missing. Each one is either read from
     * a file (type PEM_FILE) or taken inline after normalization.
     */
    public static AwsConnectionSettings fromConnection(Connection2 connection) throws ODataException {
        ArgumentChecks.requireNonNull(connection, "connection");
        String certificate2 = connection.getProperty("AWSCertificate");
        if (StringUtils.isNullOrEmpty(certificate2)) {
            throw ErrorFactory2.create(new ErrorBuilder(ErrorCategory.CORE, 327683, "AWSCertificate"));
        } else if (StringUtils.equalsIgnoreCase(connection.getProperty("AWSCertificateType"), "PEM_FILE")) {
            try {
                certificate2 = StringUtils.readFileText(certificate2);
            } catch (Exception e) {
                // The error message includes the path that could not be read, to help diagnose bad
                // configuration.
                throw ErrorFactory2.wrapWith(e, new ErrorBuilder(ErrorCategory.CORE, 327683, "Failed to read certificate from file '" + certificate2 + "'."));
            }
        } else {
            certificate2 = StringUtils.normalizeText(certificate2);
        }
        String privateKey2 = connection.getProperty("AWSPrivateKey");
        if (StringUtils.isNullOrEmpty(privateKey2)) {
            throw ErrorFactory2.create(new ErrorBuilder(ErrorCategory.CORE, 327683, "AWSPrivateKey"));
        } else if (StringUtils.equalsIgnoreCase(connection.getProperty("AWSPrivateKeyType"), "PEM_FILE")) {
            try {
                privateKey2 = StringUtils.readFileText(privateKey2);
            } catch (Exception e2) {
                throw ErrorFactory2.wrapWith(e2, new ErrorBuilder(ErrorCategory.CORE, 327683, "Failed to read private key from file '" + privateKey2 + "'."));
            }
        } else {
            privateKey2 = StringUtils.normalizeText(privateKey2);
        }
        // The passwords and ARNs are optional and may be null.
        String certificatePassword2 = connection.getProperty("AWSCertificatePassword");
        String privateKeyPassword2 = connection.getProperty("AWSPrivateKeyPassword");
        // The region property is passed through Signer.getEndpoint before it is stored.
        String region2 = Signer.getEndpoint(connection.getProperty("AWSRegion"));
        // The session duration defaults to 3600 when the property is missing or cannot be parsed.
        int sessionDuration2 = StringUtils.toInt(connection.getProperty("AWSSessionDuration"), 3600);
        String trustAnchorArn2 = connection.getProperty("AWSTrustAnchorARN");
        String profileArn2 = connection.getProperty("AWSProfileARN");
        String roleArn2 = connection.getProperty("AWSRoleARN");
        // A fixed HMACDateTime overrides the current time. This allows repeatable signing.
        DateTimeValue dateTime2 = !StringUtils.isNullOrEmpty(connection.getProperty("HMACDateTime")) ? DateTimeValue.parse(connection.getProperty("HMACDateTime")) : DateTimeValue.now();
        return new AwsConnectionSettings(certificate2, certificatePassword2, privateKey2, privateKeyPassword2, region2, dateTime2, sessionDuration2, trustAnchorArn2, profileArn2, roleArn2);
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
