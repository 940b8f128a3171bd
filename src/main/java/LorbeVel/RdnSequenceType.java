package LorbeVel;

/**
 * RDNSequence block whose children must all be RdnType.
 */
class RdnSequenceType
    extends BlockSequence
{
    public RdnSequenceType()
    {
        // Sets tag 49 for this block.
        tag = 49;
    }

    // Encodes this block and all of its children in DER format
    // into an output buffer.
    @Override
    public void encode(DerOutput buffer)
        throws SshException
    {
        // Allocate buffers for the encoded form.
        DerOutput buff = new DerOutput();

        // Encode the children.
        for (int i = 0; i < blocks.size(); i++)
        {
            // Any child that is not an RdnType aborts the whole encoding with error 222.
            if (blocks.get(i) instanceof RdnType)
                ((RdnType)blocks.get(i)).encode(buff);
            else
                throw new SshException(
                    222,
                    "Type validation error in RDNSequence.");
        }

        // Add the encoded header to the buffer.
        buff.addHeader(tag);
        // The children are encoded into a separate buffer first so the header can carry their
        // total length.
        buffer.write(buff.toByteArray());
    }

    @Override
    protected Asn1Element createBlock()
    {
        return new RdnType();
    }
}
