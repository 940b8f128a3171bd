package LorbeVel;

/**
 * Callback interface for status, header, warning, and data notifications. Its parameter meanings
 * are defined by the implementations.
 */
public interface StatusListener extends DataSink2 {

    public abstract void onMessage(int i, String s);

    public abstract void onEvent(String s, int i, String s1);

    public abstract void onWarning(int i, String s);

    public abstract void onHeader(String name, String value);

    public abstract void onFlags(String s, boolean[] bl);

    public abstract void onDetailedEvent(String s, String s1, String s2, String s3, String s4, boolean bl);

    public abstract void onCode(int i);

    public abstract void onData(int i, long j, int i1);

    public abstract void onCount(int n);

    public abstract void onStatus(int i, String s);

    public abstract void onDetail(int index, String name, String value);
}
