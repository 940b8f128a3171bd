package LorbeVel;

/**
 * Reads typed values from an encoded source; each read consumes input in call order.
 */
interface DataReader
{
    int readInt() throws Exception;
    long readLong() throws Exception;
    double readDouble() throws Exception;
    boolean readBoolean() throws Exception;
    int readVarInt() throws Exception;
    int readLength() throws Exception;
    String readString() throws Exception;
    byte[] readBytes() throws Exception;
    void close();
}
