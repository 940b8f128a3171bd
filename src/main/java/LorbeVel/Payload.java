package LorbeVel;

/**
 * A sequence holding an algorithm identifier followed by an octet string.
 */
class Payload {
    public AlgorithmIdentifier header;
    public byte[] value;

    public Payload() {
        header = new AlgorithmIdentifier();
        value = ConfigurableProcessor.EMPTY_BYTES;
    }

    /**
     * The reads must follow the encoding order: the header, then the octet string.
     */
    public void readFrom(DerReader r) {
        r.beginSequence();
        header.decode(r);
        value = r.readOctetString();
        r.endSequence();
    }

    public void writeTo(DerWriter w) {
        w.beginSequence();
        header.encode(w);
        w.writeOctetString(value);
        w.endSequence();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Payload))
            return false;
        Payload p = (Payload) o;
        // Only the algorithm and the value bytes are compared. A null header algorithm here would
        // throw.
        return p.header.algorithm.equals(header.algorithm) &&
                StringUtil.bytesEqual(p.value, value);
    }
}
