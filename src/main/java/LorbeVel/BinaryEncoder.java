package LorbeVel;

/**
 * Encodes bytes as text bytes; format HEX (8) is lower-case hexadecimal, as AWS signatures use it.
 */
class BinaryEncoder {

    static final int HEX = 8;

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    static byte[] encode(byte[] data, int format) {
        if (format != HEX) {
            throw new IllegalArgumentException("Unsupported encoding format: " + format);
        }
        byte[] out = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = (byte) DIGITS[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = (byte) DIGITS[data[i] & 0xF];
        }
        return out;
    }
}
