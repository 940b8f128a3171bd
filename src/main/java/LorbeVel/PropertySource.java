package LorbeVel;

/**
 * Looks up connection properties by an identifier.
 */
public interface PropertySource {
    ConnectionProperties resolve(String id) throws ConnectorException;
}
