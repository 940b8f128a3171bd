package LorbeVel;

/**
 * An immutable pair of a {@link WindowFrameBound} and an {@link Expression2}.
 */
public final class CompositeResource {
  /**
   * Both parts are final and set once; null values are stored as given.
   */
  private final WindowFrameBound first;
  private final Expression2 second;

  /**
   * Constructs a new instance with the specified values.
   * 
   * @param lowerResourceId The first part of this pair.
   * @param upperResourceId The second part of this pair.
   */
  public CompositeResource(WindowFrameBound lowerResourceId, Expression2 upperResourceId) {
    // The lower id becomes the first part and the upper id the second.
    first = lowerResourceId;
    second = upperResourceId;
  }

  /**
   * returns the first part of this pair.
   * @return a {@link WindowFrameBound}.
   */
  public WindowFrameBound getFirst() {
    return first;
  }

  /**
   * returns the second part of this pair.
   * @return an {@link Expression2}.
   */
  public Expression2 getSecond() {
    return second;
  }
}
