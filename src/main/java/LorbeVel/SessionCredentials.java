package LorbeVel;

public class SessionCredentials {
    private final String roleArn;
    private final String accessKeyId;
    private final String secretAccessKey;
    private final String sessionToken;
    private final String expiresAt;
    private final long expiresAtMillis;
    
    public SessionCredentials(String roleArn, String accessKeyId, 
    		String secretAccessKey, String sessionToken, String expiresAt) throws ODataException 
    {
        this.roleArn = roleArn;
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.sessionToken = sessionToken;
        this.expiresAt = expiresAt;
        // A blank expiry is stored as -1, which remainingMillis reports as 0 remaining.
        this.expiresAtMillis = StringUtils.isBlank(expiresAt) 
        		? -1 : DateTimeValue.parse(expiresAt, "yyyy-MM-dd'T'HH:mm:ss.fffZ").toEpochMillis();
    }

    public String getRoleArn() {
        return roleArn;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    @Override
    public String toString() {
        return "RoleCredentials{" +
                "roleArn='" + roleArn + '\'' +
                ", accessKeyId='" + maskSecret(accessKeyId) + '\'' +
                ", secretAccessKey='" + maskSecret(secretAccessKey) + '\'' +
                ", sessionToken='" + maskSecret(sessionToken) + '\'' +
                ", expiresAt='" + expiresAt + '\'' +
                ", expiresAtTimestamp='" + expiresAtMillis + '\'' +
                '}';
    }
    
    private static String maskSecret(String secret) {
		if (secret == null)
			return "null";
    	// Secrets of five characters or fewer are fully hidden; longer ones show their first five
    	// characters.
    	if (secret.length() <= 5) {
    		return "***";
    	}
    	return secret.substring(0, 5) + "***";
    }

	public boolean isForRole(String roleARN) {
		return StringUtils.equalsValue(roleArn, roleARN);
	}
	
	public boolean isExpiringSoon() {
		// The threshold is 2 * 60 seconds, converted to milliseconds to match the remainder;
		// credentials without expiry always count as expiring soon.
		return (remainingMillis() < (2 * 60 * 1000L));
	}

	public long remainingMillis() {
		if (expiresAtMillis == -1)
			return 0;
		DateTimeValue now = DateTimeValue.now();
		// This is negative once the credentials have expired.
		return (expiresAtMillis - now.toEpochMillis());
	}
    
    public String remainingTime() {
    	if (expiresAtMillis == -1)
    		return null;
        return StringUtils.formatDuration(remainingMillis());
    }
    
}
