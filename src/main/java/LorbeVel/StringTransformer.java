package LorbeVel;

/**
 * Applies a String transformation.
 */
public interface StringTransformer {
  /**
   * Returns the transformed String.
   * 
   * @param value
   *        the input String.
   * @param param1
   *        the first parameter.
   * @return the transformed String.
   */
  public abstract String transform(String value, String param1);
}
