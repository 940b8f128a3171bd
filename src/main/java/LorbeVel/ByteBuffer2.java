package LorbeVel;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A ByteBuilder with a few more edits (discard a range, trim, text prefix and suffix tests) and
 * static helpers that compare and search byte arrays.
 */
public class ByteBuffer2 extends ByteBuilder {

    public ByteBuffer2() {
    }

    public ByteBuffer2 appendAll(byte[] bytes) {
        append(bytes);
        return this;
    }

    /** Appends the value as one byte. */
    public ByteBuffer2 appendInt(int value) {
        append((byte) value);
        return this;
    }

    /** Removes len bytes from the offset. */
    public void discard(int offset, int len) {
        remove(offset, len);
    }

    public byte[] toArray() {
        return toBytes();
    }

    public String getText() {
        return toText();
    }

    /** Removes white space (bytes up to and including the space character) at both ends. */
    public void trim() {
        byte[] data = getBuffer();
        int start = 0;
        int end = length();
        while (start < end && (data[start] & 0xFF) <= ' ')
            start++;
        while (end > start && (data[end - 1] & 0xFF) <= ' ')
            end--;
        replace(data, start, end - start);
    }

    public boolean startsWith(String text) {
        return startsWith(StringUtil.toBytes(text));
    }

    public boolean endsWith(String text) {
        byte[] suffix = StringUtil.toBytes(text);
        return suffix.length <= length() && regionMatches(getBuffer(), length() - suffix.length, suffix, 0, suffix.length);
    }

    public static boolean regionEquals(byte[] a, int aOffset, byte[] b, int bOffset, int len) {
        return regionMatches(a, aOffset, b, bOffset, len);
    }

    /** The first position of pattern in data, or -1. */
    public static int indexOf(byte[] data, byte[] pattern) {
        for (int i = 0; i + pattern.length <= data.length; i++) {
            if (regionMatches(data, i, pattern, 0, pattern.length))
                return i;
        }
        return -1;
    }

    /**
     * Whether the hash of the data is the given thumbprint; the hash algorithm follows from the
     * thumbprint's length (16 MD5, 20 SHA-1, 32 SHA-256, 48 SHA-384, 64 SHA-512).
     */
    public static boolean matchesHash(byte[] data, byte[] thumbprint) {
        String algorithm;
        switch (thumbprint.length) {
            case 16: algorithm = "MD5"; break;
            case 20: algorithm = "SHA-1"; break;
            case 32: algorithm = "SHA-256"; break;
            case 48: algorithm = "SHA-384"; break;
            case 64: algorithm = "SHA-512"; break;
            default: return false;
        }
        try {
            return Arrays.equals(MessageDigest.getInstance(algorithm).digest(data), thumbprint);
        } catch (NoSuchAlgorithmException ex) {
            return false;
        }
    }
}
