package LorbeVel;

/**
 * An OCTET STRING element. Its octets are kept in octets, also read as value; size holds the tag
 * (4, or for example 0x80 for an implicitly tagged [0] string); valid is set once it is decoded.
 */
class BaseSupport extends Asn1Element {
  byte[] octets = new byte[0];
  byte[] value = new byte[0];
  boolean valid;
  protected int size = 4;

  @Override
  public void encode(DerOutput out) throws SshException {
    byte[] v = this.octets != null && this.octets.length > 0 ? this.octets : this.value;
    out.writeElement(v == null ? new byte[0] : v, this.size);
  }

  /** Decodes the element at offset; returns the offset after it (valid tells whether it was complete). */
  public int read(byte[] data, int offset) {
    int end = decode(data, offset);
    if (this.complete) {
      this.octets = this.content;
      this.value = this.content;
      this.valid = true;
    }
    return end;
  }

  /** Decodes one whole element. */
  public void parse(byte[] data) {
    read(data, 0);
    if (!this.valid) throw new SshException(446, "Error decoding: incomplete octet string.");
  }
}
