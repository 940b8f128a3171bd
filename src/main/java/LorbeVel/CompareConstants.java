package LorbeVel;

/**
 * Shared long values for comparison results; the fields are public static but not final, so any
 * code can reassign them.
 */
class CompareConstants
{
    /**
     * Constant for zero in type Long.
     */
    public static long zero = 0L;

    /**
     * Constant for -1 in type Long.
     */
    public static long minusOne = -1L;

    /**
     * Constant for 1 in type Long.
     */
    public static long one = 1L;

    /**
     * Capability bit of a metadata cache whose reads are safe without taking its locks.
     */
    public static long LOCK_FREE_READ = 1L;
}
