package LorbeVel;

class ByteArrayList
  extends ArrayBase
{
  /**
   * Throws ClassCastException if the item at index is not a byte array.
   */
  public byte[] getBytes(int index)
  {
    return (byte[])this.items.get(index);
  }
}
