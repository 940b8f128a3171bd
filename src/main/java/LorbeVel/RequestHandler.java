package LorbeVel;

/**
 * Each method takes the config source, credentials context and connection properties; the last two
 * also take a configurer.
 */
public interface RequestHandler {
    void handle(SchemaAccess source, ConfigSession context, Parameters config) throws ConnectorException;
    void handleWithOptions(SchemaAccess source, ConfigSession context, Parameters config, RequestConfigurer configurer) throws ConnectorException;
    void handleRetry(SchemaAccess source, ConfigSession context, Parameters user, RequestConfigurer params) throws ConnectorException;
    void handleFailure(SchemaAccess source, ConfigSession context, Parameters user, RequestConfigurer params) throws ConnectorException;
}
