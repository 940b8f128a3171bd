package LorbeVel;

/**
 * A range of legal sizes in bits: min to max in steps of step (a step of 0 allows min and max only).
 */
class IntRange {
  private final int min;
  private final int max;
  private final int step;

  IntRange(int min, int max, int step) {
    this.min = min;
    this.max = max;
    this.step = step;
  }

  public int getMin() {
    return this.min;
  }

  public int getMax() {
    return this.max;
  }

  public int getStep() {
    return this.step;
  }
}
