package LorbeVel;

class FrameHeaderData {
  public String value = "";
  public byte[] payload = ByteConstants.EMPTY_BYTES;

  /**
   * Reads the string and then the bytes inside the given tag, so field order must match the
   * encoding.
   */
  public void readFrom(DerReader reader, int tag) {
    reader.beginTag(tag);
    this.value = reader.readString();
    this.payload = reader.readBytes();
    reader.endTag();
  }
}
