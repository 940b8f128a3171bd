package LorbeVel;

import java.util.Hashtable;

/**
 * Builds a POST to the IAM Roles Anywhere sessions endpoint for the given region, signed with an
 * X.509 certificate in PEM form.
 */
public class RolesAnywhereSessionRequest {
    private final String method = "POST";
    private final String url;
    private final String body;
    private final Hashtable headers;

    public RolesAnywhereSessionRequest(String region, String pemBlock, DateTimeValue datetime, int durationSeconds, String trustAnchorArn, String profileArn, String roleArn) throws ConnectorException {
        ArgumentChecks.checkNotNull(pemBlock, "pemBlock");
        ArgumentChecks.checkNotNull(datetime, "datetime");
        ArgumentChecks.checkNotNull(trustAnchorArn, "trustAnchorArn");
        ArgumentChecks.checkNotNull(profileArn, "profileArn");
        ArgumentChecks.checkNotNull(roleArn, "roleArn");
        this.url = StringUtils.format("https://rolesanywhere.{0}.amazonaws.com/sessions", region);
        // The ARNs are inserted without JSON escaping, so a value containing a quote would break
        // the body.
        this.body = "{\"durationSeconds\": " + durationSeconds + ", \"profileArn\": \"" + profileArn + "\", \"roleArn\": \"" + roleArn + "\", \"trustAnchorArn\": \"" + trustAnchorArn + "\"}";
        this.headers = new Hashtable();
        this.headers.put("content-type", "application/json");
        // Basic-format ISO 8601 timestamp, for example 20240101T120000Z, as expected by AWS
        // request signing.
        this.headers.put("x-amz-date", datetime.format("yyyyMMdd'T'HHmmssZ"));
        this.headers.put("x-amz-x509", pemBlock);
    }

    public String getMethod() {
        return "POST";
    }

    public String getUrl() {
        return this.url;
    }

    public String getBody() {
        return this.body;
    }

    public Hashtable getHeaders() {
        return this.headers;
    }

    /**
     * Returns the canonical request produced by Signer from the method, URL, body and headers. No
     * network call is made here.
     */
    public String sendRequest() throws ConnectorException {
        return Signer.canonicalRequestNoBody("POST", this.url, this.body, this.headers);
    }
}
