package LorbeVel;

/**
 * Callback interface for response elements, the counterpart of RequestSink, with status and finish
 * codes.
 */
public interface ResponseSink extends DataSink2
{
    void onFailure(final int errorCode, final String description);
    
    void onStatusLine(final String httpVersion, final int statusCode, final String description);
    
    void onDisconnected(final int statusCode, final String description);
    
    void onStartTransfer(final int direction);
    
    void onConnected(final int statusCode, final String description);
    
    void onHeader(final String name, final String value);
    
    void onLog(final int level, final String message, final String logType);
    
    void onRedirect(final String location, final boolean[] accept);
    
    void onCookie(final String name, final String value, final String expires, final String domain, final String path, final boolean secure);
    
    void onConnectionStatus(final String event, final int statusCode, final String description);
    
    /**
     * A transfer in the given direction ends.
     */
    void onEndTransfer(final int direction);
    
    void onTransfer(final int direction, final long bytesTransferred, final int percentDone, final byte[] data);
    
    // The sinks that take these events override them; the others ignore them.
    public default void onError(int error, String message) {
    }

    public default void onData(byte[] data) {
    }

    public default void onRecord(int type, String name, int length, String data, String charset, String value, int filePosition) {
    }
}
