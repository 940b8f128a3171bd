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

  /** The value is fixed when the row is made: setting another one is rejected. */
  public void setValue(Object value)
  {
    rejectValue(value);
  }

  public void rejectValue(Object value)
  {
    Preconditions.check(false, "The value of this row cannot be changed");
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
