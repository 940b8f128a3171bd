package LorbeVel;

/**
 * DER SEQUENCE of a header and a data block.
 */
class SerializableBlock
{
    public PayloadBuffer header;

    public byte[] data;

    public SerializableBlock()
    {
        this.header = new PayloadBuffer();
        data = new byte[0];
    }

    /**
     * Decode given DER stream.
     *
     * @param input DER stream to read from
     */
    public void readFrom(DerReader input)
    {
        input.beginSequence();


        header.decode(input);

        data = input.readBytes();

        input.endSequence();
    }

    /**
     * Write out the DER encoding.
     *
     * @param output Output stream for the DER encoding
     */
    public void writeTo(DerWriter output)
    {
        output.beginSequence();

        header.encode(output);

        output.writeOctetString(data);

        output.endSequence();
    }
}
