package LorbeVel;

/**
 * Helpers for small byte lists such as PGP algorithm preferences: packing values of a given bit
 * width into bytes and back, and their text (hex) form.
 */
public class ByteUtils {

    /**
     * Packs each value into bits bits (1 to 8), most significant first; 8 bits gives a copy.
     */
    public static byte[] pack(int bits, byte[] values) {
        byte[] packed = new byte[(values.length * bits + 7) / 8];
        int pos = 0;
        for (byte value : values) {
            for (int b = bits - 1; b >= 0; b--, pos++) {
                if (((value >> b) & 1) != 0)
                    packed[pos / 8] |= (byte) (0x80 >> (pos % 8));
            }
        }
        return packed;
    }

    /**
     * The values packed by pack with the same bit width; bits left over at the end are ignored.
     */
    public static byte[] unpack(int bits, byte[] packed) {
        byte[] values = new byte[packed.length * 8 / bits];
        int pos = 0;
        for (int i = 0; i < values.length; i++) {
            int value = 0;
            for (int b = 0; b < bits; b++, pos++)
                value = (value << 1) | ((packed[pos / 8] >> (7 - pos % 8)) & 1);
            values[i] = (byte) value;
        }
        return values;
    }

    /** The bytes as hex text. */
    public static String toText(byte[] data) {
        return toHex(data);
    }

    /** The bytes of hex text written by toText. */
    public static byte[] fromText(String text) {
        return StringUtil.fromHex(text);
    }

    public static String toHex(byte[] data) {
        return StringUtil.toHex(data);
    }

    public static byte[] copyRange(byte[] data, int offset, int len) {
        return StringUtil.copyRange(data, offset, len);
    }
}
