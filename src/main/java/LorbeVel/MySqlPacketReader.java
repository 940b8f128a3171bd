package LorbeVel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads the body of one MySQL protocol packet: little-endian integers, length-encoded integers
 * and strings, from a read position that moves forward.
 */
class MySqlPacketReader {
    private final byte[] data;
    private int position;

    MySqlPacketReader(byte[] data) {
        this.data = data;
    }

    boolean hasRemaining() {
        return position < data.length;
    }

    boolean hasMore() {
        return hasRemaining();
    }

    int readUnsignedByte() {
        if (position >= data.length) {
            throw new IllegalStateException("Read past the end of the packet.");
        }
        return data[position++] & 0xFF;
    }

    int readByte() {
        return readUnsignedByte();
    }

    private long readLittleEndian(int octets) {
        long value = 0;
        for (int i = 0; i < octets; i++) {
            value |= (long) readUnsignedByte() << (8 * i);
        }
        return value;
    }

    int readShort() {
        return (short) readLittleEndian(2);
    }

    int readInt16() {
        return (int) readLittleEndian(2);
    }

    int readInt24() {
        return (int) readLittleEndian(3);
    }

    int readInt() {
        return (int) readLittleEndian(4);
    }

    long readLong() {
        return readLittleEndian(8);
    }

    long readInt64() {
        return readLong();
    }

    byte[] readBytes(int length) {
        if (position + length > data.length) {
            throw new IllegalStateException("Read past the end of the packet.");
        }
        byte[] bytes = Arrays.copyOfRange(data, position, position + length);
        position += length;
        return bytes;
    }

    /** A length-encoded integer: one octet below 251, else a 2, 3 or 8 octet value after 252, 253, 254. */
    long readLength() {
        int first = readUnsignedByte();
        switch (first) {
            case 252:
                return readInt16();
            case 253:
                return readInt24();
            case 254:
                return readInt64();
            default:
                return first;
        }
    }

    String readString(long length, Charset charset) {
        byte[] bytes = readBytes((int) length);
        return decodeString(bytes, 0, bytes.length, charset);
    }

    static String decodeString(byte[] data, int offset, int length, Charset charset) {
        return new String(data, offset, length, charset);
    }

    static String decode(byte[] data, int offset, int length, Charset charset) {
        return decodeString(data, offset, length, charset);
    }

    static float toFloat(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    static double toDouble(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }
}
