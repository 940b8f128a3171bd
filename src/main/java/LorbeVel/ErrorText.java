package LorbeVel;

/**
 * Formats the error messages of result cursors.
 */
final class ErrorText
{
    private ErrorText()
    {
    }

    /** The text with the arguments put in place of "{0}", "{1}"... */
    static String format(String text, Object... args)
    {
        return MessageUtil.format(null, text, args);
    }
}
