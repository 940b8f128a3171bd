package LorbeVel;

class RunningAverage extends ValueBase {

  /**
   * Constructor
   *
   * @param sum The initial value
   */
  public RunningAverage(double sum) {
    super(sum);
  }

  @Override
  protected void initialize() {
  }

  @Override
  protected ValueBase copy() {
    return new RunningAverage((Double)getValue());
  }

  public void updateAverage(int count, boolean reset, boolean keepAveraging) {
    if (reset) {
      clear();
    }

    if (keepAveraging) {
      long sum = getTotal();
      // Divides by count minus one; for example sum 10 and count 5 give 2.5, and a count of 0 or 1
      // gives 0.0.
      setValue(Double.valueOf((count <= 1) ? 0.0 : ( (double) sum / (count - 1))));
    }

    notifyChanged();
  }
}
