package LorbeVel;

import java.util.Vector;

/**
 * Base of an OpenPGP packet: its tag, and its body, which a subclass writes in encodeBody and
 * reads in decodeBody. A packet read from bytes is decoded on first use (ensureParsed); a setter
 * that changes a field marks the packet changed, so the next encoding writes the body anew.
 */
public abstract class PgpPacket {
    private int tag;
    private byte[] body;
    private int position;
    private boolean parsed = true;
    private boolean changed = true;

    /** The text toString builds: the base writes the tag line, a subclass appends its fields. */
    protected TextBuffer3 description = new TextBuffer3();

    protected abstract void encodeBody(TextBuffer3 out) throws SshException;

    protected abstract void decodeBody() throws SshException;

    public int getTag() {
        return tag;
    }

    protected void setTag(int tag) {
        this.tag = tag;
    }

    /** Takes a packet body read from the wire; it is decoded on first use. */
    public void setBody(byte[] data, int length) {
        body = new byte[length];
        System.arraycopy(data, 0, body, 0, length);
        position = 0;
        parsed = false;
        changed = false;
    }

    protected void ensureParsed() throws SshException {
        if (!parsed) {
            parsed = true;
            position = 0;
            decodeBody();
        }
    }

    protected void markChanged() {
        ensureParsed();
        changed = true;
    }

    /**
     * Writes the packet in the new format: the tag octet, the body length (one, two or five
     * octets) and the body.
     */
    public void encode(TextBuffer3 out) throws SshException {
        getBodyBytes();
        out.append((byte) (0xC0 | tag));
        writeLength(out, body.length);
        out.append(body, body.length);
    }

    /** The body, encoded anew when a field has changed since it was last encoded or read. */
    protected byte[] getBodyBytes() throws SshException {
        if (changed || body == null) {
            TextBuffer3 encoded = new TextBuffer3();
            encodeBody(encoded);
            body = encoded.getBytes();
            changed = false;
        }
        return body;
    }

    /** Writes a new-format length: one, two or five octets. */
    protected void writeLength(TextBuffer3 out, int n) {
        if (n < 192) {
            out.append((byte) n);
        } else if (n < 8384) {
            out.append((byte) (((n - 192) >> 8) + 192));
            out.append((byte) (n - 192));
        } else {
            out.append((byte) 0xFF);
            writeValue(out, n, 4);
        }
    }

    /** Whether a field has changed since the body was last encoded or read. */
    protected boolean isChanged() {
        return changed;
    }

    /** Writes an MPI: its length in bits (two octets), then the value without leading zero octets. */
    protected void writeMpi(TextBuffer3 out, byte[] data, int length) {
        int start = writeMpiHeader(out, data, length);
        out.append(java.util.Arrays.copyOfRange(data, start, length), length - start);
    }

    /** Writes the two-octet bit length of an MPI; returns the index of its first non-zero octet. */
    protected int writeMpiHeader(TextBuffer3 out, byte[] data, int length) {
        int start = 0;
        while (start < length && data[start] == 0) {
            start++;
        }
        int bits = start < length ? (length - start - 1) * 8 + (32 - Integer.numberOfLeadingZeros(data[start] & 0xFF)) : 0;
        writeValue(out, bits, 2);
        return start;
    }

    /** Reads an MPI at the current position into target: its value octets. */
    protected void readMpi(TextBuffer3 target) throws SshException {
        readBytes(target, (readValue(2) + 7) / 8);
    }

    /** The read position in the body. */
    protected int getPosition() {
        return position;
    }

    /** Moves the read position back to the start of the body. */
    protected void rewind() {
        position = 0;
    }

    /** Writes value big-endian in the given number of octets. */
    protected void writeValue(TextBuffer3 out, int value, int octets) {
        for (int i = octets - 1; i >= 0; i--) {
            out.append((byte) (value >>> (8 * i)));
        }
    }

    protected void writeBytes(TextBuffer3 out, byte[] data, int length) {
        out.append(data, length);
    }

    /** Reads a big-endian value of the given number of octets; past the body's end it reads 0. */
    protected int readValue(int octets) {
        int value = 0;
        for (int i = 0; i < octets; i++) {
            value = (value << 8) | (position < body.length ? body[position] & 0xFF : 0);
            position++;
        }
        return value;
    }

    protected void readBytes(TextBuffer3 target, int length) throws SshException {
        if (position + length > body.length) {
            throw new SshException(105, PgpUtil.errorText(105));
        }
        target.append(java.util.Arrays.copyOfRange(body, position, position + length), length);
        position += length;
    }

    /** Reads an S2K specifier at the current position. */
    protected void readS2K(S2K s2k) throws SshException {
        position += s2k.parse(body, position);
    }

    /** Reads the rest of the body into target. */
    protected void readToEnd(TextBuffer3 target) {
        int length = Math.max(0, body.length - position);
        target.append(java.util.Arrays.copyOfRange(body, position, position + length), length);
        position += length;
    }

    @Override
    public String toString() {
        description.clear();
        description.append("Packet Tag: ");
        description.append(tag);
        return description.getText();
    }

    /**
     * Appends described lines to the output; with paginate each line ends in CRLF, otherwise the
     * lines are joined by a space.
     */
    static void appendDescription(TextBuffer3 output, Vector lines, boolean paginate) {
        for (int i = 0; i < lines.size(); i++) {
            output.append(String.valueOf(lines.get(i)));
            output.append(paginate ? "\r\n" : (i + 1 < lines.size() ? " " : "\r\n"));
        }
    }
}
