package LorbeVel;

/**
 * Writes the values of a sort run (or other spilled data) one after another, for a DataReader to
 * read back in the same order.
 */
interface ValueWriter
{
    void writeInt(int value) throws Exception;

    void writeLong(long value) throws Exception;

    void writeDouble(double value) throws Exception;

    void writeBoolean(boolean value) throws Exception;

    void writeByte(int value) throws Exception;

    void writeShort(int value) throws Exception;

    /** Writes a string; null is written so that it reads back as null. */
    void writeString(String value) throws Exception;

    /** Writes a byte array; null is written so that it reads back as null. */
    void writeBytes(byte[] value) throws Exception;

    void flush() throws Exception;
}
