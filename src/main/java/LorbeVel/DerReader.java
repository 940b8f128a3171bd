package LorbeVel;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Reads ASN.1 DER element by element. Constructed elements (SEQUENCE, SET, tagged) are entered
 * and left again; inside, reading stops at the end of the entered element. Marks record positions
 * so the encoded bytes read since then can be taken.
 */
public class DerReader {
    private final byte[] data;
    private final int start;
    private int pos;
    private int end;
    private final int limit;
    private final ArrayDeque<Integer> ends = new ArrayDeque<Integer>();
    private final ArrayDeque<Integer> marks = new ArrayDeque<Integer>();

    public DerReader(byte[] data) {
        this(data, 0, data.length);
    }

    DerReader(byte[] data, int offset, int length) {
        this.data = data;
        this.start = offset;
        this.pos = offset;
        this.end = offset + length;
        this.limit = end;
    }

    // ---- element header ----

    /** Length octets at the position; returns {length, header size} for the element at p. */
    private int[] header(int p) {
        if (p + 2 > end)
            throw new SshException(447, "No more data.");
        int q = p + 1;
        int first = data[q++] & 0xFF;
        int length;
        if (first < 0x80) {
            length = first;
        } else if (first == 0x80) {
            throw new SshException(446, "Error decoding: indefinite length is not DER.");
        } else {
            int count = first & 0x7F;
            if (count > 4 || q + count > end)
                throw new SshException(446, "Error decoding: bad length.");
            length = 0;
            for (int i = 0; i < count; i++)
                length = (length << 8) | (data[q++] & 0xFF);
        }
        if (length < 0 || q + length > end)
            throw new SshException(446, "Error decoding: length exceeds data.");
        return new int[] { length, q - p };
    }

    /** Reads the next element; returns {tag, content offset, content length}. */
    private int[] next() {
        int[] h = header(pos);
        int tag = data[pos] & 0xFF;
        int contentOffset = pos + h[1];
        pos = contentOffset + h[0];
        return new int[] { tag, contentOffset, h[0] };
    }

    private int[] next(int expectedTag) {
        int tag = peekTag();
        if (tag != expectedTag)
            throw new SshException(446, "Error decoding: expected tag " + expectedTag + " but found " + tag + ".");
        return next();
    }

    private byte[] content(int[] element) {
        byte[] result = new byte[element[2]];
        System.arraycopy(data, element[1], result, 0, element[2]);
        return result;
    }

    // ---- position ----

    /** The tag of the next element, or -1 at the end. */
    public int peekTag() {
        return pos < end ? data[pos] & 0xFF : -1;
    }

    public int getTag() {
        return peekTag();
    }

    public int readTag() {
        return peekTag();
    }

    /** Whether the entered element (or the data) has more elements. */
    public boolean hasMore() {
        return pos < end;
    }

    public boolean hasData() {
        return hasMore();
    }

    public boolean hasContent() {
        return hasMore();
    }

    public boolean hasElement() {
        return hasMore();
    }

    /** Back to the start of the data. */
    public void reset() {
        pos = start;
        end = limit;
        ends.clear();
        marks.clear();
    }

    // ---- constructed elements ----

    /** Enters the next element, whatever its tag. */
    public void enter() {
        int[] element = next();
        ends.push(Integer.valueOf(end));
        pos = element[1];
        end = element[1] + element[2];
    }

    /** Enters the next element, which must have the given tag. */
    public void enter(int tag) {
        if (peekTag() != tag)
            throw new SshException(446, "Error decoding: expected tag " + tag + " but found " + peekTag() + ".");
        enter();
    }

    public void begin() {
        enter();
    }

    public void begin(int tag) {
        enter(tag);
    }

    public void beginRead() {
        enter();
    }

    public void beginSequence() {
        enter(0x30);
    }

    public void beginSequence(int tag) {
        enter(tag);
    }

    public void enterSequence() {
        enter(0x30);
    }

    public void enterSequence(int tag) {
        enter(tag);
    }

    public void startSequence() {
        enter(0x30);
    }

    public void beginStructure() {
        enter();
    }

    public void enterSet() {
        enter(0x31);
    }

    public void beginTag(int tag) {
        enter(tag);
    }

    public void enterTag(int tag) {
        enter(tag);
    }

    public void enterTagged(int tag) {
        enter(tag);
    }

    public void expectTag(int tag) {
        enter(tag);
    }

    public void readStart(int tag) {
        enter(tag);
    }

    /** Leaves the element entered last, skipping what was not read of it. */
    public void leave() {
        if (ends.isEmpty())
            throw new SshException(446, "Error decoding: no element entered.");
        pos = end;
        end = ends.pop().intValue();
    }

    public void end() {
        leave();
    }

    public void endRead() {
        leave();
    }

    public void endSequence() {
        leave();
    }

    public void exitSequence() {
        leave();
    }

    public void endStructure() {
        leave();
    }

    public void exitSet() {
        leave();
    }

    public void endTag() {
        leave();
    }

    public void exitTagged() {
        leave();
    }

    public void leaveTag() {
        leave();
    }

    public void readEnd() {
        leave();
    }

    // ---- marks ----

    /** Remembers the position; getMarked gives the bytes read since. Marks nest. */
    public void mark() {
        marks.push(Integer.valueOf(pos));
    }

    public byte[] getMarked() {
        int from = marks.isEmpty() ? start : marks.pop().intValue();
        byte[] result = new byte[pos - from];
        System.arraycopy(data, from, result, 0, result.length);
        return result;
    }

    public byte[] getMarkedBytes() {
        return getMarked();
    }

    // ---- primitive elements ----

    /** The content of the next element, whatever its tag (e.g. an OCTET STRING). */
    public byte[] readBytes() {
        return content(next());
    }

    public byte[] readOctetString() {
        return readBytes();
    }

    public byte[] readBlob() {
        return readBytes();
    }

    /** The whole next element, tag and length included. */
    public byte[] readRawBytes() {
        int from = pos;
        next();
        byte[] result = new byte[pos - from];
        System.arraycopy(data, from, result, 0, result.length);
        return result;
    }

    public byte[] readOctets() {
        return readRawBytes();
    }

    public int readInt() {
        return new BigInteger(content(next())).intValue();
    }

    public int readInteger() {
        return readInt();
    }

    /** A BOOLEAN: any content other than zero is true. */
    public boolean readBoolean() {
        return readInt() != 0;
    }

    public void readNull() {
        next(0x05);
    }

    /** A BIT STRING's bits, without the unused-bits octet. */
    public byte[] readBitString() {
        byte[] content = content(next());
        if (content.length == 0)
            return content;
        byte[] bits = new byte[content.length - 1];
        System.arraycopy(content, 1, bits, 0, bits.length);
        return bits;
    }

    public String readOid() {
        return decodeOid(content(next()));
    }

    public String readObjectIdentifier() {
        return readOid();
    }

    /** The dotted form of OBJECT IDENTIFIER content octets. */
    static String decodeOid(byte[] content) {
        StringBuilder text = new StringBuilder();
        long value = 0;
        boolean first = true;
        for (byte b : content) {
            value = (value << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                if (first) {
                    int top = (int) Math.min(2, value / 40);
                    text.append(top).append('.').append(value - top * 40L);
                    first = false;
                } else {
                    text.append('.').append(value);
                }
                value = 0;
            }
        }
        return text.toString();
    }

    /**
     * The text of the next string element: BMPString (30) as UTF-16, the others as UTF-8.
     */
    public String readString() {
        int[] element = next();
        if (element[0] == 30)
            return new String(data, element[1], element[2], StandardCharsets.UTF_16BE);
        return new String(data, element[1], element[2], StandardCharsets.UTF_8);
    }

    public String readText() {
        return readString();
    }

    public String readUtf8String() {
        return readString();
    }

    public String readIa5String() {
        return readString();
    }

    /** T61String: one character per byte. */
    public String readT61String() {
        int[] element = next();
        return new String(data, element[1], element[2], StandardCharsets.ISO_8859_1);
    }

    public String readBmpString() {
        return readString();
    }

    /** A UTCTime or GeneralizedTime as its text, e.g. "250101120000Z". */
    public String readTime() {
        int[] element = next();
        return new String(data, element[1], element[2], StandardCharsets.US_ASCII);
    }

    // ---- data ----

    /** The data being read. */
    public byte[] getBytes() {
        return data;
    }

    public byte[] toByteArray() {
        return data;
    }
}
