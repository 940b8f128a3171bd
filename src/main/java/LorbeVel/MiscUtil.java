package LorbeVel;

import java.security.SecureRandom;

/**
 * Small helpers of the QUIC transport parameters: random numbers, hex text of byte arrays and
 * the text of number arrays.
 */
final class MiscUtil
{
    private static final SecureRandom RANDOM = new SecureRandom();

    private MiscUtil()
    {
    }

    /** A random number from 0 up to, but not including, bound. */
    static int randomInt(int bound)
    {
        return RANDOM.nextInt(bound);
    }

    /** The values as "[a, b, c]". */
    static String formatArray(long[] values)
    {
        return java.util.Arrays.toString(values);
    }

    static String toHex(byte[] data)
    {
        return data == null ? "" : StringUtil.toHex(data);
    }
}
