package LorbeVel;

/**
 * A pair of two objects.
 */
public class ValuePair extends EdiTranslator {
  /**
   * The key and the value are passed to the base pair, and component type 0 is set.
   */
  public ValuePair(Object key, Object value) {
    super(key, value);
    setComponentType(0);
  }
}
