package LorbeVel;

class ReadableBlock {
	public int flags = 0;
	public BlockHeader header = new BlockHeader();
	public AlgorithmIdentifier body = new AlgorithmIdentifier();
	public byte[] data = ConfigurableProcessor.EMPTY_BYTES;

	/**
	 * Reads the fields in the order flags, header, body, data, all inside one DER sequence. Any
	 * other order misreads the stream.
	 */
	public void readFrom(final DerReader seq)  {
		seq.beginSequence();
		flags = seq.readInt();
		header.decode(seq);
		body.decode(seq);
		data = seq.readBytes();
		seq.endSequence();
	}
}
