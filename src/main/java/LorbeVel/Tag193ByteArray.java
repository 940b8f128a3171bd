package LorbeVel;

class Tag193ByteArray
  extends BaseStats
{
  public Tag193ByteArray()
  {
    setData(toBytes(116L));
    setTag(193);
  }
  
  @Override
  public byte[] encode()
  {
    // the tag depends on whether the data fits in 255 bytes
    setTag(getData().length <= 255 ? 193 : 209);
    return super.encode();
  }
}
