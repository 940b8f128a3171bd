package LorbeVel;

class WritableBlock {

	public WritableHeader header = new WritableHeader();
	public AlgorithmIdentifier metadata = new AlgorithmIdentifier();
	public byte[] body = ConfigurableProcessor.EMPTY_BYTES;

	/**
	 * The body is taken as raw bytes, unlike ReadableBlock, which reads an encoded byte value.
	 */
	public void readFrom(final DerReader seq)  {
		seq.beginSequence();
		header.decode(seq);
		metadata.decode(seq);
		body = seq.readRawBytes();
		seq.endSequence();
	}

	/**
	 * Writes the fields in the same order readFrom reads them, so a written block reads back field
	 * for field.
	 */
	public void writeTo(final DerWriter seq)  {
		seq.beginSequence();
		header.encode(seq);
		metadata.encode(seq);
		seq.writeRawBytes(body);
		seq.endSequence();
	}
}
