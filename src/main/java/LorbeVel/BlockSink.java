package LorbeVel;

/**
 * Receives byte blocks and tagged values; where they end up is up to the implementation.
 */
public interface BlockSink {


    // - Methods -

    void writeBlock(byte[] data, String tag, String type, String mime, int size, int offset);

    void writeFlaggedBlock(byte[] data, String tag, String type, String mime, boolean is_set);

    void writeTaggedValue(int size, String value, String tag);
}
