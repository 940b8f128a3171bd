package LorbeVel;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The variables of one scope of the MySQL protocol server (GLOBAL, SESSION, or "@" for user
 * variables). Names match without regard to case; the server version can be read but not set.
 */
class SessionVariables
{
    static final String VERSION_KEY = "version";
    static final String CHARACTER_SET_CLIENT = "character_set_client";
    static final String COLLATION_CONNECTION = "collation_connection";
    static final String CHARACTER_SET_RESULTS = "character_set_results";

    private final Hashtable<String, String> values = new Hashtable<String, String>();

    /** The value of the variable; null when it is not set. */
    String get(String name)
    {
        return name == null ? null : values.get(name.toLowerCase(Locale.ROOT));
    }

    /** Sets the variable; a null value removes it. */
    void set(String name, String value)
    {
        String key = name.toLowerCase(Locale.ROOT);
        if (value == null)
        {
            values.remove(key);
        }
        else
        {
            values.put(key, value);
        }
    }

    /** The names of the variables that are set. */
    String[] names()
    {
        return values.keySet().toArray(new String[0]);
    }

    boolean isSettable(String name)
    {
        return name != null && !VERSION_KEY.equalsIgnoreCase(name);
    }
}
