package LorbeVel;

/**
 * Formats the messages of the protocol server and builds its errors.
 */
final class ErrorMessages3
{
    private ErrorMessages3()
    {
    }

    /** The text with the arguments put in place of "{0}", "{1}"... */
    static String format(String text, Object... args)
    {
        return MessageUtil.format(null, text, args);
    }

    /**
     * An error of the given component with the formatted message.
     */
    static ConnectorException createException(String component, String text, Object... args)
    {
        return new ConnectorException(component, format(text, args));
    }
}
