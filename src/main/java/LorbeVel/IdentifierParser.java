package LorbeVel;

/**
 * Reads identifiers written in a SQL dialect's quotes.
 */
final class IdentifierParser
{
    private IdentifierParser()
    {
    }

    /**
     * The name without the dialect's quotes, with doubled closing quotes made single again; a name
     * not in the dialect's quotes is returned as it is.
     */
    static String unquote(String name, SqlDialect dialect)
    {
        if (name == null || dialect == null)
            return name;
        String format = dialect.getQuoteFormat();
        int at = format.indexOf("%s");
        if (at < 0)
            return name;
        String open = format.substring(0, at);
        String close = format.substring(at + 2);
        if (open.length() == 0 || close.length() == 0 || name.length() < open.length() + close.length()
                || !name.startsWith(open) || !name.endsWith(close))
            return name;
        String inner = name.substring(open.length(), name.length() - close.length());
        return inner.replace(close + close, close);
    }
}
