package LorbeVel;

/**
 * Escapes a name that the caller puts between an opening and a closing quote: each closing quote
 * inside the name is doubled, so "a]b" between [ and ] becomes "a]]b". A null name gives "".
 */
final class IdentifierQuoter
{
    private IdentifierQuoter()
    {
    }

    static String quote(String name, String open, String close)
    {
        if (name == null)
        {
            return "";
        }
        if (close == null || close.isEmpty())
        {
            return name;
        }
        return StringUtils.replace(name, close, close + close);
    }
}
