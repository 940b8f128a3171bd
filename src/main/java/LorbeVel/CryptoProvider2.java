package LorbeVel;

/**
 * Keyed by a DsaKeyPacket; process and verify reject bad input with InvalidInputException.
 */
public interface CryptoProvider2
{
  void setKey(DsaKeyPacket key) throws InvalidInputException;

  void reset();

  DsaKeyPacket getKey();

  byte[] process(byte buffer[], String algorithm, int flags) throws InvalidInputException;

  boolean verify(byte buffer[], byte hash[], String algorithm) throws InvalidInputException;
}
