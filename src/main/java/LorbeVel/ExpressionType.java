package LorbeVel;

/**
 * Wildcard based pattern classification helper.
 */
public class ExpressionType
{
    /**
     * Returns the number of leading wildcard characters.
     *
     * @param value Input string
     * @return Number of leading wildcards
     */
    private static int countLeadingWildcards(String value)
    {
        int index = 0;
        while (index < value.length() && value.charAt(index) == '%')
        {
            index++;
        }
        return index;
    }

    /**
     * Returns the end index after trimming trailing wildcards.
     *
     * @param value Input string
     * @param start Inclusive start index
     * @param extraWildcards Escape characters; an escaped trailing wildcard is kept
     * @return Exclusive end index
     */
    private static int trimTrailingWildcards(String value, int start, char[] extraWildcards)
    {
        int end = value.length();
        while (end > start && value.charAt(end - 1) == '%')
        {
            end--;
            if (end <= start)
            {
                return end;
            }
            else if (containsChar(extraWildcards, value.charAt(end - 1)))
            {
                end++;
                return end;
            }
        }
        return end;
    }

    /** Determine type of given pattern without escape characters.
     */
    public static MatchType classify(String pattern)
    {
        return classify(pattern, new char[] {});
    }

    /** Determine type of given pattern.
     * A character following an escape character is taken literally.
     *
     * @param pattern Pattern, can be null
     * @param extraWildcards Escape characters.
     *
     * @return Returns one of the possible types. If 'pattern' parameter is null or empty, treated as Literal.
     */
    public static MatchType classify(String pattern, char[] extraWildcards)
    {
        if (StringUtils.isNullOrEmpty(pattern))
        {
            return MatchType.Literal;
        }

        // Determine leading and trailing wildcards
        int start = countLeadingWildcards(pattern);
        boolean hasLeadingWildcard = start > 0;

        int end = trimTrailingWildcards(pattern, start, extraWildcards);
        boolean hasTrailingWildcard = end < pattern.length();

        // If entire pattern is a wildcard, no further tests are needed.
        if (start == end)
        {
            return MatchType.Anything;
        }

        // check if there really are no _s
        for (int k = start; k < end; k++)
        {
            char chk = pattern.charAt(k);
            if (chk == '_' || chk == '%' || chk == '[')
            {
                return MatchType.Pattern;
            }
            if (containsChar(extraWildcards, chk))
            {
                k++;
            }
        }

        if (hasLeadingWildcard && hasTrailingWildcard)
        {
            return MatchType.Contains;
        }
        else if (hasLeadingWildcard)
        {
            return MatchType.EndsWith;
        }
        else if (hasTrailingWildcard)
        {
            return MatchType.StartsWith;
        }
        else
        {
            return MatchType.Literal;
        }
    }

    private static boolean containsChar(char[] extraWildcards, char chk)
    {
        if (extraWildcards == null)
        {
            return false;
        }
        
        for (char c : extraWildcards)
        {
            if (c == chk)
            {
                return true;
            }
        }

        return false;
    }

    /** Remove leading and trailing % from the pattern.
     *
     * @param pattern Pattern, can be null
     *
     * @return Literal text, empty when nothing remains
     */
    public static String stripWildcards(String pattern)
    {
        return stripWildcards(pattern, new char[] {});
    }

    /** Remove leading and trailing % from the pattern.
     * Escape characters are dropped and the character following them is kept.
     *
     * @param pattern Pattern, can be null
     * @param extraWildcards Escape characters
     *
     * @return Literal text, empty when nothing remains
     */
    public static String stripWildcards(String pattern, char[] extraWildcards)
    {
        // No pattern.
        if (StringUtils.isNullOrEmpty(pattern))
        {
            return "";
        }

        // Determine leading and trailing wildcards
        int start = countLeadingWildcards(pattern);

        int end = trimTrailingWildcards(pattern, start, extraWildcards);

        // If entire pattern is a wildcard, no further tests are needed.
        if (start == end)
        {
            return "";
        }

        StringBuilder ret = new StringBuilder();
        int inPattern = start;
        while (inPattern < end)
        {
            if (containsChar(extraWildcards, pattern.charAt(inPattern)))
            {
                inPattern++;
                if (inPattern < end)
                {
                    ret.append(pattern.charAt(inPattern));
                    inPattern++;
                }
            }
            else
            {
                ret.append(pattern.charAt(inPattern));
                inPattern++;
            }
        }

        return ret.toString();
    }

    /**
     * Pattern type enumeration.
     */
    public enum MatchType
    {
        Literal,
        Anything,
        StartsWith,
        EndsWith,
        Contains,
        Pattern
    }
}
