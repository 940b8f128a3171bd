package LorbeVel;

/**
 * Per-digest working state: a 64-byte block buffer plus one UnsignedLong per state word.
 */
class DigestBuffer
{
  public byte[] key = null;
  public byte[] block = new byte[64];
  public int blockOffset = 0;
  public int blockLength = 0;
  public UnsignedLong[] states;

  public DigestBuffer(int digits) {
    this.states = new UnsignedLong[digits];
    for (int i = 0; i < digits; i++)
      this.states[i] = new UnsignedLong();
  }
}
