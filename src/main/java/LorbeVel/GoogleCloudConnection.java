package LorbeVel;

import java.util.Vector;

/**
 * Bucket, object and part lists are created again on demand if they are ever null, so the list
 * accessors never return null.
 */
public class GoogleCloudConnection extends BaseConnection<BucketEntry, ObjectEntry, PartEntry> {
    private Vector buckets = new Vector();
    private Vector objects = new Vector();
    private Vector parts = new Vector();
    private Authenticator2 oauthHandler;
    private ByteBuffer3 keyBuffer = new ByteBuffer3();
    private TokenProvider tokenProvider = null;

    public GoogleCloudConnection(Object config, Object context) {
        super(config, context, 2);
        // OAuth is pointed at the Google endpoints with the cloud-platform scope; resetState sets
        // the same values again when defaults are restored.
        oauthHandler = new Authenticator2(null, context, this);
        oauthHandler.setEndpoints("https://accounts.google.com/o/oauth2/auth", "https://accounts.google.com/o/oauth2/token", "https://www.googleapis.com/auth/cloud-platform");
        oauthHandler.getSettings().setAuthMode(1);
        // The config gets flag-change callbacks only when it also implements TokenProvider.
        if (config instanceof TokenProvider) {
            tokenProvider = (TokenProvider) config;
        }
    }

    @Override
    protected ObjectEntry newObjectEntry() {
        return new ObjectEntry();
    }

    @Override
    protected PartEntry newPartEntry() {
        return new PartEntry();
    }

    @Override
    protected Vector bucketList() {
        if (buckets == null) {
            buckets = new Vector();
        }
        return buckets;
    }

    @Override
    protected Vector objectList() {
        if (objects == null) {
            objects = new Vector();
        }
        return objects;
    }

    @Override
    protected Vector partList() {
        if (parts == null) {
            parts = new Vector();
        }
        return parts;
    }

    @Override
    public void setAuthorization(String val) {
        // The key is kept locally as well, so the getter returns this copy and sendRequest can
        // tell whether a key was set.
        keyBuffer.setValue(val);
        super.setAuthorization(val);
    }

    @Override
    public String getAuthorization() {
        return keyBuffer.getValue();
    }

    @Override
    public void resetState() {
        super.resetState();
        // Clearing the stored key lets sendRequest fall back to the OAuth token after a reset.
        keyBuffer.clear();
        if (reinitializeOAuth) {
            oauthHandler.setEndpoints("https://accounts.google.com/o/oauth2/auth", "https://accounts.google.com/o/oauth2/token", "https://www.googleapis.com/auth/cloud-platform");
            oauthHandler.getSettings().setAuthMode(1);
        }
    }

    @Override
    protected String getConfigValue(ParameterToken attr) throws ParseException {
        // A valueless attribute reads the current value; one with a value sets it and returns an
        // empty string.
        if (attr.nameEquals("AccessKey")) {
            if (attr.isValueless()) {
                return getAccessKey();
            }
            setAccessKey(attr.getValue());
            return "";
        } else if (attr.nameEquals("SecretKey")) {
            if (attr.isValueless()) {
                return getSecretKey();
            }
            setSecretKey(attr.getValue());
            return "";
        } else if (!attr.nameEquals("CopyPartRange") && !attr.nameEquals("EnableTransferAcceleration") && !attr.nameEquals("ProductToken") && !attr.nameEquals("ResponseCacheControl") && !attr.nameEquals("ResponseContentDisposition") &&
                !attr.nameEquals("ResponseContentEncoding") && !attr.nameEquals("ResponseContentLanguage") && !attr.nameEquals("ResponseContentType") && !attr.nameEquals("ResponseExpires") && !attr.nameEquals("SessionToken") && !attr
                .nameEquals("UserToken") && !attr.nameEquals("UseServerSideEncryption") && !attr.nameEquals("UseTransferAcceleration")) {
            if (oauthHandler == null || !oauthHandler.handles(attr)) {
                // LogLevel is given to the OAuth handler too, so both log at the same level.
                if (attr.nameEquals("LogLevel") && !attr.isValueless()) {
                    oauthHandler.applyAttribute(attr);
                }
                return super.getConfigValue(attr);
            }
            return oauthHandler.applyAttribute(attr);
        } else {
            throw new ParseException(202, "Unknown config property name \"" + attr.getName() + "\".");
        }
    }

    @Override
    protected void sendRequest(String name, int value, byte[] data, int length, boolean flag) {
        // An explicit access key always wins; the OAuth token is used only when none was set.
        if (oauthHandler.isConfigured() && keyBuffer.length() == 0) {
            if (oauthHandler.isExpired()) {
                oauthHandler.setExpired(false);
            }
            super.setAuthorization(oauthHandler.getAccessToken());
        }
        super.sendRequest(name, value, data, length, flag);
    }

    @Override
    public void onProgress(int first, int second, boolean[] flags) {
        if (tokenProvider != null) {
            tokenProvider.onFlagsChanged(first, second, flags);
        }
    }
}
