package LorbeVel;

/**
 * A range of legal key, block or tag sizes in bits.
 */
class SizeRange extends LengthRange {
  SizeRange(int min, int max, int step) {
    super(min, max, step);
  }
}
