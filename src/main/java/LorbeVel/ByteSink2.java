package LorbeVel;

/**
 * Consumes data written by a provider.
 */
public interface ByteSink2 extends DataSink2
{
    void write(byte[] buffer, int offset, int len);

    void writeBody(byte[] buffer, int offset, int len);

    void flush();
    
    void finish();

    void onStatus(int status, String text);

    /**
     * errorState is an array so that the sink can report an error back to the caller.
     */
    void writeFrame(byte[] buffer, String url, String orgId, String quid, boolean[] errorState);
}
