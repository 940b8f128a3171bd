package LorbeVel;

/**
 * An asymmetric algorithm a crypto provider hands out: its key, signing and verifying (of data or
 * of a hash), and the key-agreement steps. AsymmetricCryptoWrapper implements it.
 */
public interface AsymmetricAlgorithm {

    void setKey(AsnKey key) throws InvalidInputException;

    void clearKey();

    AsnKey getKey();

    void setKeySize(int keySize);

    byte[] sign(byte[] input) throws InvalidInputException;

    boolean verify(byte[] input, byte[] signature) throws InvalidInputException;

    byte[] signHash(byte[] input, boolean used, byte[] intermediateSign) throws InvalidInputException;

    boolean verifyHash(byte[] input, byte[] signature, boolean used, byte[] intermediateSign) throws InvalidInputException;

    byte[] processWithId(AsnKey key, int siteId, byte[] data, byte[] responseTime, byte[] sessionId)
        throws InvalidInputException;

    byte[] processWithLabel(AsnKey key, String logLevel, byte[] logDetail, byte[] requestTime, byte[] sessionId,
        byte[] otherInfo, byte[] extraInfo) throws InvalidInputException;
}
