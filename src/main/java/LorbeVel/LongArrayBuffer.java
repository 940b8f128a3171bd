package LorbeVel;

/**
 * A simple vector of 64 bit values.
 */
public class LongArrayBuffer
{
  private int size = 0;

  private long[] counters = null;

  public LongArrayBuffer()
  {
    reset();
  }

  public void reset()
  {
    size = 0;
    counters = new long[10];
  }
}
