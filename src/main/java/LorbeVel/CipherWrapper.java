package LorbeVel;

/**
 * Wrapper around the engine component.
 */
public class CipherWrapper implements Marker2
{
  private NtlmAuthComponent engine = null;
  private Marker listener = null;


/**
 * Default constructor.
 */
  public CipherWrapper()
  {
    this(null);
  }    

/**
 * Constructor for Marker listener registration.
 *
 * @param cb The Core listener
 */
  public CipherWrapper(Marker cb)
  {
    this(cb, null);
  }

/**
 * Constructor for Marker listener registration.
 *
 * @param cb The Core listener
 * @param cbClass A class supplying listener callbacks
 */
  public CipherWrapper(Marker cb, Object cbClass)
  {
    listener = cb;

    try
    {
      engine = new NtlmAuthComponent(this, cbClass == null ? this : cbClass);

      engine.pushToken(new byte[0]);

      engine.setLmCompatibility(3);

      engine.setUser("");

      engine.setDomain("");
    }

    catch (SshException de)
    {
    }
  }


/**
 * Passes a configuration string to the engine and returns its result.
 *
 * @param strList Configuration string
 */
  public String resolve(String strList)
  {
    try
    {
      return engine.config(strList);
    }

    catch (SshException de)
    {
      throw new RuntimeCryptoException(de);
    }
  }

}
