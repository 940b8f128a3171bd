package LorbeVel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte array helpers of the protocol code: text to bytes and back, Base64 and hex, big- and
 * little-endian numbers in byte arrays, and array copies. Where StringUtil already does the work
 * the helper calls it.
 */
public class ByteUtil {

    // ---- text ----

    public static boolean isEmpty(String s) {
        return StringUtil.isEmpty(s);
    }

    public static String normalize(String s) {
        return StringUtil.normalize(s);
    }

    /** Case-insensitive comparison; null equals only null. */
    public static boolean equalsText(String a, String b) {
        return StringUtils.equalsIgnoreCase(a, b);
    }

    public static boolean textEquals(String a, String b) {
        return equalsText(a, b);
    }

    public static boolean matches(String a, String b) {
        return StringUtils.matches(a, b);
    }

    /**
     * Whether the platform has the feature of the flag: the desktop features
     * (MimeBase.desktopFeatures) are missing on Android.
     */
    public static boolean hasFlag(int feature) {
        if ((feature & 1) != 0) { // the desktop features flag
            String vm = System.getProperty("java.vm.name", "") + System.getProperty("java.vendor", "");
            return !vm.toLowerCase(java.util.Locale.ROOT).contains("android")
                    && !vm.toLowerCase(java.util.Locale.ROOT).contains("dalvik");
        }
        return true;
    }

    // ---- text and bytes ----

    public static byte[] toBytes(String s) {
        return StringUtil.toBytes(s);
    }

    public static byte[] toBytes(String s, String charset) {
        return StringUtil.toBytes(s, charset);
    }

    public static byte[] stringToBytes(String s) {
        return toBytes(s);
    }

    public static byte[] toDefaultBytes(String s) {
        return StringUtil.toDefaultBytes(s);
    }

    public static String toText(byte[] data) {
        return StringUtil.toText(data);
    }

    public static String bytesToString(byte[] data) {
        return StringUtil.bytesToString(data);
    }

    /** Whether data begins with the bytes of prefix. */
    public static boolean startsWith(byte[] data, byte[] prefix) {
        if (data == null || prefix == null || data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /** len bytes from offset as UTF-8 text. */
    public static String bytesToString(byte[] data, int offset, int len) {
        return StringUtil.decode(data, offset, len);
    }

    /** The file name held in the bytes (UTF-8). */
    public static String toFileName(byte[] data) {
        return decodeUtf8(data);
    }

    public static String decodeUtf8(byte[] data) {
        return StringUtil.fromBytes(data);
    }

    /** A UTCTime or GeneralizedTime value as its text, e.g. "20250101120000Z". */
    public static String decodeTime(byte[] data) {
        return new String(data, StandardCharsets.US_ASCII);
    }

    /** len bytes from offset, one character per byte. */
    public static String readString(byte[] data, int offset, int len) {
        return new String(data, offset, len, StandardCharsets.ISO_8859_1);
    }

    public static String toDisplayString(byte[] data) {
        return StringUtil.toDisplayString(data, 0, data.length);
    }

    /** Whether the bytes are printable text (no control bytes other than CR, LF and tab). */
    public static boolean isText(byte[] data) {
        return !StringUtil.isBinary(data);
    }

    // ---- Base64 and hex ----

    public static String encode(byte[] data) {
        return StringUtil.toBase64(data);
    }

    /** Base64 of the UTF-8 bytes of the text, on one line (as in a Basic authorization header). */
    public static String encode(int format, String text) {
        return encode(toBytes(text));
    }

    public static byte[] decode(String text) {
        return StringUtil.fromBase64(text);
    }

    /** The Base64 text in the bytes, decoded. */
    public static byte[] decode(byte[] data) {
        return decode(new String(data, StandardCharsets.ISO_8859_1));
    }

    /** Base64 text that may be broken into lines, decoded. */
    public static byte[] decodeBase64Text(String text) {
        return decode(text.replaceAll("\\s+", ""));
    }

    /** The Base64 text in the bytes, decoded. */
    public static byte[] decodeBase64(byte[] data) {
        return decode(data);
    }

    /** A PEM block with the line ends of this platform ("\n" for "\r\n"). */
    public static String toPemText(String pem) {
        return pem.replace("\r\n", "\n").replace("\n", System.lineSeparator());
    }

    public static String toHex(byte[] data) {
        return StringUtil.toHex(data);
    }

    public static byte[] fromHex(String s) {
        return StringUtil.fromHex(s);
    }

    public static String toPem(byte[] data, String label) {
        return StringUtil.toPem(data, label);
    }

    /**
     * A 16-byte GUID in its text form, e.g. "d1f2a3b4-...": the first three groups are stored
     * little-endian, the last two in order.
     */
    public static String formatGuid(byte[] guid) {
        int[] order = { 3, 2, 1, 0, -1, 5, 4, -1, 7, 6, -1, 8, 9, -1, 10, 11, 12, 13, 14, 15 };
        StringBuilder text = new StringBuilder(36);
        for (int i : order) {
            if (i < 0)
                text.append('-');
            else
                text.append(Character.forDigit((guid[i] >> 4) & 0xF, 16)).append(Character.forDigit(guid[i] & 0xF, 16));
        }
        return text.toString();
    }

    // ---- numbers ----

    /** The unsigned big-endian number in len bytes from offset (wraps above Integer.MAX_VALUE). */
    public static int readUnsigned(byte[] data, int offset, int len) {
        return (int) getLong(data, offset, len);
    }

    /** The unsigned little-endian number in len bytes from offset. */
    public static long readUnsignedLE(byte[] data, int offset, int len) {
        long value = 0;
        for (int i = len - 1; i >= 0; i--)
            value = (value << 8) | (data[offset + i] & 0xFF);
        return value;
    }

    /** The big-endian number in size bytes from offset. */
    public static long getLong(byte[] data, int offset, int size) {
        long value = 0;
        for (int i = 0; i < size; i++)
            value = (value << 8) | (data[offset + i] & 0xFF);
        return value;
    }

    /** Writes the low size bytes of the value big-endian at offset. */
    public static void putLong(long value, byte[] data, int offset, int size) {
        for (int i = size - 1; i >= 0; i--) {
            data[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    // ---- arrays ----

    public static boolean areEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /** The data made exactly n bytes long: cut, or padded with zeros. */
    public static byte[] resize(int n, byte[] data) {
        return StringUtil.fit(n, data);
    }

    public static byte[] copy(byte[] data) {
        return StringUtil.copy(data);
    }

    public static byte[] copyOf(byte[] data) {
        return copy(data);
    }

    public static byte[] copyRange(byte[] data, int offset, int len) {
        return StringUtil.copyRange(data, offset, len);
    }

    public static byte[] subArray(byte[] data, int offset, int len) {
        return copyRange(data, offset, len);
    }

    public static byte[] subBytes(byte[] data, int offset, int len) {
        return copyRange(data, offset, len);
    }

    public static byte[] slice(byte[] data, int offset, int len) {
        return copyRange(data, offset, len);
    }
}
