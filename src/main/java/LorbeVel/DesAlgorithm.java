package LorbeVel;

/**
 * Single-DES block cipher algorithm (legacy).
 * <p>
 * <b>Security Note:</b> DES is cryptographically weak.
 * 
 */
public class DesAlgorithm extends BaseTask {
    /**
     * Constructs a new DES algorithm with default settings.
     */
    public DesAlgorithm() {
        // Single DES size ranges
        keySizeRanges = new SizeRange[] { new SizeRange(64, 64, 0) };
        // DES uses 64-bit keys, blocks and IVs, so initKey and initIv each generate 64 / 8 = 8
        // random bytes.
        blockSizeRanges = new SizeRange[] { new SizeRange(64, 64, 0) };

        ivSize = 64; // IV size in bits
        blockSize = 64;

        keySize = 64; // Key size in bits

        rounds = 1;
        counter = 1;
    }

    /**
     * Creates a new decryptor instance.
     * 
     * @param key  the key to use
     * @param iv   the IV to use
     * @return      a new decryptor instance
     * @throws InvalidInputException if DES is not enabled
     */
    @Override
    public ByteTransform newDecryptor(final byte[] key, final byte[] iv) throws InvalidInputException {
        // Both directions refuse to build a cipher unless ConfigurableProcessor.desAllowed is set.
        if (!ConfigurableProcessor.desAllowed) {
            throw new InvalidInputException("DES is deprecated.");
        }

        return new KeyedBlockDecipher(key, iv, rounds, counter, blockSize);
    }

    /**
     * Creates a new encryptor instance.
     * 
     * @param key  the key to use
     * @param iv   the IV to use
     * @return      a new encryptor instance
     * @throws InvalidInputException if DES is not enabled
     */
    @Override
    public ByteTransform newEncryptor(final byte[] key, final byte[] iv) throws InvalidInputException {
        if (!ConfigurableProcessor.desAllowed) {
            throw new InvalidInputException("DES is deprecated.");
        }

        return new KeyedBlockCipher(key, iv, rounds, counter, blockSize);
    }

    /**
     * Generate a new random key.
     * Overrides the default so it can check key strength
     * @throws InvalidInputException  the generated key is too weak
     */
    @Override
    public void initKey() throws InvalidInputException {
        // The random key goes through setKey, so a weak or semi-weak result makes this throw
        // instead of retrying.
        setKey(CryptoFactory.randomBytes(this.keySize / 8));
    }

    /**
     * Generate a new IV.
     */
    @Override
    public void initIv() throws InvalidInputException {
        setIv(CryptoFactory.randomBytes(this.ivSize / 8));
    }

    /**
     * Sets the key directly. Overrides the default so it can check key strength first
     *
     * @param key the new key
     * @throws InvalidInputException if the key strength is too weak
     */
    @Override
    public void setKey(final byte[] key) throws InvalidInputException {
        checkKeyStrength(key, 0);
        super.setKey(key);
    }

    /**
     * Checks the strength of a key.
     *
     * @param key
     * @param offset
     * @throws InvalidInputException
     */
    protected static void checkKeyStrength(final byte[] key, final int offset)
            throws InvalidInputException {

        // The check always starts at index 0 of the key; the offset parameter has no effect on it.
        if (CryptoFactory.isWeakKey(key, 0)
                || CryptoFactory.isSemiWeakKey(key, 0)) {
            throw new InvalidInputException("Invalid key: too weak.");
        }

    }
}
