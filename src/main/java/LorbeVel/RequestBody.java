package LorbeVel;

/**
 * Represents the body of an object
 */
class RequestBody {
  
  /**
   * The raw data
   */
  public byte[] data;

  /**
   * The serialization context
   */
  public DefaultContext serializer;

  /**
   * Creates a new empty body
   */
  public RequestBody() {
    // A new body starts with an empty serialization context and an empty byte array, so data is
    // never null before writeTo.
    serializer = new DefaultContext();
    data = ConfigurableProcessor.EMPTY_BYTES;
  }

  /**
   * Encodes the context with the passed reader and keeps the resulting bytes
   * 
   * @param o the reader.
   */
  public void writeTo(DerWriter o) {
    // The reader's bytes are taken after the sequence is closed, so they are the whole encoding.
    o.beginSequence();
    serializer.encode(o);
    o.endSequence();
    data = o.toByteArray();
  }
}
