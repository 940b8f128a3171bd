package LorbeVel;

/**
 * A CMS ContentInfo or EncapsulatedContentInfo (RFC 5652): SEQUENCE { contentType OBJECT
 * IDENTIFIER, content [0] EXPLICIT ANY OPTIONAL }. The content, when present, is kept in the
 * explicit tag's inner element.
 */
class ContentInfoParser extends Asn1Element {
    ObjectIdentifier contentType = new ObjectIdentifier();
    TaggedValue2 content = null;

    public ContentInfoParser() {
        this.tag = 48;
    }

    /** A ContentInfo decoded from the next element of the reader. */
    public ContentInfoParser(DerReader input) {
        this();
        decode(input.readRawBytes(), 0);
    }

    @Override
    public void write(DerOutput out) throws SshException {
        DerOutput inner = new DerOutput();
        this.contentType.encode(inner);
        if (this.content != null && this.content.inner != null) {
            this.content.encode(inner);
        }
        inner.wrap(this.tag);
        out.append(inner.toByteArray());
    }

    @Override
    protected int decodeContents(byte[] data, int offset) {
        int position = this.contentType.decode(data, offset);
        if (!this.contentType.complete) {
            return position;
        }
        if (this.content != null || hasData(data, position)) {
            if (this.content == null) {
                this.content = new TaggedValue2();
            }
            position = this.content.decode(data, position);
            if (!this.content.complete) {
                return position;
            }
        }
        return finish(data, position);
    }
}
