package LorbeVel;

import java.security.SecureRandom;

/**
 * Random bytes for protocol fields that must be unpredictable.
 */
final class RandomBytes
{
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomBytes()
    {
    }

    /** An array of the given length filled with random bytes. */
    static byte[] next(int length)
    {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
