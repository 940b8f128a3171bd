package LorbeVel;

/**
 * Callback interface that is called once for each kind of request element as a request is parsed.
 */
public interface RequestSink extends DataSink2
{
    void onSearchRequest(final String name, final String value, final String[] names, final String[] values);
    
    void onNameList(final String[] names, final String[] values);
    
    void onTextAt(final int index, final String text);
    
    void onTextWithCount(final String name, final int count, final String text);
    
    void onTextUpdate(final int index, final String text);
    
    void onCode(final int code);
    
    void onTextRemove(final int index, final String text);
    
    void onPair(final String name, final String value);
    
    void onFlags(final String name, final boolean[] flags);
    
    /**
     * The five strings are passed on position by position with no names, so callers must keep the
     * order the same.
     */
    void onRecord(final String first, final String second, final String third, final String fourth, final String fifth, final boolean flag);
    
    void onCountedText(final String name, final int count, final String text);
    
    void onTextPair(final int index, final String name, final String value);
    
    /**
     * Called last, with the final status code.
     */
    void onEnd(final int code);
    
    /**
     * Blob data arrives in chunks; offset and length give where each chunk goes in the whole
     * value.
     */
    void onBlob(final int index, final long offset, final int length, final byte[] data);
}
