package LorbeVel;

/**
 * Base of the symmetric ciphers: the key, IV and size settings of CipherParameters, whose rounds
 * field holds the cipher mode and counter the padding, plus the feedback size in bits.
 */
public abstract class BaseTask extends CipherParameters {
    protected int feedbackSize = 0;

    /** Sets the cipher mode (kept in rounds). */
    public void setMode(int mode) {
        setRounds(mode);
    }

    /** Sets the padding (kept in counter). */
    public void setPadding(int padding) {
        setCounter(padding);
    }

    /** True when size (bits) is one of the legal block sizes. */
    protected boolean isValidBlockSize(int size) {
        int old = this.blockSize;
        try {
            setBlockSize(size);
            return true;
        } catch (InvalidInputException e) {
            return false;
        } finally {
            this.blockSize = old;
        }
    }

    /** An encryptor for the given IV and key. */
    public ByteTransform createTransform(byte[] iv, byte[] key) throws InvalidInputException {
        return newEncryptor(key, iv);
    }
}
