package LorbeVel;

/**
 * HTTP/3 DATA frame (type 0): a piece of the message body.
 */
class Http3Data extends BinaryBlock {
  public Http3Data() {
    timestamp = 0;
  }

  public byte[] getBytes() {
    return data;
  }

  public void setBytes(byte[] value) {
    setDataSafe(value);
  }

  @Override
  public String toString() {
    return "[Http3.Data] Length(" + data.length + ")";
  }
}
