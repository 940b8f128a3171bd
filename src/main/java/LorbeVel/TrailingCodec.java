package LorbeVel;

/**
 * The values of an attribute: a SET (tag 49) of elements of any type, the part that follows the
 * attribute's type in ChainedCodec.
 */
class TrailingCodec extends BlockSequence {
    public TrailingCodec() {
        tag = 49;
    }

    /** Adds a value to the set. */
    public void add(Asn1Element value) {
        addBlock(value);
    }

    @Override
    public void encode(DerOutput out) throws SshException {
        DerOutput values = new DerOutput();
        for (int i = 0; i < blocks.size(); i++)
            ((Asn1Element) blocks.get(i)).encode(values);
        values.wrapWithTag(tag);
        out.writeRaw(values.toByteArray());
    }

    @Override
    protected Asn1Element createBlock() {
        return new Asn1Element();
    }
}
