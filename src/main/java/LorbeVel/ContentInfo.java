package LorbeVel;

/**
 * CMS ContentInfo (RFC 5652): a content type and the [0] EXPLICIT content; the same shape serves as
 * EncapsulatedContentInfo (eContentType, eContent). Encoded with indefinite lengths so that
 * streamed content can go between header and trailer.
 */
class ContentInfo {
    public ObjectIdentifier contentType = new ObjectIdentifier();
    public TaggedValue2 content = new TaggedValue2();

    public EncodedData encode() {
        EncodedData out = new EncodedData();
        encode(out);
        return out;
    }

    void encode(EncodedData out) {
        out.open(0x30);
        out.append(contentType.getEncoded());
        if (content.inner != null) {
            out.open(content.getTag());
            out.write(content.inner);
            out.close();
        }
        out.close();
    }
}
