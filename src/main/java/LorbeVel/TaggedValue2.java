package LorbeVel;

/**
 * Wraps one inner element in an explicit tag, 160 by default.
 */
class TaggedValue2 extends Asn1Element
{
  Asn1Element inner = null;

  public TaggedValue2() {
    // context-specific constructed tag [0]
    this.tag = 160;
  }

  public TaggedValue2(int tag) {
    this.tag = tag;
  }

  @Override
  public void encode(DerOutput output)
    throws SshException
  {
    DerOutput innerOutput = new DerOutput();

    // The inner element is encoded first, so the tag header can be written with the full length.
    this.inner.encode(innerOutput);
    innerOutput.wrap(this.tag);
    output.append(innerOutput.toByteArray());
  }

  @Override
  public int decode(byte[] data, int offset)
    throws SshException
  {
    // A finished element consumes no more bytes, so repeated calls are harmless.
    if (this.complete)
    {
      return offset;
    }
    int position = super.decode(data, offset);

    if (this.inner == null) {
      this.inner = new Asn1Element();
    }

    position = this.inner.decode(data, position);

    // Decoding may stop partway when data runs out; the position is returned so the caller can
    // resume.
    if (!this.inner.complete) {
      return position;
    }

    return finish(data, position);
  }

  /**
   * Like decode, but the caller supplies the inner element type. It is used only when no inner
   * element is set yet.
   */
  public int decodeWith(byte[] data, int offset, Asn1Element element)
    throws SshException
  {
    int position = super.decode(data, offset);

    if (this.inner == null) {
      this.inner = element;
    }
    if (!this.inner.complete) {
      position = this.inner.decode(data, position);

      if (!this.inner.complete) {
        return position;
      }
    }
    return finish(data, position);
  }

  @Override
  protected int decodeContent(byte[] data, int offset)
  {
    // The content is the inner element, which is decoded separately.
    return offset;
  }
}
