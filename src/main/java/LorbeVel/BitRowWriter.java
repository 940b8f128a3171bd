package LorbeVel;

/**
 * Sets the bits of a row starting at the given offset.
 */
public interface BitRowWriter extends EventSink {
  void setRow(int row, int offset, boolean[] bits);
}
