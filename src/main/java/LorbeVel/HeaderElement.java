package LorbeVel;

/**
 * The element that leads a sequence, ahead of its body: any element, kept and written back as its
 * tag and content octets; valid is set once it is decoded.
 */
class HeaderElement extends Asn1Element {
  boolean valid;

  /** Decodes the element at offset; returns the offset after it (valid tells whether it was complete). */
  public int read(byte[] data, int offset) {
    int end = decode(data, offset);
    this.valid = this.complete;
    return end;
  }
}
