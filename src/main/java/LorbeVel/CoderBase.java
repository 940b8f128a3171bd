package LorbeVel;

abstract class CoderBase
{
  private Item coderInfo;
  protected SourceList inputs = new SourceList();
  protected TargetList outputs = new TargetList();
  protected String name;
  
  protected CoderBase(Item info)
  {
    setCoderInfo(info);
  }
  
  /**
   * Throws SshException when the method id has no Item entry.
   */
  protected CoderBase(long coderMethodId)
  {
    Item info = Item.forId(coderMethodId);
    if (info == null) {
      throw new SshException("Not supported coder id:" + coderMethodId);
    }
    setCoderInfo(info);
  }
  
  /**
   * Input sources are held in inputs and output targets in outputs, sized from the info's
   * inputCount and outputCount.
   */
  public void setCoderInfo(Item coderInfo)
  {
    this.coderInfo = coderInfo;
    this.outputs.setSize(coderInfo.outputCount);
    this.inputs.setSize(coderInfo.inputCount);
  }
  
  public Item getCoderInfo()
  {
    return this.coderInfo;
  }
  
  public void setInput(int index, StreamSource pin)
  {
    this.inputs.set(index, pin);
  }
  
  public void setOutput(int index, StreamTarget pout)
  {
    this.outputs.set(index, pout);
  }
  
  public StreamTarget getOutput(int index)
  {
    return this.outputs.get(index);
  }
  
  public StreamSource getInput(int index)
  {
    return this.inputs.get(index);
  }
  
  public abstract void initialize()
    throws SshException;
  
  /**
   * A target that declares an expected size above zero must have received at least that many
   * bytes; zero or negative means unchecked.
   */
  public void validateSizes()
  {
    for (int i = 0; i < this.outputs.size(); i++)
    {
      StreamTarget outStream = this.outputs.get(i);
      long msize = outStream.getExpectedSize();
      if ((msize > 0L) && (outStream.getSize() < msize)) {
        throw new SshException("Code error");
      }
    }
  }
  
  public void setHeader(byte[] header) {}
  
  public boolean isFilter()
  {
    return false;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  /**
   * Falls back to 1 only if outputs is null, which the field initialiser never leaves it.
   */
  public int getOutputCount()
  {
    if (this.outputs != null) {
      return this.outputs.size();
    }
    return 1;
  }
  
  /**
   * Returns null for ids with no coder, so callers must check the result.
   */
  public static CoderBase createCoder(Item coder, boolean encoder)
  {
    CoderBase c = null;
    if (196865L == coder.id) {
      c = encoder ? new StreamEncoder() : new StreamCopier();
    } else if (33L == coder.id) {
      c = encoder ? new StreamCoder() : new Lzma2Decoder();
    } else if (197633L == coder.id) {
      // no coder is available for this method id
      return null;
    } else if (50528515L == coder.id) {
      c = new FilterCoder(encoder, coder);
    } else if (3L == coder.id) {
      c = new FilterCoder(encoder, coder);
    } else if (262658L == coder.id) {
      c = new BZip2Coder(encoder);
    } else if (0L == coder.id) {
      c = new CopyCoder();
    } else if (262408L == coder.id) {
      c = new StreamCopyTask(encoder);
    } else if (116459265L == coder.id) {
      c = new AesStreamCipher(encoder);
    } else {
      return null;
    }
    if (c != null)
    {
      Item info = coder.info;
      // Uses the Item's info rather than the Item itself as the coder's descriptor.
      c.setCoderInfo(info);
    }
    return c;
  }
}
