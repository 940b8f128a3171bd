package LorbeVel;

public class Sha512Digest extends AbstractDigest {

    /**
     * Creates a new instance of Sha512Digest
     */
    public Sha512Digest() {
        // bitLength is set before reset(), and reset() loads the initial state words.
        bitLength = 384;
        reset();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Sha512Digest dup = new Sha512Digest();
        // Copies the current state, so the clone continues the running digest.
        copyStateTo(dup);
        return dup;
    }

    @Override
    public void reset() {
        // super.reset() runs first so the fixed state words below are not overwritten.
        super.reset();
        state[0] = 0xcbbb9d5dc1059ed8L;
        state[1] = 0x629a292a367cd507L;
        state[2] = 0x9159015a3070dd17L;
        state[3] = 0x152fecd8f70e5939L;
        state[4] = 0x67332667ffc00b31L;
        state[5] = 0x8eb44a8768581511L;
        state[6] = 0xdb0c2e0d64f98fa7L;
        state[7] = 0x47b5481dbefa4fa4L;
    }
}
