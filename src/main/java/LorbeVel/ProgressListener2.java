package LorbeVel;

/**
 * Callbacks for streamed records, names, raw data and progress.
 */
public interface ProgressListener2 {
    void onRecord(String columns, String types, String values, String[] qualifiers, boolean moveNext);

    void onNames(String[] names);

    /**
     * done is an array so the callee can set done[0] back to the caller.
     */
    void onStream(byte[] data, String dataType, String publicId, String systemId, String qualifier, String name, boolean done[]);

    void onProgress(int workType, String progress, String param);

    void onStatus(String status);
}
