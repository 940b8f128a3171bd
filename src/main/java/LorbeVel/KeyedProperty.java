package LorbeVel;

/**
 * A property of an entity type together with the time check column it was resolved to.
 */
public class KeyedProperty {
  public final TimeCheckColumn column;
  public final ItemNameComparator property;

  public KeyedProperty(TimeCheckColumn column, ItemNameComparator property) {
    this.column = column;
    this.property = property;
  }
}
