package LorbeVel;

/**
 * Reads one DER sequence: an integer, an optional object identifier, the column info and an octet
 * string.
 */
class ResultRecord
{
  public int rowCount = 0;
  public String rowName = null;
  public AlgorithmIdentifier columnInfo = new AlgorithmIdentifier();
  public byte[] rawData = ConfigurableProcessor.EMPTY_BYTES;

  public void readFrom(DerReader reader, int length)
  {
    reader.beginSequence(length);

    this.rowCount = reader.readInteger();
    // Tag 6 is the DER OBJECT IDENTIFIER tag. Without it, rowName stays null.
    if (reader.peekTag() == 6)
    {
      this.rowName = reader.readObjectIdentifier();
    }
    this.columnInfo.decode(reader);
    this.rawData = reader.readOctetString();

    reader.endSequence();
  }
}
