package LorbeVel;

/**
 * The connection an Http2Session runs over: it sends the bytes of the session's frames, reads
 * the response (handing its header fields to addHeader), takes options and log lines.
 */
interface Http2Connection {
    /** The connection's state code. */
    int getState();

    void writeString(String text);

    /** Writes len bytes of buf from off; flush other than 0 sends them at once. */
    void write(byte[] buf, int off, int len, int flush);

    void receiveResponse();

    void setOption(int option, Object value);

    void addHeader(String name, String value);

    void log(String message, String type);
}
