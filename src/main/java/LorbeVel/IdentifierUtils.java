package LorbeVel;

import java.util.Locale;

/**
 * Identifier helpers for generated DDL.
 */
final class IdentifierUtils
{
    private IdentifierUtils()
    {
    }

    /**
     * The name in the case the dialect folds identifiers to (upper, lower, or as it is).
     */
    static String normalize(String name, SqlDialect dialect)
    {
        if (name == null)
        {
            return null;
        }
        if (dialect.usesUpperCase())
        {
            return name.toUpperCase(Locale.ROOT);
        }
        if (dialect.usesLowerCase())
        {
            return name.toLowerCase(Locale.ROOT);
        }
        return name;
    }
}
