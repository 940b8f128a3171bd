package LorbeVel;

/**
 * Registers one settings set per array format name, each starting from the shared defaults.
 */
public class ArrayFormatOptions extends OptionsBase {

  @Override
  public void registerFormats() {
    // A fresh settings object per format keeps one format's value from leaking into the next.
    ProviderOptions options = new ProviderOptions();
    Configuration.registerDefaults(options);
    options.put(ConnectionProperty2.ArrayValueFormat, (Object) "JSON");
    super.registerFormat("json", options);

    options = new ProviderOptions();
    Configuration.registerDefaults(options);
    options.put(ConnectionProperty2.ArrayValueFormat, (Object) "XML");
    super.registerFormat("xml", options);

    options = new ProviderOptions();
    Configuration.registerDefaults(options);
    options.put(ConnectionProperty2.ArrayValueFormat, (Object) "CSV");
    super.registerFormat("csv", options);

    // "none" registers the defaults with no ArrayValueFormat set.
    options = new ProviderOptions();
    Configuration.registerDefaults(options);
    super.registerFormat("none", options);
  }

  @Override
  protected String getDefaultFormat() {
    // An empty config value falls back to "none"; lowercasing matches the registered names.
    return StringUtils.defaultIfEmpty(getConfig().getProperty("ArrayValueFormat"), "none").toLowerCase();
  }
}
