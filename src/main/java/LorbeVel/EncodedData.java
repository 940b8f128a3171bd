package LorbeVel;

/**
 * A BER encoding being built with indefinite lengths, and the offset in it where streamed content
 * goes (set where a ContentPlaceholder was encoded).
 */
class EncodedData {
    byte[] bytes = new byte[0];
    int contentOffset = 0;

    void append(byte[] data) {
        byte[] joined = new byte[bytes.length + data.length];
        System.arraycopy(bytes, 0, joined, 0, bytes.length);
        System.arraycopy(data, 0, joined, bytes.length, data.length);
        bytes = joined;
    }

    /** Starts a constructed element of indefinite length. */
    void open(int tag) {
        append(new byte[] { (byte) tag, (byte) 0x80 });
    }

    /** Ends the innermost open element with the end-of-contents octets. */
    void close() {
        append(new byte[] { 0, 0 });
    }

    /** Encodes a field value: the ones that can hold streamed content open-ended, the rest as DER. */
    void write(Asn1Element value) {
        if (value instanceof ContentPlaceholder) {
            // a constructed OCTET STRING whose segments are streamed in between
            open(0x24);
            contentOffset = bytes.length;
            close();
        } else if (value instanceof CompressedData) {
            ((CompressedData) value).encode(this);
        } else {
            append(value.getEncoded());
        }
    }
}
