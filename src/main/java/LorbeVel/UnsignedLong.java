package LorbeVel;

/**
 * A 64-bit state word of a digest, read as unsigned.
 */
class UnsignedLong {
  public long value;
}
