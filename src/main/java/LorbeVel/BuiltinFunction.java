package LorbeVel;

/**
 * A built-in function of one argument that the engine may compute over a group of rows: as an
 * aggregate its per-row value is only the input the grouping collects.
 */
public abstract class BuiltinFunction extends AbstractFunction {
  private final boolean aggregate;

  protected BuiltinFunction(String name, int resultType, boolean aggregate) {
    super(name, resultType, 1, 1);
    this.aggregate = aggregate;
  }

  @Override
  public boolean isAggregate() {
    return this.aggregate;
  }
}
