package LorbeVel;

import java.util.Hashtable;

/**
 * A provider options extension (the class a connector names in ProviderOptionsExtensionClass): it
 * registers named sets of provider options, and the connection's settings pick the set in use
 * (getDefaultFormat). The sets are registered on first use.
 */
abstract class OptionsBase
{
    private final Hashtable<String, ProviderOptions> formats = new Hashtable<String, ProviderOptions>();
    private SchemaAccess config;
    private boolean registered;

    /** Registers each named set with registerFormat. */
    public abstract void registerFormats();

    /** The name of the set the connection's settings select. */
    protected abstract String getDefaultFormat();

    protected void registerFormat(String name, ProviderOptions options)
    {
        formats.put(name, options);
    }

    /** The connection settings the set is chosen by. */
    protected SchemaAccess getConfig()
    {
        return config;
    }

    public void setConfig(SchemaAccess config)
    {
        this.config = config;
    }

    /** The options of the selected set; null when no set has that name. */
    public synchronized ProviderOptions getOptions()
    {
        if (!registered)
        {
            registerFormats();
            registered = true;
        }
        return formats.get(getDefaultFormat());
    }
}
