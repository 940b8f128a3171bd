package LorbeVel;

/**
 * Checks of conditions the code relies on; a failed check is a programming error and throws
 * IllegalStateException.
 */
final class Preconditions
{
    private Preconditions()
    {
    }

    static void check(boolean condition)
    {
        check(condition, "Precondition failed");
    }

    static void check(boolean condition, String message)
    {
        if (!condition)
        {
            throw new IllegalStateException(message);
        }
    }
}
