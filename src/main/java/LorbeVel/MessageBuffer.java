package LorbeVel;

/**
 * Growable byte buffer where size and position advance together, so writes always append.
 */
public class MessageBuffer {

  protected byte[] buffer = ConfigurableProcessor.EMPTY_BYTES;
  protected int size = 0;
  protected int position = 0;
  protected static ZlibCompressor compressor = null;

  static {
    try {
      compressor = new ZlibCompressor();
    } catch (Exception ex) {
    }
  }

  /**
   * With a header, four placeholder bytes are reserved at the start for writeHeader to overwrite
   * later.
   */
  MessageBuffer(boolean includeHeader) {
    if (includeHeader) {
      byte[] header = new byte[4];
      write(header);
    }
    else {
      buffer = ConfigurableProcessor.EMPTY_BYTES;
    }
  }

  public byte[] getBuffer() {
    return buffer;
  }

  /**
   * Assumes the four header bytes are present; without a header the result is negative.
   */
  public int getPayloadLength() {
    return size - 4;
  }

  public byte[] toByteArray() {
    if (size == buffer.length) {
      return buffer;
    }
    return StringUtil.copyOf(buffer, 0, size);
  }

  /**
   * The length field holds only the low 24 bits of buffer.length, e.g. 300 gives 00 01 2C; larger
   * buffers lose their high bits.
   */
  public void writeHeader() throws SshException {
    byte[] header = new byte[4];
    header[0] = (byte) 16;
    header[1] = (byte) ( (buffer.length & 0xff0000) >> 16);
    header[2] = (byte) ( (buffer.length & 0xff00) >> 8);
    header[3] = (byte) (buffer.length & 0xff);
    for (int i = 0; i < header.length; i++) {
      buffer[i] = header[i];
    }
  }

  /**
   * Grows to exactly the needed size with no extra slack, so a run of small writes copies the
   * array each time.
   */
  protected void ensureCapacity(int length) {
    int increaseSize = size + length - buffer.length;
    if (increaseSize > 0) {
      byte[] tempBuffer = new byte[size + increaseSize];
      System.arraycopy(buffer, 0, tempBuffer, 0, this.size);
      buffer = tempBuffer;
    }
  }

  public void write(byte[] source) {
    write(source, 0, source.length);
  }

  public void write(byte[] source, int offset, int length) {
    ensureCapacity(length);

    //Always expect the buffer to be long enough to append the source data.
    System.arraycopy(source, offset, buffer, this.position, length);
    this.position += length;
    this.size += length;
  }

  public void writeVarchar(String val) {
    byte[] bytes = StringUtil.toBytes(val);
    ensureCapacity(bytes.length);
    write(bytes);
  }

  /**
   * Pads with trailing spaces to exactly length characters; a longer value is rejected rather than
   * cut.
   */
  public void writeFixedString(String value, int length, String name) throws SshException {
    if (value.length() > length) {
      throw new SshException(202, name + " is too long.  Must be no larger than " + length + " characters.");
    }
    while (value.length() < length) {
      value += " ";
    }
    writeVarchar(value);
  }

  /**
   * Write a zero-prefixed number
   */
  public void writeFixedNumber(long value, int length, String name) throws SshException {
    String digits = value + "";
    if (digits.length() > length) {
      throw new SshException(202, name + " value is too large.");
    }
    while (digits.length() < length) {
      digits = "0" + digits;
    }
    writeVarchar(digits);
  }

  public void writeInt8(int val) {
    writeByte( (byte) val);
  }

  public void writeByte(byte val) {
    ensureCapacity(1);
    this.buffer[position++] = val;
    this.size++;
  }

  /**
   * Combines two bytes big-endian into 0..65535, e.g. 0x01, 0xFF gives 511.
   */
  public static int toUnsignedShort(byte byte0, byte byte1) {
    return (byte0 & 255) << 8 | byte1 & 255;
  }
}
