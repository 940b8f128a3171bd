package LorbeVel;

class NullValue extends Asn1Element
{
  public NullValue()
  {
    // Tag 5 is ASN.1 NULL.
    this.tag = '\005';
  }

  @Override
  public void writeNull(DerOutput out)
    throws SshException
  {
    out.writeTag(this.tag);
  }

  @Override
  protected int decodeNull(byte[] input, int pos)
  {
    // NULL has no content, so any nonzero length is rejected.
    if (this.length != 0) {
      throw new SshException(446, "Error decoding: malformed NULL.");
    }
    return pos;
  }
}
