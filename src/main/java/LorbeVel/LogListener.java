package LorbeVel;

/**
 * A callback interface for log and data events.
 *
 * Receives log output by level, plus start and end notices.
 */
public interface LogListener
{

    /**
     * Receives a status event.
     *
     * @param count   A numeric value for the status.
     * @param message The message.
     */
    public void onStatus(int count, String message);

    /**
     * Receives a text value for a key.
     *
     * @param rule The key.
     * @param val  The text.
     */
    public void putText(String rule, String val);

    /**
     * Receives bytes for a tag.
     *
     * @param tag   The tag.
     * @param bytes The byte data.
     */
    public void putBytes(String tag, byte[] bytes);

    /**
     * Receives a record.
     */
    public void onRecord(int data, long tag, int closed, byte[] responseTimestamp);

    /**
     * Receives a marker event.
     *
     * @param marker The marker value.
     */
    public void onMarker(String marker);

    /**
     * Receives raw data with three describing strings and an output flag array.
     */
    public void onRawData(byte[] rawData, String name, String type, String encoding, boolean[] flags);

    /**
     * Receives a debug event.
     */
    public void onDebug(int data, String tag);

    /**
     * Receives a notice event.
     */
    public void onNotice(int data, String tag);

    void onError(int code, String message);

    void onMessage(String message);

    void onWarning(String message);

    void onInfo(String message);

    void onDebug(String message);

    void onTrace(String message);

    void onStart();

    void onEnd();

}
