package LorbeVel;

/**
 * Carries an index alongside the value; -99 marks that no index was given.
 */
public class IndexedValue2 extends DialectConstants implements Row
{
  private int index;

  public IndexedValue2(Object value)
  {
    this(value, -99, false);
  }

  public IndexedValue2(Object value, int index, boolean nullable)
  {
    super(value, nullable);
    this.index = index;
  }

  @Override
  public int getIndex()
  {
    return this.index;
  }

  /**
   * Copies the value under a new index and nullability; a null value is rejected.
   */
  protected IndexedValue2 withIndex(int i, boolean nullable)
  {
    Preconditions.check(!isNull(), "When copied, the value must be not null");
    return new IndexedValue2(getValue(), i, nullable);
  }
}
