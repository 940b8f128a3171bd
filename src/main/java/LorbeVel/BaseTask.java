package LorbeVel;

/**
 * Base of the symmetric ciphers: the key, IV and size settings of CipherParameters plus the
 * cipher mode (1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CTS), padding (1 none, 2 PKCS7, 3 zeros) and
 * feedback size in bits.
 */
public abstract class BaseTask extends CipherParameters {
    protected int mode = 1;
    protected int padding = 2;
    protected int feedbackSize = 0;

    public int getMode() {
        return this.mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getPadding() {
        return this.padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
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
