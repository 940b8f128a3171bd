package LorbeVel;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one instance of each text, so the many equal names and types of cached metadata share
 * their strings.
 */
class StringPool
{
    private final Map<String, String> strings = new HashMap<String, String>();

    /** The pooled instance equal to text; null stays null. */
    synchronized String intern(String text)
    {
        if (text == null)
            return null;
        String pooled = strings.get(text);
        if (pooled == null)
        {
            strings.put(text, text);
            pooled = text;
        }
        return pooled;
    }
}
