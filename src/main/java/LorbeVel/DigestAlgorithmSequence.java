package LorbeVel;

/**
 * A sequence of DigestAlgorithmIdentifiers.
 */
class DigestAlgorithmSequence extends BlockSequence
{
    /**
     * Create an empty container.
     */
    public DigestAlgorithmSequence()
    {
		super();

		// Tag 49 is written by wrap() around the encoded blocks.
		tag = 49;
    }


    @Override
    public void encode(DerOutput modulus) throws SshException
    {
		DerOutput output = new DerOutput();

		// Every block must be a Placeholder; the first other type aborts encoding with error 222,
		// and nothing is written to the output.
		for (int i = 0; i < blocks.size(); i++)
		{
		    if (!(blocks.get(i) instanceof Placeholder))
		    {
				throw new SshException(222, "Type validation error in DigestAlgorithmIdentifiers.");
		    }
		    ((Placeholder)blocks.get(i)).encode(output);
		}

		output.wrap(tag);
		modulus.write(output.toByteArray());
    }

    @Override
    protected Asn1Element createBlock()
    {
		return new Placeholder();
    }

}
