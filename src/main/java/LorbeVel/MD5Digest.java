package LorbeVel;

/**
 * MD5 variant of DigestBase. The no-argument constructor passes null for the optional byte array.
 */
public class MD5Digest
extends KeyedHash {
    public MD5Digest() throws InvalidInputException {
        this(null);
    }

    public MD5Digest(byte[] twoOctets) throws InvalidInputException {
        super("MD5", twoOctets);
    }
}
