package LorbeVel;

/**
 * Callback set for status and field values, including binary fields.
 */
public interface BinaryListener {
    void onStatus(int resultCode, String status);

    void onField(String source, String sourceId, String name, String value);

    void onBinaryField(String source, String sourceId, String name, byte[] data);

    void onStatusDetail(int resultCode, String status, String detail);
}
