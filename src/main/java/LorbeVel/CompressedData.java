package LorbeVel;

/**
 * CMS CompressedData (RFC 3274): version 0, the compression algorithm and the encapsulated
 * content; encoded with indefinite lengths (see ContentInfo).
 */
class CompressedData extends Asn1Element {
    public AlgorithmIdentifier compressionAlgorithm = new AlgorithmIdentifier();
    public ContentInfo encapContentInfo = new ContentInfo();

    void encode(EncodedData out) {
        out.open(0x30);
        out.append(new byte[] { 2, 1, 0 });
        out.append(compressionAlgorithm.getEncoded());
        encapContentInfo.encode(out);
        out.close();
    }
}
