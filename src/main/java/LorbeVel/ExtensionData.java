package LorbeVel;

/**
 * A tagged element of a certificate extension that is kept as its DER encoding.
 */
class ExtensionData {
  public byte[] encoded = ConfigurableProcessor.EMPTY_BYTES;

  /** Reads the next element, which must have the given tag. */
  public void readFrom(DerReader reader, int tag) {
    if (reader.peekTag() != tag)
      throw new SshException(446, "Error decoding: expected tag " + tag + " but found " + reader.peekTag() + ".");
    this.encoded = reader.readRawBytes();
  }
}
