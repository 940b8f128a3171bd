package LorbeVel;

/**
 * HTTP/3 HEADERS data
 */
class Http3Headers extends BinaryBlock {
  /**
   * Marks the block with a timestamp of 1 at construction.
   */
  public Http3Headers() {
    timestamp = 1;
  }

  public byte[] getBytes() {
    return data;
  }

  public void setBytes(byte[] value) {
    setDataSafe(value);
  }

  @Override
  public String toString() {
    StringBuilder ret = new StringBuilder();

    // Dumps the whole encoded field section as hex, so output grows with the header size.
    ret.append("[Http3.Headers] Length(" + data.length
        + "), EncodedFieldSection(" + ByteUtil.toHex(data) + ")");

    return ret.toString();
  }
}
