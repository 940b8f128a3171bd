package LorbeVel;

/**
 * Wraps the functions of an asymmetric algorithm.
 */
public class AsymmetricCryptoWrapper implements AsymmetricAlgorithm
{

  AsymmetricEngine engine = new AsymmetricEngine();

  @Override
  public void setKey(AsnKey key)
  throws InvalidInputException
  {
    // Setting a key replaces the engine with a fresh one, so any earlier key size or generator
    // state is discarded.
    this.engine = new AsymmetricEngine();
    this.engine.setKey(key);
  }

  @Override
  public void clearKey()
  {
    // Clears the key material held by the engine. The engine itself is kept.
    this.engine.getKey().clear();
  }

  @Override
  public AsnKey getKey()
  {
    return this.engine.getKey();
  }


  /**
   * Initializes the generator for keySize and returns the key produced by generateKey(true).
   */
  public AsnKey generateKeyPair(int keySize)
  throws InvalidInputException
  {
    this.engine.initGenerator(keySize);
    AsnKey key = this.engine.generateKey(true);
    return key;
  }

  @Override
  public void setKeySize(int keySize)
  {
    this.engine.setKeySize(keySize);
  }

  @Override
  public byte[] sign(byte[] input)
  throws InvalidInputException
  {
    return this.engine.sign(input);
  }

  @Override
  public boolean verify(byte[] input, byte[] signature)
  throws InvalidInputException
  {
    return this.engine.verify(input, signature);
  }

  @Override
  public byte[] signHash(byte[] input, boolean used, byte[] intermediateSign)
  throws InvalidInputException
  {
    return this.engine.signHash(input, used, intermediateSign);
  }

  @Override
  public boolean verifyHash(byte[] input, byte[] signature, boolean used, byte[] intermediateSign)
  throws InvalidInputException
  {
    return this.engine.verifyHash(input, signature, used, intermediateSign);
  }

  @Override
  public byte[] processWithId(AsnKey key, int siteId, byte[] data, byte[] responseTime, byte[] sessionId)
  throws InvalidInputException
  {
    return this.engine.processWithId(key, siteId, data, responseTime, sessionId);
  }

  @Override
  public byte[] processWithLabel(AsnKey key, String logLevel, byte[] logDetail, byte[] requestTime, byte[] sessionId, byte[] otherInfo, byte[] extraInfo)
  throws InvalidInputException
  {
    return this.engine.processWithLabel(key, logLevel, logDetail, requestTime, sessionId, otherInfo, extraInfo);
  }
}
