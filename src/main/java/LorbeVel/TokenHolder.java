package LorbeVel;

/**
 * A wrapper around a string value.
 */
public class TokenHolder
{

    private final String value;

    /**
     * Create a wrapper for a string.
     *
     * @param s The <code>String</code> being wrapped.
     */
    public TokenHolder(String s)
    {
        // Stored as given; null is accepted.
        value = s;
    }


}
