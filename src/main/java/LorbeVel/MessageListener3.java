package LorbeVel;

/**
 * Receives whether an operation succeeded, along with a message.
 */
interface MessageListener3
{
    void onStatus(final boolean success, final String message);
}
