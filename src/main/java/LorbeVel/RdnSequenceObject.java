package LorbeVel;

/**
 * Encodes an RDN sequence.
 */

class RdnSequenceObject extends BlockSequence
{
    /**
     * Creates a new RdnSequenceObject object.
     */
    public RdnSequenceObject()
    {
        // 48 is the DER tag for a constructed SEQUENCE.
        this.tag = 48;
    }

    @Override
    public void encode( DerOutput out ) throws SshException
    {
        DerOutput taggedAndCriticalSequence = new DerOutput();

        // Every block must be an RDN type; encoding stops at the first one that is not.
        for ( int i = 0; i < blocks.size(); i++ )
        {
            if ( !(blocks.get( i ) instanceof RdnSequenceType) )
            {
                throw new SshException( 222,
                                        "Type validation error in RDNSequence." );
            }

            ((RdnSequenceType)blocks.get( i )).encode( taggedAndCriticalSequence );
        }

        // The contents are wrapped with the sequence tag only after all blocks are written, so the
        // length prefix covers all of them.
        taggedAndCriticalSequence.wrap( tag );
        out.write( taggedAndCriticalSequence.toByteArray() );
    }

    @Override
    protected Asn1Element createBlock()
    {
        return new RdnSequenceType();
    }

}
