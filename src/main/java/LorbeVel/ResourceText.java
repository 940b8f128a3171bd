package LorbeVel;

/**
 * Gives the texts of user messages.
 */
final class ResourceText
{
    private ResourceText()
    {
    }

    /** The message text as it is shown to the user. */
    static String translate(String text)
    {
        return MessageUtil.format(null, text);
    }
}
