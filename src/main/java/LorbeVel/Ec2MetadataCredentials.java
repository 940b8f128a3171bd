package LorbeVel;

/**
 * Signs requests with the credentials of the IAM role attached to the instance, read from the
 * instance metadata service.
 */
public class Ec2MetadataCredentials extends AwsCredentialProvider {

    @Override
    public void signRequest(Connection2 conn, Parameters configs) throws ODataException {
        HttpRequest req = new HttpRequest(configs, conn.getLogger());
        // The token header name is added to the sensitive parameters before any token is set, so
        // it is listed even when the token path is taken.
        addSensitiveParams(req);
        req.getSensitiveUrlParams().add("X-aws-ec2-metadata-token");
        // Fall back to an IMDSv2 token when the metadata service refuses plain requests
        if (!isMetadataReachable(conn, configs)) {
            // A failed token fetch returns null and becomes an empty header. The same request
            // object then carries this header into the role lookup and the credential request.
            req.setHeader("X-aws-ec2-metadata-token", StringUtils.nullToEmpty(fetchMetadataToken(conn, configs)));
        }
        String roleName = fetchRoleName(req);
        // The role name comes from the metadata response and is appended to a URL path, so it is
        // sanitized first.
        roleName = StringUtils.sanitize(roleName);
        String url = "http://169.254.169.254/latest/meta-data/iam/security-credentials/" + roleName;
        req.setDirectMode(true);
        req.setUrl(url);
        sendRequest(req, "GET", null, null, true);
    }

    /**
     * Any ODataException from the plain GET counts as unreachable and is logged at level 1. The
     * caller then requests a token.
     */
    private static boolean isMetadataReachable(Connection2 conn, Parameters config) throws ODataException {
        HttpRequest req = new HttpRequest(config, conn.getLogger());
        final String url = "http://169.254.169.254/latest/meta-data/";
        req.setUrl(url);
        try {
            new HttpRequestExecutor(req).doGet();
            return true;
        } catch (ODataException ex) {
            final String message = StringUtils.getMessage(ex);
            conn.getLogger().log(1, LogCategory.CREDENTIALS, StringUtils.formatArg("Error retrieving instance metadata without a token: {0}.", message));
            return false;
        }
    }

    /**
     * Asks for a token with a 300-second lifetime. On failure it logs and returns null instead of
     * throwing.
     */
    private String fetchMetadataToken(Connection2 conn, Parameters config) {
        try {
            conn.getLogger().log(2, LogCategory.CREDENTIALS, "Attempting to retrieve an IMDSv2 Metadata Token.");
            HttpRequest hreq = new HttpRequest(config, conn.getLogger());
            hreq.setHeader("X-aws-ec2-metadata-token-ttl-seconds", "300");
            hreq.setDirectMode(true);
            hreq.setUrl("http://169.254.169.254/latest/api/token");
            return sendRequest(hreq, "PUT", null, null, false);
        } catch (ODataException ex) {
            final String pattern = "Error getting IMDSv2 Metadata Token: ";
            conn.getLogger().log(1, LogCategory.CREDENTIALS, pattern + StringUtils.getMessage(ex));
            return null;
        }
    }

    /**
     * Tries the role listing first. On any failure it reads iam/info and takes the role from
     * InstanceProfileArn. An empty, non-JSON or ARN-less body throws the same "Role is configured"
     * error.
     */
    private String fetchRoleName(HttpRequest req) throws ODataException {
        try {
            String url = "http://169.254.169.254/latest/meta-data/iam/security-credentials";
            req.setUrl(url);
            return sendRequest(req, "GET", null, null, false);
        } catch (Exception nfe) {
            String infoJson;
            try {
                String url = "http://169.254.169.254/latest/meta-data/iam/info";
                req.setUrl(url);
                infoJson = sendRequest(req, "GET", null, null, false);
            } catch (Exception infoEx) {
                final String message = "Unable to get Amazon EC2 credentials. Please make sure a Role is configured.";
                throw DynamoMessages.createException(message);
            }
            if (StringUtils.isEmpty(infoJson) || infoJson.trim().startsWith("{") == false) {
                final String message = "Unable to get Amazon EC2 credentials. Please make sure a Role is configured.";
                throw DynamoMessages.createException(message);
            }
            final JsonReaderWrapper jsonReader = new JsonReaderWrapper();
            jsonReader.setRoot(infoJson);
            jsonReader.finish();
            if (jsonReader.hasName("/json/InstanceProfileArn") == false) {
                final String message = "Unable to get Amazon EC2 credentials. Please make sure a Role is configured.";
                throw DynamoMessages.createException(message);
            }
            // The role name is the last path segment of the instance profile ARN
            String profileArn = StringUtils.decode(jsonReader.getTextValue(), true);
            // For example, ".../instance-profile/Web" gives "Web". An ARN without '/' makes
            // lastIndexOf return -1, so the whole string is returned.
            return profileArn.substring(profileArn.lastIndexOf('/') + 1);
        }
    }

}
