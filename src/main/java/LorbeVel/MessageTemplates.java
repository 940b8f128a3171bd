package LorbeVel;

/**
 * Formats the messages of the statement handler.
 */
final class MessageTemplates
{
    private MessageTemplates()
    {
    }

    /** The text with the arguments put in place of "{0}", "{1}"... */
    static String format(String text, Object... args)
    {
        return MessageUtil.format(null, text, args);
    }

    /** The message text as it is shown to the user. */
    static String get(String text)
    {
        return format(text);
    }
}
