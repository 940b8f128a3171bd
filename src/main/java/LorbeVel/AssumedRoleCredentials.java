package LorbeVel;

public class AssumedRoleCredentials {
    private final String arn;
    private final String assumedRoleId;
    private final String accessKeyId;
    private final String secretAccessKey;
    private final String sessionToken;
    private final DateTimeValue expiration;
    private final int packedPolicySize;
    private final String roleArn;
    private final String sourceIdentity;
    private final String subjectArn;

    public AssumedRoleCredentials(String arn, String assumedRoleId, String accessKeyId, String secretAccessKey, String sessionToken, DateTimeValue expiration, int packedPolicySize, String roleArn, String sourceIdentity, String subjectArn) {
        this.arn = arn;
        this.assumedRoleId = assumedRoleId;
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.sessionToken = sessionToken;
        this.expiration = expiration;
        this.packedPolicySize = packedPolicySize;
        this.roleArn = roleArn;
        this.sourceIdentity = sourceIdentity;
        this.subjectArn = subjectArn;
    }

    /**
     * Reads the first credential set from a JSON response; a missing value comes back as null,
     * never as an exception.
     */
    public static AssumedRoleCredentials parse(String json) throws ConnectorException {
        JsonPathReader reader = new JsonPathReader();
        reader.setStrict(true);
        reader.getStringProperty("StringProcessingOptions=1");
        reader.setStringValue("/json/message");
        reader.setRoot(json);

        try {
            reader.finish();
        } catch (ParseException2 e) {
            // A parse failure is rethrown as a ConnectorException, so callers deal with one
            // exception type.
            throw ExceptionWrapper.wrap((Throwable) e);
        }

        String arn = getStringAt(reader, "/json/credentialSet/[1]/assumedRoleUser/arn");
        String assumedRoleId = getStringAt(reader, "/json/credentialSet/[1]/assumedRoleUser/assumedRoleId");
        String accessKeyId = getStringAt(reader, "/json/credentialSet/[1]/credentials/accessKeyId");
        String secretAccessKey = getStringAt(reader, "/json/credentialSet/[1]/credentials/secretAccessKey");
        String sessionToken = getStringAt(reader, "/json/credentialSet/[1]/credentials/sessionToken");
        DateTimeValue expiration = null;
        String expirationText = getStringAt(reader, "/json/credentialSet/[1]/credentials/expiration");
        // Expiration stays null when the field is absent, so callers must check before comparing
        // times.
        if (expirationText != null) {
            expiration = DateTimeValue.parse(expirationText);
        }

        // A missing or non-numeric packed policy size becomes -1.
        int packedPolicySize = StringUtils.toInt(getStringAt(reader, "/json/credentialSet/[1]/packedPolicySize"), -1);
        String roleArn = getStringAt(reader, "/json/credentialSet/[1]/roleArn");
        String sourceIdentity = getStringAt(reader, "/json/credentialSet/[1]/sourceIdentity");
        // subjectArn is read from the document root, not from the credential set.
        String subjectArn = getStringAt(reader, "/json/subjectArn");
        return new AssumedRoleCredentials(arn, assumedRoleId, accessKeyId, secretAccessKey, sessionToken, expiration, packedPolicySize, roleArn, sourceIdentity, subjectArn);
    }

    public String getAccessKeyId() {
        return this.accessKeyId;
    }

    public String getSecretAccessKey() {
        return this.secretAccessKey;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    public DateTimeValue getExpiration() {
        return this.expiration;
    }

    public String getRoleArn() {
        return this.roleArn;
    }

    private static String getStringAt(JsonPathReader reader, String path) {
        return reader.hasName(path)? reader.getTextValue() : null;
    }
}
