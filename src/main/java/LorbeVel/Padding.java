package LorbeVel;

class Padding extends QuicFrame {
  public int size;

  public Padding() {
    size = 1;
    this.frameType = 0;
  }

  public Padding(int paramSize) {
    size = paramSize;
    frameType = 0;
  }

  @Override
  public boolean hasContent() {
    return false;
  }

  /**
   * Consumes every consecutive zero byte from the current position and records how many there
   * were; a non-zero byte or the buffer end stops it, so size may be 0.
   */
  @Override
  public void read(VarLengthIntBuffer buf) {
    int start = buf.getPosition();
    int size = start;
    while (size < buf.getLength()) {
      if (buf.getByte(size) == 0) {
        size++;
        continue;
      }

      break;
    }

    buf.seek(size);
    this.size = size - start;
  }

  @Override
  public void write(VarLengthIntBuffer buf) {
    // New Java byte arrays are already zeroed, so the loop only restates that.
    byte[] array = new byte[size];
    for (int i = 0; i < array.length; ++i) {
      array[i] = 0;
    }
    buf.writeBytes(array);
  }

  @Override
  public String toString() {
    return "PADDING: (" + size + ")";
  }

}
