package LorbeVel;

/**
 * Thrown by a cancelled operation when it checks its cancellation flag.
 */
class CancelledException extends Exception
{
    CancelledException()
    {
        super("The operation was cancelled.");
    }
}
