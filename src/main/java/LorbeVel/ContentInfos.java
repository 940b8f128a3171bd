package LorbeVel;

class ContentInfos
   extends BlockSequence
{

	public ContentInfos()
	{
		// 48 is 0x30, the DER tag for a constructed SEQUENCE.
		this.tag = 48;
	} // End ContentInfos()

	@Override
	public void writeTo(DerOutput out)
		throws SshException
	{
		DerOutput inner = new DerOutput();
		// Every child must be a ContentInfoParser. Any other element aborts with error 222 before
		// out is written.
		for (int i = 0; i < this.blocks.size(); i++)
		{
			if (!(this.blocks.get(i) instanceof ContentInfoParser))
			{
				throw(new SshException(222,
					"Type validation error in ContentInfos."));
			} // End if
			((ContentInfoParser) this.blocks.get(i)).writeTo(inner);
		} // End for

		// The tag is added only after all children are written to inner.
		inner.writeTag(this.tag);
		out.write(inner.toByteArray());
	} // End writeTo(DerOutput)

	@Override
	protected Asn1Element createBlock()
	{
		return (new ContentInfoParser());
	} // End createBlock()

} // End ContentInfos
