package LorbeVel;

import java.util.Vector;

public class S3Transfer extends BaseConnection<StateHolder2, ObjectEntry, ConnectionProperties2> {
    private Vector pendingRequests = new Vector();
    private Vector completedParts = new Vector();
    private Vector failedParts = new Vector();
    private FlagsCallback listener = null;

    public S3Transfer(Object session, Object shutdown) {
        // The value 9 is passed through to the base class unchanged.
        super(session, shutdown, 9);

        // Progress callbacks go to the session only when it implements FlagsCallback; otherwise
        // they are dropped.
        if (session instanceof FlagsCallback) {
            listener = (FlagsCallback) session;
        }
    }


    @Override
    protected ObjectEntry newObjectEntry() {
        return new ObjectEntry();
    }

    @Override
    protected ConnectionProperties2 newPartEntry() {
        return new ConnectionProperties2();
    }

    /**
     * Each list getter creates its list again if it is null, so callers never get null back.
     */
    @Override
    protected Vector bucketList() {
        if (pendingRequests == null) {
            pendingRequests = new Vector();
        }
        return pendingRequests;
    }

    @Override
    protected Vector objectList() {
        if (completedParts == null) {
            completedParts = new Vector();
        }
        return completedParts;
    }

    @Override
    protected Vector partList() {
        if (failedParts == null) {
            failedParts = new Vector();
        }
        return failedParts;
    }


    @Override
    public String getConfigValue(ParameterToken parameterToken) throws SshException {
        // These property names are rejected as unknown here even though the base class may know
        // them, so a lookup fails instead of returning a value.
        if (parameterToken.nameEquals("EnableTransferAcceleration") || parameterToken.nameEquals("UseTransferAcceleration") || parameterToken.nameEquals("ProductToken") || parameterToken.nameEquals("UserToken") || parameterToken.nameEquals("UseServerSideEncryption")) {
            throw new SshException(202, "Unknown config property name \"" + parameterToken.getName() + "\".");
        }
        return super.getConfigValue(parameterToken);
    }

    @Override
    public void onProgress(int i, int i1, boolean[] flags) {
        if (listener != null) {
            listener.onFlagsChanged(i, i1, flags);
        }
    }

    @Override
    public void firePart(int i1, String s, String s1, long l, String s2, String s3, String s4) {
        if (listener != null) {
            listener.onProgress(i1, s, s1, l, s2, s3, s4);
        }
    }
}
