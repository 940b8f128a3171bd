package LorbeVel;

/**
 * Formats the metadata log messages.
 */
final class MessageFormatter
{
    private MessageFormatter()
    {
    }

    /** The text with the arguments put in place of "{0}", "{1}"... */
    static String format(String text, Object... args)
    {
        return MessageUtil.format(null, text, args);
    }
}
