package LorbeVel;

/**
 * Holds key, IV and size settings for a cipher; sizes are in bits.
 */
public abstract class CipherParameters {
    protected int keySize;
    protected int blockSize = 0;
    protected int ivSize = 0;
    protected byte[] iv = null;
    protected byte[] key = null;
    protected IntRange[] blockSizeRanges = null;
    protected IntRange[] keySizeRanges = null;
    protected int rounds = 0;
    protected int counter = 0;

    public int getKeySize() {
        return this.keySize;
    }

    public void setKeySize(int keySize) throws InvalidInputException {
        if (!isValidKeySize(keySize)) {
            throw new InvalidInputException("Key size is not valid for this algorithm.");
        }
        this.keySize = keySize;
    }

    public int getBlockSize() {
        return this.blockSize;
    }

    public void setBlockSize(int blockSize) throws InvalidInputException {
        if (!isValidBlockSize(blockSize)) {
            throw new InvalidInputException("Block size is not valid for this algorithm.");
        }
        this.blockSize = blockSize;
    }

    public void setIvSize(int ivSize) {
        this.ivSize = ivSize;
    }

    public void setIv(byte[] iv) {
        // The IV size is taken from the array length in bits, for example 16 bytes gives 128. The
        // array is cloned, so later changes to the caller's array do not affect it.
        setIvSize(iv.length * 8);
        this.iv = iv.clone();
    }

    public void setKey(byte[] key) throws InvalidInputException {
        // Validated before storing: an invalid length throws and leaves the previous key in place.
        setKeySize(key.length * 8);
        this.key = key.clone();
    }

    public void setRounds(int rounds) {
        this.rounds = rounds;
    }

    public void setCounter(int startCounter) {
        this.counter = startCounter;
    }

    public abstract void initIv() throws InvalidInputException;

    public abstract void initKey() throws InvalidInputException;

    public abstract ByteTransform newDecryptor(byte[] key, byte[] iv) throws InvalidInputException;

    public abstract ByteTransform newEncryptor(byte[] key, byte[] iv) throws InvalidInputException;

    /**
     * Generates a key or IV only when none is set, so explicitly set values are reused for every
     * encryptor.
     */
    public ByteTransform createEncryptor() throws InvalidInputException {
        if (this.key == null) {
            initKey();
        }
        if (this.iv == null) {
            initIv();
        }
        return newEncryptor(this.key, this.iv);
    }

    public ByteTransform createDecryptor() throws InvalidInputException {
        if (this.key == null) {
            initKey();
        }
        if (this.iv == null) {
            initIv();
        }
        return newDecryptor(this.key, this.iv);
    }

    /**
     * Steps from min by step until size or max is hit; max must be reachable from min, otherwise
     * the loop does not end.
     */
    public boolean isValidKeySize(int size) {
        for (IntRange range : this.keySizeRanges) {
            int i = range.getMin();
            while (true) {
                if (i != size) {
                    if (i == range.getMax()) {
                        break;
                    }
                    i += range.getStep();
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isValidBlockSize(int size) {
        for (IntRange range : this.blockSizeRanges) {
            // A step of zero or less means only the two endpoints are accepted.
            if (range.getStep() > 0) {
                for (int i = range.getMin(); i <= range.getMax(); i += range.getStep()) {
                    if (i == size) {
                        return true;
                    }
                }
            } else if (size == range.getMin() || size == range.getMax()) {
                return true;
            }
        }
        return false;
    }
}
