package LorbeVel;

/**
 * Callback set for attribute and element events, including a binary element and list elements.
 */
public interface BytesListener {
    void onAttribute(String name, String type);

    void onElement(String type, String schema, String table, String platform);

    void onBinaryElement(String status, String severity, String type, byte[] reason);

    void onListElement(String status, String[] subscribe, String unsubscribe, boolean[] cursor);
}
