package LorbeVel;

/**
 * How a source fetches a query in slices. A source's evaluation hands the strategy for a table in
 * its slice map; each kind of strategy accepts only its own slicing type.
 */
public abstract class SlicingStrategy {

  public enum SlicingType {
    TimeSpan,
    Restriction
  }

  private final boolean immediate;

  /**
   * @param type the slicing type the strategy is made for; checked by the strategy itself
   * @param immediate whether each slice is run as soon as it is built
   */
  protected SlicingStrategy(SlicingType type, boolean immediate) {
    checkSlicingType(type);
    this.immediate = immediate;
  }

  /** Throws when the strategy cannot slice by the given type. */
  protected abstract void checkSlicingType(SlicingType type);

  /** Whether each slice is run as soon as it is built, instead of after all of them. */
  public boolean isImmediate() {
    return immediate;
  }
}
