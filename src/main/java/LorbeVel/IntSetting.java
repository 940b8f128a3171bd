package LorbeVel;

/**
 * An integer setting read from its text.
 */
final class IntSetting
{
    private final int value;

    private IntSetting(int value)
    {
        this.value = value;
    }

    /**
     * The setting of the text; null when the text is missing or not an integer.
     */
    static IntSetting parse(String text)
    {
        if (text == null)
        {
            return null;
        }
        try
        {
            return new IntSetting(Integer.parseInt(text.trim()));
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    int intValue()
    {
        return value;
    }
}
