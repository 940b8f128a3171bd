package LorbeVel;

/**
 * A range of legal lengths in bits (tag lengths of AEAD ciphers).
 */
class LengthRange extends IntRange {
  LengthRange(int min, int max, int step) {
    super(min, max, step);
  }
}
