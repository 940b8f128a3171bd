package LorbeVel;

/**
 * Event callbacks for codes, headers, errors, and transfer progress.
 */
interface EventSink extends DataSink2 {

    public abstract void onCode(int status);

    public abstract void onMessage(int code, String message);

    public abstract void onHeader(String name, String value);

    public abstract void onError(int level, String message, String logType);

    public abstract void onTransfer(int direction, long transferred, long total, int percent);

    public abstract void onCount(int n);
    public abstract void onData(int direction, long transferred, int percent, byte[] data);
}
