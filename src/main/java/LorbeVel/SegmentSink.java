package LorbeVel;

/**
 * Receives the output of a conversion.
 */
public interface SegmentSink
{
    /**
     * Writes data.
     * 
     * @param buffer    The data.
     * @param offset    Zero-based index at which to begin copying data.
     * @param count     The number of bytes to write.
     */
    void write( byte[] buffer, int offset, int count );

    /**
     * Called to raise an error.
     * 
     * @param severity  The severity of the error.
     * @param message   The error message.
     */
    void raiseError( int severity, String message );

    /**
     * Writes a segment.
     * 
     * @param buffer        The data.
     * @param segmentTag    The segment tag.
     * @param name          The segment name.
     * @param description   The segment description.
     * @param flags         The segment flags.
     */
    void writeSegment( byte[] buffer, String segmentTag, String name, String description, boolean[] flags );
    
    
    /**
     * Flushes the output. 
     */
    void flush();
    
    /**
     * Writes a chunk of data.
     * 
     * @param buffer    The data.
     * @param offset    Zero-based index at which to begin writing data.
     * @param count     The number of bytes to write.
     */
    void writeChunk( byte[] buffer, int offset, int count );
    
    
    /**
     * Closes the output.
     */
    void close();
    
    /**
     * Writes a record.
     * 
     * @param buffer        The data.
     * @param segmentTag    The segment tag.
     * @param name          The record name.
     * @param description   The record description.
     * @param flags         The record flags.
     */
    void writeRecord( byte[] buffer, String segmentTag, String name, String description, boolean[] flags );
    
    /**
     * Writes text.
     */
    void writeText( String text );
}
