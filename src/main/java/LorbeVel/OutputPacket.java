package LorbeVel;

/**
 * Holds an algorithm identifier and the payload bytes that follow it.
 */
class OutputPacket {
  /**
   * The algorithm identifier.
   */
  public AlgorithmIdentifier buffer = new AlgorithmIdentifier();

  /**
   * The payload bytes.
   */
  public byte[] payload = ConfigurableProcessor.EMPTY_BYTES;

  /**
   * Reads the fields of this type from the reader.
   *
   * @param reader the reader.
   */
  public void readFrom(DerReader reader) {
    // Expects a DER sequence holding the algorithm identifier followed by the payload bytes, in
    // that order.
    reader.startSequence();
    buffer.decode(reader);
    payload = reader.readBytes();
    reader.endSequence();
  }

}
