package LorbeVel;

/**
 * The log of the protocol server: messages with a level and the session (or category) they come
 * from; "{0}"-style arguments are put into the message.
 */
public interface MessageLogger2 extends SourceNode
{
    boolean isEnabled(int level);

    void log(int level, String category, String message, Object... args);
}
