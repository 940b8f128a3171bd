package LorbeVel;

/**
 * An object that is given the connection (its settings) it works for.
 */
public interface ConnectionAware {
    void setConnection(SchemaAccess connection);
}
