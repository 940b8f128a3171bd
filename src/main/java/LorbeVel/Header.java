package LorbeVel;

/**
 * Represents a single header
 */
public class Header {
  /**    The possible types of header    */
  public enum HeaderType {

    /**    The headers of an embedded request    */
    EMBEDDED_REQUEST,

    /**    A part in a multi-part body has its own headers    */
    MIME_PART;
  }

  private final String name;
  private final String value;
  /**
   * The type is never changed after construction, so every header reports EMBEDDED_REQUEST.
   */
  private HeaderType type = HeaderType.EMBEDDED_REQUEST;

  /**
   * Initialise a header.
   *
   * @param name the name
   * @param value the value
   */
  public Header(final String name, String value) {
    this.name = name;
    this.value = value;
  }

  /**
   * Get the header type
   *
   * @return the header type
   */
  public HeaderType getType() {
    return this.type;
  }

  /**
   * Get the header name
   *
   * @return the header name
   */
  public String getName() {
    return this.name;
  }

  /**
   * Get a human-readable description of this header
   *
   * @return the description of this header
   */
  public String describe() {
    return this.name + ": " + this.value;
  }

  /**
   * Determine if this object is equal to another object
   *
   * @param o the other object
   * @return true if they are equal
   */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Header)) {
      return false;
    }
    Header other = (Header) o;

    return StringUtils.equalsIgnoreCase(this.name, other.getName());
  }

  /**
   * Computes a hash code for this object
   *
   * @return the hash code
   */
  @Override
  public int hashCode() {
    // Must match equals: the hash is taken from the case-normalized name, so headers differing
    // only in case hash alike.
    return (this.name == null ? 0 : StringUtils.normalizeCase(name).hashCode());
  }
}
