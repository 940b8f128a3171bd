package LorbeVel;

/**
 * Normalizes command line option names: the leading "--" or "-" is removed.
 */
final class NameNormalizer
{
    private NameNormalizer()
    {
    }

    static String normalize(String name)
    {
        if (name == null)
        {
            return null;
        }
        if (name.startsWith("--"))
        {
            return name.substring(2);
        }
        if (name.startsWith("-"))
        {
            return name.substring(1);
        }
        return name;
    }
}
