package LorbeVel;

/**
 * Holds two byte arrays in public fields, with no copying or checks.
 */
class BytePair {
  public byte[] first;
  public byte[] second;
}
