package LorbeVel;

import java.util.Collections;
import java.util.Map;

/**
 * Reads the numeric options of the MySQL-protocol server from its settings (the daemon's options),
 * telling its listener each setting it was given.
 */
final class OptionResolver
{
    /** The option holding the capability flags the server offers its clients. */
    static final String DEFAULT_KEY = "Capabilities";

    private final PropertyListener listener;

    private Map<String, String> settings = Collections.emptyMap();

    OptionResolver(PropertyListener listener)
    {
        this.listener = listener;
    }

    void configure(Map<String, String> settings)
    {
        this.settings = settings;
        for (Map.Entry<String, String> setting : settings.entrySet())
            listener.propertyChanged(setting.getKey(), setting.getValue());
    }

    /** The option's value as a number, or the default when it is not set. */
    long resolve(String key, long defaultValue)
    {
        String value = settings.get(key);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }
}
