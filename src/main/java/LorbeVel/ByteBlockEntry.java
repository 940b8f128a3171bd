package LorbeVel;

/**
 * Holds a sequence with an optional leading [0] block and a value block, written back in the same
 * order.
 */
class ByteBlockEntry
{
  public byte[] tag = null;
  /**
   * The value starts empty and not null, so write always has bytes to emit.
   */
  public byte[] value = ByteConstants.EMPTY_BYTES;

  public void read(DerReader reader, int type)
  {
    reader.enterSequence(type);
    // the first block is only present under context-specific tag [0]
    if (reader.peekTag() == 160) {
      this.tag = reader.readBytes();
    }
    this.value = reader.readBytes();
    reader.exitSequence();
  }

  public void write(DerWriter packet, int type) {
    packet.beginSequence(type);
    if (this.tag != null) {
      packet.writeBytes(this.tag);
    }
    packet.writeBytes(this.value);
    packet.endSequence();
  }
}
