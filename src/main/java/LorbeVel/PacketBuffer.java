package LorbeVel;

class PacketBuffer
{
  public EncryptionHeader header = new EncryptionHeader();
  public AlgorithmIdentifier body = new AlgorithmIdentifier();
  public byte[] payload = ConfigurableProcessor.EMPTY;

  /**
   * The header, body, payload order must match the layout of the data being read; the reader is
   * reset afterwards so it can be used again.
   */
  public void encode(DerReader reader, int length)
  {
    reader.begin(length);

    header.read(reader);

    body.decode(reader);

    payload = reader.toByteArray();

    reader.reset();
  }
}
