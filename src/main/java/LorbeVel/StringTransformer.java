package LorbeVel;

/**
 * Applies a String transformation.
 */
public interface StringTransformer {
  /**
   * Returns the transformed String.
   * 
   * @param domain
   *        the message domain the text belongs to.
   * @param text
   *        the input String.
   * @return the transformed String.
   */
  public abstract String transform(String domain, String text);
}
