package LorbeVel;

/**
 * Formats the messages of the protocol connection handler.
 */
final class TextFormat
{
    private TextFormat()
    {
    }

    /** The text with the arguments put in place of "{0}", "{1}"... */
    static String format(String text, Object... args)
    {
        return MessageUtil.format(null, text, args);
    }
}
