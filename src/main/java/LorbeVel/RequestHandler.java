package LorbeVel;

/**
 * Each method takes the config source, credentials context and connection properties; the last two
 * also take a configurer.
 */
public interface RequestHandler {
    void handle(ConfigSource source, ConfigSession context, ConnectionProperties config) throws ConnectorException;
    void handleWithOptions(ConfigSource source, ConfigSession context, ConnectionProperties config, RequestConfigurer configurer) throws ConnectorException;
    void handleRetry(ConfigSource source, ConfigSession context, ConnectionProperties user, RequestConfigurer params) throws ConnectorException;
    void handleFailure(ConfigSource source, ConfigSession context, ConnectionProperties user, RequestConfigurer params) throws ConnectorException;
}
