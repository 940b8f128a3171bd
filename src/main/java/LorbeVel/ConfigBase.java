package LorbeVel;

/**
 * Common supertype of the session, listener and source interfaces of the server configuration.
 */
public interface ConfigBase {
}
