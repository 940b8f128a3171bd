package LorbeVel;

/**
 * Holds a name, a tag and a UTF8-encoded value.
 *
 */
class EncodedBuffer {

  private String name;
  private TextBuffer writer = new TextBuffer();
  private String tag;

  public EncodedBuffer(String name, String value)
      throws ODataException {
    // Without a tag, the tag is the empty string, not null.
    this(name, value, "");
  }

  /**
   * Creates a buffer holding the UTF8-encoded value.
   */
  public EncodedBuffer(String name, String value, String tag)
      throws ODataException {
    this.name = name;
    this.writer.setEncoding("UTF8");
    this.writer.write(value);
    this.tag = tag;
  }

  public String getName() {
    return this.name;
  }

  public String readAll() throws ODataException {
    return this.writer.readString();
  }

  /**
   * Takes an offset and a length, converted to an end index for getBytes; for example off 4 and
   * len 3 give bytes 4 to 7.
   */
  public byte[] slice(int off, int len) {
    return this.writer.getBytes(off, off+len);
  }

  public int size() {
    // Size of the encoded content, as reported by the buffer.
    return this.writer.length();
  }

  public String getTag() {
    return this.tag;
  }
}
