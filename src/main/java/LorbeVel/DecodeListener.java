package LorbeVel;

/**
 * Callbacks for decoded segments, files and records.
 */
public interface DecodeListener extends EventSink
{
    void onSegment(int tokenType, int count, boolean[] flags);

    /**
     * The size is a long, so files larger than 2 GB can be reported.
     */
    void onFile(String name, String path, String type, int index, String format, long size, String reference);

    void onRecord(String name, String path, String type, int index);
}
