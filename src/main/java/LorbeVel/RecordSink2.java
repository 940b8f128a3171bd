package LorbeVel;

/**
 * Receives row data as it is written out: names, flags, counts, field values and blob chunks.
 */
public interface RecordSink2
{
    void writeFlags(final int index, final boolean[] flags);
    
    void writeCount(final int count);
    
    void writeRow(final String name, final int type, final int size, final String value, final boolean[] flags);
    
    void writeNames(final String[] names, final boolean[] flags);
    
    /**
     * The offset is a long so blob chunks can be placed beyond the int range.
     */
    void writeBlob(final byte[] data, final String name, final long offset, final int length);
}
