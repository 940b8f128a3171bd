package LorbeVel;

/**
 * Event callbacks for codes, headers, errors, and transfer progress.
 */
interface EventSink extends DataSink2 {

    public abstract void onCode(int i);

    public abstract void onMessage(int i, String s);

    public abstract void onHeader(String s, String s1);

    public abstract void onError(int i, String s, String s1);

    public abstract void onTransfer(int i, long j, long j2, int i2);

    public abstract void onCount(int n);
    public abstract void onData(int i, long j, int n2, byte[] is);
}
