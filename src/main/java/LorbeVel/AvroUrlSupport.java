package LorbeVel;

/**
 * Driver settings for Avro sources. It differs from the base only in that it forces reconnect on.
 */
public class AvroUrlSupport extends DatabaseDialect2 {

    public AvroUrlSupport(final SchemaAccess configSource) {
        super(configSource);
    }

    /**
     * Tells whether the given string refers to the Avro driver.
     * @param url the string to check
     * @return true if it names Avro or the Avro driver class.
     */
    public static boolean isAvroUrl(String url) {
        return !StringUtils.isEmpty(url) &&
            (StringUtils.matchesIgnoreCase(url, "avro") ||
             StringUtils.matchesIgnoreCase(url, "cdata.jdbc.avro.AvroDriver"));
    }

    @Override
    public QueryOptions getSettings() {
        QueryOptions props = super.getSettings();
        // Set on the request returned by the base class, so every caller of this driver gets
        // auto-reconnect whatever the configuration says.
        props.autoReconnect = true;
        return props;
    }
}
