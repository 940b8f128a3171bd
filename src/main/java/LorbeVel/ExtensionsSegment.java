package LorbeVel;

/**
 * Tag 48 (0x30) is the DER SEQUENCE tag.
 */
class ExtensionsSegment extends BlockSequence {
    public ExtensionsSegment() {
        tag = 48;
    }

    @Override
    public void encode(DerOutput out) throws SshException {
        // The children are encoded into a separate buffer first, so that the length of the whole
        // sequence is known before the tag wraps it.
        DerOutput tempOut = new DerOutput();
        for (int i = 0; i < blocks.size(); i++) {
            // Every block must be an Asn1Element. Any other block aborts the encoding with code
            // 222.
            if (!(blocks.get(i) instanceof Asn1Element))
                throw new SshException(222, "Type validation error in Extensions.");
            ((Asn1Element) blocks.get(i)).encode(tempOut);
        }
        tempOut.wrapWithTag(tag);
        out.writeRaw(tempOut.toByteArray());
    }

    @Override
    protected Asn1Element createBlock() {
        return new Asn1Element();
    }
}
