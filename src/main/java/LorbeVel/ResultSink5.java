package LorbeVel;

/**
 * Output sink callbacks.
 */
public interface ResultSink5 {
    /**
     * This interface only declares the callbacks, so what each one writes is up to the
     * implementing class.
     */
    void writeBool(boolean b);
    void writeBoolArray(boolean[] values);
    void writeIntText(int code, String text);
    void writeTextIntText(String name, int code, String text);
    void writeTextAt(int index, String text);
    void endSection();
    void writeTextBlock(int index, String text);
    void writeRowText(int index, String name, String value);
    void writeBinaryRecord(byte[] data, String name, String type, String encoding, boolean[] flags);
    void writeLine(String s);
    void flushOutput();
    /**
     * Pairs a long value with a byte array in a single callback.
     */
    void writeLongBytes(long value, byte[] data);
}
