package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Writes ASN.1 DER: elements are written in order, and constructed ones (SEQUENCE, SET, tagged)
 * are opened with begin... and closed with end...; on closing, the content written in between gets
 * its tag and length in front of it.
 */
public class DerWriter {
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ArrayDeque<Object[]> open = new ArrayDeque<Object[]>();

    public DerWriter() {
    }

    // ---- encoding helpers ----

    /** The DER length octets of the given length. */
    static byte[] encodeLength(int length) {
        if (length < 0x80)
            return new byte[] { (byte) length };
        int bytes = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
        byte[] result = new byte[bytes + 1];
        result[0] = (byte) (0x80 | bytes);
        for (int i = bytes; i > 0; i--) {
            result[i] = (byte) length;
            length >>>= 8;
        }
        return result;
    }

    /** A whole element: tag, length and content. */
    static byte[] element(int tag, byte[] content) {
        byte[] length = encodeLength(content.length);
        byte[] result = new byte[1 + length.length + content.length];
        result[0] = (byte) tag;
        System.arraycopy(length, 0, result, 1, length.length);
        System.arraycopy(content, 0, result, 1 + length.length, content.length);
        return result;
    }

    /** The content octets of an OBJECT IDENTIFIER in dotted form, e.g. "1.2.840.113549". */
    static byte[] encodeOid(String oid) {
        String[] arcs = oid.trim().split("\\.");
        if (arcs.length < 2)
            throw new SshException(446, "Invalid object identifier: " + oid);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        long first = Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]);
        writeBase128(content, first);
        for (int i = 2; i < arcs.length; i++)
            writeBase128(content, Long.parseLong(arcs[i]));
        return content.toByteArray();
    }

    private static void writeBase128(ByteArrayOutputStream content, long value) {
        int groups = 1;
        for (long v = value >>> 7; v != 0; v >>>= 7)
            groups++;
        for (int i = groups - 1; i >= 0; i--) {
            int b = (int) ((value >>> (7 * i)) & 0x7F);
            content.write(i > 0 ? (b | 0x80) : b);
        }
    }

    // ---- constructed elements ----

    /**
     * Opens a constructed element with the given tag; what is written until the matching end
     * becomes its content.
     */
    public void beginConstructed(int tag) {
        open.push(new Object[] { Integer.valueOf(tag), out });
        out = new ByteArrayOutputStream();
    }

    /** Closes the element opened last. */
    public void endConstructed() {
        if (open.isEmpty())
            throw new SshException(446, "Error encoding: no open element.");
        Object[] top = open.pop();
        byte[] content = out.toByteArray();
        out = (ByteArrayOutputStream) top[1];
        writeRawBytes(element(((Integer) top[0]).intValue(), content));
    }

    public void beginSequence() {
        beginConstructed(0x30);
    }

    public void beginSequence(int tag) {
        beginConstructed(tag);
    }

    public void beginStructure() {
        beginSequence();
    }

    public void beginSet() {
        beginConstructed(0x31);
    }

    public void beginTag(int tag) {
        beginConstructed(tag);
    }

    public void writeStart(int tag) {
        beginConstructed(tag);
    }

    public void endSequence() {
        endConstructed();
    }

    public void endStructure() {
        endConstructed();
    }

    public void endSet() {
        endConstructed();
    }

    public void endTag() {
        endConstructed();
    }

    public void writeEnd() {
        endConstructed();
    }

    // ---- primitive elements ----

    /** Bytes that already are DER, written as they are. */
    public void writeRawBytes(byte[] encoded) {
        out.write(encoded, 0, encoded.length);
    }

    public void writeOctets(byte[] encoded) {
        writeRawBytes(encoded);
    }

    /** An element with the given tag and content. */
    public void write(int tag, byte[] content) {
        writeRawBytes(element(tag, content));
    }

    public void writeTagged(int tag, byte[] content) {
        write(tag, content);
    }

    public void writeTagged(byte[] content, int tag) {
        write(tag, content);
    }

    public void writeOctetString(byte[] content) {
        write(0x04, content);
    }

    public void writeBytes(byte[] content) {
        writeOctetString(content);
    }

    public void writeInteger(int value) {
        write(0x02, BigInteger.valueOf(value).toByteArray());
    }

    public void writeBoolean(boolean value) {
        write(0x01, new byte[] { (byte) (value ? 0xFF : 0x00) });
    }

    public void writeNull() {
        write(0x05, new byte[0]);
    }

    public void writeOid(String oid) {
        write(0x06, encodeOid(oid));
    }

    /** A UTF8String. */
    public void writeString(String value) {
        write(0x0C, value.getBytes(StandardCharsets.UTF_8));
    }

    // ---- result ----

    /**
     * The bytes written so far (elements still open are not included).
     */
    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public byte[] getBytes() {
        return toByteArray();
    }

    /**
     * Replaces what was written with the given bytes.
     */
    void replaceWith(byte[] encoded) {
        out.reset();
        writeRawBytes(encoded);
    }
}
