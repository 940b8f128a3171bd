package LorbeVel;

import java.util.Locale;

/**
 * Reads connection settings lazily and caches each one after its first read.
 */
public class SettingsReader
{
    private ConnectionContext2 settings;

    private Integer verbosity;
    private Boolean queryPassthrough;
    private Boolean disableTelemetry;
    private Boolean realDb;
    private Boolean upperCaseIdentifiers;

    private Locale culture;

    public SettingsReader(ConnectionContext2 settings)
    {
        this.settings = settings;
    }

    public int getVerbosity()
    {
        if (verbosity == null)
        {
            String stringVerbosity = settings.get("Verbosity");
            try
            {
                // A missing or unparsable value falls back to verbosity 1.
                verbosity = StringUtils.toInt(stringVerbosity, 1);
            }
            catch (Exception e)
            {
                verbosity = 1;
            }
        }

        return verbosity;
    }

    public boolean isQueryPassthrough()
    {
        if (queryPassthrough == null)
        {
            // The key itself is configurable; "QueryPassthrough" is used when no alternative name
            // is set.
            String queryPassthroughStr = settings.get(settings.getOrDefault(ConnectionProperty2.QueryPassthroughAlternativeName, "QueryPassthrough"));
            try
            {
                queryPassthrough = StringUtils.toBoolean(queryPassthroughStr, false);
            }
            catch (Exception e)
            {
                queryPassthrough = false;
            }
        }

        return queryPassthrough;
    }

    public boolean isTelemetryDisabled()
    {
        if (disableTelemetry == null)
        {
            String boolThing = settings.get("DisableTelemetry");
            // When the connection setting is empty, the DisableTelemetry property is consulted,
            // with "false" as its default.
            if (StringUtils.isEmpty(boolThing) == true)
            {
                boolThing = StringUtils.getProperty("DisableTelemetry", "false");
            }
            try
            {
                disableTelemetry = StringUtils.toBoolean(boolThing, false);
            }
            catch (Exception e)
            {
                disableTelemetry = false;
            }
        }

        return disableTelemetry;
    }

    public boolean isRealDb()
    {
        if (realDb == null)
        {
            // Compared case-sensitively against "TRUE"; any other value, including "true", means
            // false.
            realDb = StringUtils.areEqual(SystemConfig.getValue("RealDB"), "TRUE");
        }

        return realDb;
    }

    public boolean isUpperCaseIdentifiers()
    {
        if (upperCaseIdentifiers == null)
        {
            upperCaseIdentifiers = settings.getBoolean("UpperCaseIdentifiers", false);
        }

        return upperCaseIdentifiers;
    }

    public Locale getCulture() throws ConnectorException
    {
        // A null result is not cached, so the lookup is repeated on every call until a Locale is
        // produced.
        if (culture == null)
        {
            String locale = settings.get("culture");
            if (StringUtils.isEmpty(locale))
            {
                // Used only when "culture" is empty; ConfigKey.CultureName is the fallback source.
                locale = settings.getOrDefault(ConnectionProperty2.CultureName, (String)null);
            }
            culture = ValueConverter.toLocale(locale);
        }

        return culture;
    }
}
