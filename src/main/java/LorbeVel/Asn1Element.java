package LorbeVel;

import java.util.Hashtable;

/**
 * An ASN.1 element decoded from DER (or BER with indefinite length) and encoded to DER. Decoding
 * may be resumed: decode() returns the offset reached, and complete tells whether the element is
 * done. Subclasses decode their content in one of the content hooks (decodeContents and the
 * others below, each of which by default passes on to the next) and encode themselves in encode
 * (or one of its follow-ups); the plain element keeps and writes back its content octets.
 */
public class Asn1Element {
    /** Object identifiers of distinguished-name attributes and their keywords. */
    public static final Hashtable<String, String> keywordOids = new Hashtable<String, String>();

    static {
        keywordOids.put("2.5.4.3", "CN");
        keywordOids.put("2.5.4.4", "SN");
        keywordOids.put("2.5.4.5", "SERIALNUMBER");
        keywordOids.put("2.5.4.6", "C");
        keywordOids.put("2.5.4.7", "L");
        keywordOids.put("2.5.4.8", "ST");
        keywordOids.put("2.5.4.9", "STREET");
        keywordOids.put("2.5.4.10", "O");
        keywordOids.put("2.5.4.11", "OU");
        keywordOids.put("2.5.4.12", "T");
        keywordOids.put("2.5.4.42", "GIVENNAME");
        keywordOids.put("2.5.4.43", "INITIALS");
        keywordOids.put("0.9.2342.19200300.100.1.25", "DC");
        keywordOids.put("0.9.2342.19200300.100.1.1", "UID");
        keywordOids.put("1.2.840.113549.1.9.1", "E");
    }

    /** The tag; set by subclasses to the tag they encode, and to the tag found when decoding. */
    protected int tag = 0;
    /** Content length; 0 for indefinite length. */
    protected int length = 0;
    protected int headerLength = 0;
    protected boolean constructed = true;
    protected boolean indefiniteLength = false;
    protected boolean complete = false;
    /** The content octets, kept by the plain element. */
    protected byte[] content = new byte[0];

    private boolean headerRead = false;
    private boolean finished = false;
    private int contentStart = 0;

    public Asn1Element() {
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /**
     * Clears what was decoded, so the element can decode again.
     */
    public void reset() {
        length = 0;
        headerLength = 0;
        indefiniteLength = false;
        complete = false;
        content = new byte[0];
        headerRead = false;
        finished = false;
        contentStart = 0;
    }

    // ---- decoding ----

    /**
     * Decodes from the offset: first the tag and length, then the content; returns the offset
     * reached. When the data ends early the element stays incomplete and the call can be repeated
     * with more data.
     */
    protected int decode(byte[] data, int offset) {
        if (complete)
            return offset;
        if (!headerRead) {
            prepare();
            if (offset + 2 > data.length)
                return offset;
            int first = data[offset + 1] & 0xFF;
            int count = first > 0x80 ? first & 0x7F : 0;
            if (offset + 2 + count > data.length)
                return offset;
            tag = data[offset] & 0xFF;
            constructed = (tag & 0x20) != 0;
            if (first == 0x80) {
                indefiniteLength = true;
                length = 0;
            } else if (first < 0x80) {
                length = first;
            } else {
                if (count > 4)
                    throw new SshException(446, "Error decoding: bad length.");
                length = 0;
                for (int i = 0; i < count; i++)
                    length = (length << 8) | (data[offset + 2 + i] & 0xFF);
            }
            headerLength = 2 + count;
            contentStart = offset + headerLength;
            headerRead = true;
            offset = contentStart;
        }
        int position = decodeContents(data, offset);
        if (complete && !finished) {
            finished = true;
            finish();
        }
        return position;
    }

    public int parse(byte[] data, int offset) {
        return decode(data, offset);
    }

    /** Called before a new element is decoded. */
    protected void prepare() {
    }

    /** Called when the element is complete, to interpret what was decoded. */
    public void finish() {
        decodeOid();
    }

    /** Interprets the content octets once they are read (ObjectIdentifier builds its text). */
    protected void decodeOid() {
    }

    // content hooks: each passes on to the next, and the last keeps the content octets

    protected int decodeContents(byte[] data, int offset) {
        return decodeContent(data, offset);
    }

    protected int decodeContent(byte[] data, int offset) {
        return decodeBlock(data, offset);
    }

    protected int decodeBlock(byte[] data, int offset) {
        return decodeAt(data, offset);
    }

    protected int decodeAt(byte[] data, int offset) {
        return readFrom(data, offset);
    }

    protected int readFrom(byte[] data, int offset) {
        return parseContent(data, offset);
    }

    protected int parseContent(byte[] data, int offset) {
        return parseLength(data, offset);
    }

    protected int parseLength(byte[] data, int offset) {
        return decodeNull(data, offset);
    }

    protected int decodeNull(byte[] data, int offset) {
        return readContent(data, offset);
    }

    /**
     * Keeps the content octets; with indefinite length the content runs to the end-of-contents
     * octets.
     */
    private int readContent(byte[] data, int offset) {
        int end;
        if (indefiniteLength) {
            end = offset;
            while (end + 1 < data.length && !(data[end] == 0 && data[end + 1] == 0))
                end++;
            if (end + 1 >= data.length)
                return offset;
            length = end - offset;
        } else {
            end = contentStart + length;
            if (end > data.length)
                return offset;
        }
        content = new byte[end - offset];
        System.arraycopy(data, offset, content, 0, content.length);
        return finish(data, end);
    }

    // ---- helpers for subclasses ----

    /** Whether the content has more octets at the offset. */
    protected boolean hasData(byte[] data, int offset) {
        if (indefiniteLength)
            return offset + 1 < data.length && !(data[offset] == 0 && data[offset + 1] == 0);
        return offset < data.length && (!headerRead || offset < contentStart + length);
    }

    protected boolean hasMore(byte[] data, int offset) {
        return hasData(data, offset);
    }

    /** The tag of the element at the offset. */
    protected int tagAt(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    protected int peekTag(byte[] data, int offset) {
        return tagAt(data, offset);
    }

    protected int readByte(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    /**
     * Marks the element complete and returns the offset after it: after the end-of-contents
     * octets for indefinite length, else the end of the content.
     */
    protected int finish(byte[] data, int offset) {
        complete = true;
        if (!headerRead)
            return offset;
        if (indefiniteLength) {
            if (offset + 1 < data.length && data[offset] == 0 && data[offset + 1] == 0)
                return offset + 2;
            return offset;
        }
        return Math.max(offset, contentStart + length);
    }

    protected int finishDecode(byte[] data, int offset) {
        return finish(data, offset);
    }

    protected int endOffset(byte[] data, int offset) {
        return finish(data, offset);
    }

    protected int decodeRest(byte[] data, int offset) {
        return finish(data, offset);
    }

    protected int decodeRemaining(byte[] data, int offset) {
        return finish(data, offset);
    }

    protected int decodeRemainder(byte[] data, int offset) {
        return finish(data, offset);
    }

    protected int parseValue(byte[] data, int offset) {
        return finish(data, offset);
    }

    // ---- encoding ----

    /** Encodes the element; by default as its tag and the content octets kept. */
    public void encode(DerOutput out) throws SshException {
        writeTo(out);
    }

    public void writeTo(DerOutput out) throws SshException {
        write(out);
    }

    public void write(DerOutput out) throws SshException {
        writeNull(out);
    }

    public void writeNull(DerOutput out) {
        out.writeElement(content, tag);
    }

    /** The DER encoding of the element. */
    public byte[] getEncoded() {
        DerOutput out = new DerOutput();
        encode(out);
        return out.toByteArray();
    }
}
