package LorbeVel;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable array of bytes (like StringBuilder for bytes): bytes, ranges and text (in the
 * builder's charset, UTF-8 unless set) are appended, and ranges are read, removed or replaced.
 * Ranges are given as offset and length.
 */
public class ByteBuilder {
    private byte[] data;
    private int count = 0;
    private Charset charset = StandardCharsets.UTF_8;

    public ByteBuilder() {
        this(64);
    }

    public ByteBuilder(int capacity) {
        data = new byte[Math.max(capacity, 16)];
    }

    /**
     * A builder that starts with a copy of the given bytes.
     */
    public ByteBuilder(byte[] initial) {
        this(initial.length);
        append(initial);
    }

    private void ensure(int extra) {
        if (count + extra > data.length)
            data = Arrays.copyOf(data, Math.max(data.length * 2, count + extra));
    }

    public int size() {
        return count;
    }

    public int length() {
        return count;
    }

    public ByteBuilder append(byte value) {
        ensure(1);
        data[count++] = value;
        return this;
    }

    /**
     * Appends the low byte of the value the given number of times.
     */
    public ByteBuilder append(int value, int times) {
        ensure(times);
        for (int i = 0; i < times; i++)
            data[count++] = (byte) value;
        return this;
    }

    public ByteBuilder append(byte[] bytes) {
        return append(bytes, 0, bytes.length);
    }

    public ByteBuilder append(byte[] bytes, int offset, int len) {
        ensure(len);
        System.arraycopy(bytes, offset, data, count, len);
        count += len;
        return this;
    }

    /**
     * Appends the text in the builder's charset.
     */
    public ByteBuilder append(String text) {
        return append(text.getBytes(charset));
    }

    public ByteBuilder add(byte value) {
        return append(value);
    }

    public ByteBuilder appendByte(byte value) {
        return append(value);
    }

    public ByteBuilder appendBytes(byte[] bytes) {
        return append(bytes);
    }

    public ByteBuilder appendBytes(byte[] bytes, int offset, int len) {
        return append(bytes, offset, len);
    }

    public ByteBuilder appendRange(byte[] bytes, int offset, int len) {
        return append(bytes, offset, len);
    }

    public ByteBuilder appendText(String text) {
        return append(text);
    }

    public void setCharset(String name) {
        charset = Charset.forName(name);
    }

    public void setEncoding(String name) {
        setCharset(name);
    }

    public void clear() {
        count = 0;
    }

    /**
     * Replaces the contents with a copy of the given bytes.
     */
    public void replace(byte[] bytes) {
        replace(bytes, 0, bytes.length);
    }

    public void replace(byte[] bytes, int offset, int len) {
        if (bytes == data) {
            byte[] copy = Arrays.copyOfRange(bytes, offset, offset + len);
            count = 0;
            append(copy);
        } else {
            count = 0;
            append(bytes, offset, len);
        }
    }

    public void setBytes(byte[] bytes) {
        replace(bytes);
    }

    public void setRange(byte[] bytes, int offset, int len) {
        replace(bytes, offset, len);
    }

    public void setText(String text) {
        replace(text.getBytes(charset));
    }

    public byte byteAt(int index) {
        if (index < 0 || index >= count)
            throw new IndexOutOfBoundsException("Index " + index + " out of bounds for length " + count);
        return data[index];
    }

    /**
     * A copy of len bytes from the offset.
     */
    public byte[] copyRange(int offset, int len) {
        if (offset < 0 || len < 0 || offset + len > count)
            throw new IndexOutOfBoundsException("Range [" + offset + ", " + (offset + len) + ") out of bounds for length " + count);
        return Arrays.copyOfRange(data, offset, offset + len);
    }

    public byte[] subRange(int offset, int len) {
        return copyRange(offset, len);
    }

    public byte[] slice(int offset, int len) {
        return copyRange(offset, len);
    }

    /**
     * A copy of the bytes from the offset to the end.
     */
    public byte[] copyFrom(int offset) {
        return copyRange(offset, count - offset);
    }

    /**
     * A copy of the first len bytes.
     */
    public byte[] prefix(int len) {
        return copyRange(0, len);
    }

    /**
     * Removes len bytes from the offset; the bytes after them move up.
     */
    public void remove(int offset, int len) {
        if (offset < 0 || len < 0 || offset + len > count)
            throw new IndexOutOfBoundsException("Range [" + offset + ", " + (offset + len) + ") out of bounds for length " + count);
        System.arraycopy(data, offset + len, data, offset, count - offset - len);
        count -= len;
    }

    public void removeRange(int offset, int len) {
        remove(offset, len);
    }

    /**
     * Keeps the first len bytes (no change when there are fewer).
     */
    public void truncate(int len) {
        if (len >= 0 && len < count)
            count = len;
    }

    /**
     * The builder's own array; only the first length() bytes are used. It changes when the
     * builder grows.
     */
    public byte[] getBuffer() {
        return data;
    }

    public byte[] array() {
        return data;
    }

    public byte[] getBytes() {
        return data;
    }

    /**
     * A copy of the contents.
     */
    public byte[] toBytes() {
        return Arrays.copyOf(data, count);
    }

    public byte[] toByteArray() {
        return toBytes();
    }

    public byte[] toRawBytes() {
        return toBytes();
    }

    public byte[] build() {
        return toBytes();
    }

    public String toText() {
        return new String(data, 0, count, charset);
    }

    public int indexOf(byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= count; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j])
                    continue outer;
            }
            return i;
        }
        return -1;
    }

    public boolean startsWith(byte[] prefix) {
        if (prefix.length > count)
            return false;
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i])
                return false;
        }
        return true;
    }

    /** Whether len bytes of a from aOffset equal len bytes of b from bOffset. */
    public static boolean regionMatches(byte[] a, int aOffset, byte[] b, int bOffset, int len) {
        if (aOffset < 0 || bOffset < 0 || aOffset + len > a.length || bOffset + len > b.length)
            return false;
        for (int i = 0; i < len; i++) {
            if (a[aOffset + i] != b[bOffset + i])
                return false;
        }
        return true;
    }

    public static boolean areEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static boolean bytesStartWith(byte[] bytes, byte[] prefix) {
        if (bytes == null || prefix == null || prefix.length > bytes.length)
            return false;
        for (int i = 0; i < prefix.length; i++) {
            if (bytes[i] != prefix[i])
                return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return toText();
    }
}
