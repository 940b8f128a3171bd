package LorbeVel;

/**
 * SHA384 hash algorithm.
 */
public class Sha384Hash extends KeyedHash
{
  /**
   * @throws InvalidInputException Exception.
   */
  public Sha384Hash() throws InvalidInputException
  {
    this(null);
  }

  /**
   * Initialization with optional key.
   *
   * @param key key. Can be empty.
   *
   * @throws InvalidInputException Exception.
   */
  public Sha384Hash(byte[] key) throws InvalidInputException
  {
    super("SHA384", key);
  }
}
