package LorbeVel;

import java.security.MessageDigest;

/**
 * A hash on java.security.MessageDigest by its Java name ("sha-256", "md5" ...), from the named
 * provider when one is given.
 */
class Digest extends BlockTransform implements Cloneable {
    private MessageDigest md;

    Digest(String algorithm, String provider) {
        try {
            this.md = provider == null || provider.isEmpty() ? MessageDigest.getInstance(algorithm)
                    : MessageDigest.getInstance(algorithm, provider);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unsupported hash algorithm: " + algorithm, e);
        }
    }

    @Override
    public void init() {
        this.md.reset();
        this.position = 0;
        this.data = new byte[0];
    }

    public void initialize() {
        init();
    }

    @Override
    public void reset() {
        init();
    }

    /** The digest computed by the last final block. */
    public byte[] getHash() {
        return getData();
    }

    @Override
    protected void update(byte[] pData, int pStart, int pLength) {
        this.md.update(pData, pStart, pLength);
        this.position += pLength;
    }

    @Override
    protected byte[] finishBlock() {
        return this.md.digest();
    }

    @Override
    public int getOutputSize() {
        return this.md.getDigestLength();
    }

    /** A copy that continues the running digest. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Digest copy = (Digest) super.clone();
        copy.md = (MessageDigest) this.md.clone();
        return copy;
    }
}
