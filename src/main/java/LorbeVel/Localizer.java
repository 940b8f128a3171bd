package LorbeVel;

/**
 * Formats the messages of parameter lists and prepared statements.
 */
final class Localizer
{
    private Localizer()
    {
    }

    /** The text with the arguments put in place of "{0}", "{1}"... */
    static String format(String text, Object... args)
    {
        return MessageUtil.format(null, text, args);
    }

    /** The message text as it is shown to the user. */
    static String text(String text)
    {
        return format(text);
    }
}
