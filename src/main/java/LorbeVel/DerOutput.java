package LorbeVel;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * A DER buffer. Written to, it collects encoded elements; wrap(tag) then puts a tag and length in
 * front of all that was written, which is how the Asn1Element classes build constructed
 * elements. Made from the encoding of one element, it is a node of that element: enter() splits
 * its content into child nodes, read by index.
 */
public class DerOutput {
    private ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ArrayDeque<Object[]> open = new ArrayDeque<Object[]>();
    private ArrayList<DerOutput> children = null;
    /** The encoded element the buffer was made from; null for a buffer written to. */
    public byte[] data = null;

    public DerOutput() {
    }

    /**
     * A buffer holding the given encoded element.
     */
    public DerOutput(byte[] encoded) {
        write(encoded);
        data = encoded;
    }

    // ---- writing ----

    /** Appends bytes that already are DER. */
    public void write(byte[] encoded) {
        out.write(encoded, 0, encoded.length);
    }

    public void writeBytes(byte[] encoded) {
        write(encoded);
    }

    public void writeRaw(byte[] encoded) {
        write(encoded);
    }

    public void append(byte[] encoded) {
        write(encoded);
    }

    public void append(DerOutput other) {
        write(other.toByteArray());
    }

    /** Puts the tag and the length in front of everything written so far. */
    public void wrap(int tag) {
        byte[] content = out.toByteArray();
        out.reset();
        write(DerWriter.element(tag, content));
    }

    public void wrapInTag(int tag) {
        wrap(tag);
    }

    public void wrapWithTag(int tag) {
        wrap(tag);
    }

    public void encloseIn(int tag) {
        wrap(tag);
    }

    public void encodeTag(int tag) {
        wrap(tag);
    }

    public void writeTag(int tag) {
        wrap(tag);
    }

    public void addHeader(int tag) {
        wrap(tag);
    }

    /** Wraps what was written in a SEQUENCE. */
    public void finish() {
        wrap(0x30);
    }

    /** Appends an element with the given content and tag. */
    public void writeElement(byte[] content, int tag) {
        write(DerWriter.element(tag, content));
    }

    public void writeValue(byte[] content, int tag) {
        writeElement(content, tag);
    }

    public void writeTagged(byte[] content, int tag) {
        writeElement(content, tag);
    }

    /** A BIT STRING (with no unused bits) under the given tag. */
    public void writeBitString(byte[] bits, int tag) {
        byte[] content = new byte[bits.length + 1];
        System.arraycopy(bits, 0, content, 1, bits.length);
        writeElement(content, tag);
    }

    public void writeInteger(int value) {
        writeElement(BigInteger.valueOf(value).toByteArray(), 0x02);
    }

    public void writeObjectId(String oid, int tag) {
        writeElement(DerWriter.encodeOid(oid), tag);
    }

    public void writeOid(String oid) {
        writeObjectId(oid, 0x06);
    }

    /** Opens a constructed element; what is written until endTag becomes its content. */
    public void startTag(int tag) {
        open.push(new Object[] { Integer.valueOf(tag), out });
        out = new ByteArrayOutputStream();
    }

    public void beginTag(int tag) {
        startTag(tag);
    }

    public void startSequence() {
        startTag(0x30);
    }

    public void beginSequence() {
        startSequence();
    }

    public void endTag() {
        if (open.isEmpty())
            throw new SshException(446, "Error encoding: no open element.");
        Object[] top = open.pop();
        byte[] content = out.toByteArray();
        out = (ByteArrayOutputStream) top[1];
        writeElement(content, ((Integer) top[0]).intValue());
    }

    public void endSequence() {
        endTag();
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public byte[] toBytes() {
        return toByteArray();
    }

    public byte[] toEncoded() {
        return toByteArray();
    }

    public byte[] getEncoded() {
        return toByteArray();
    }

    public byte[] getContents() {
        return toByteArray();
    }

    // ---- reading ----

    /**
     * Splits the content of the element held into its child elements (once); content that is not
     * made of elements gives none.
     */
    public void enter() {
        if (children != null)
            return;
        ArrayList<DerOutput> found = new ArrayList<DerOutput>();
        try {
            DerReader reader = new DerReader(toByteArray());
            reader.enter();
            while (reader.hasMore())
                found.add(new DerOutput(reader.readRawBytes()));
        } catch (SshException ex) {
            // content that is not DER (e.g. the octets of an OCTET STRING) has no children
            found.clear();
        }
        children = found;
    }

    public void skipSequence() {
        enter();
    }

    /** The number of child elements; enter() must have been called. */
    public int size() {
        return children == null ? 0 : children.size();
    }

    public DerOutput get(int index) {
        if (children == null || index < 0 || index >= children.size())
            throw new SshException(447, "No more data.");
        return children.get(index);
    }

    /** The content octets of the element held. */
    public byte[] readBytes() {
        return new DerReader(toByteArray()).readBytes();
    }

    public int readInt() {
        return new DerReader(toByteArray()).readInt();
    }

    public String readOid() {
        return new DerReader(toByteArray()).readOid();
    }
}
