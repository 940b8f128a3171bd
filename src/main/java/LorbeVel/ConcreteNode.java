package LorbeVel;

/**
 * SEQUENCE node (tag 48) made of a header followed by a body.
 */
class ConcreteNode extends Asn1Element
  {
  HeaderElement header;
  BaseSupport body;

  public ConcreteNode()
    {
    header = new HeaderElement();
    body = new BaseSupport();
    tag = 48;
    }
  @Override
  public void encode(DerOutput encoder) throws SshException
    {
    // Children are encoded into a scratch buffer first so the whole content can be wrapped with
    // the tag and its length.
    DerOutput encoderSave = encoder;
    encoder = new DerOutput();
    header.encode(encoder);
    body.encode(encoder);
    encoder.wrap(tag);
    encoderSave.write(encoder.toByteArray());
    encoder = encoderSave;
    }
  @Override
  protected int decode(byte[] data, int offset)
    {
    offset = header.read(data, offset);
    // Decoding stops at the first invalid part and returns the offset reached so far.
    if (header.valid)
      {
      offset = body.read(data, offset);
      if (!body.valid)
        {
        return offset;
        }
      return decodeRest(data, offset);
      }
    return offset;
    }

  }
