package LorbeVel;

/**
 * An operation the script engine runs against a session: configure does the work, and
 * getAuthUrl gives the URL (or body text) the operation is bound to, or null when it has none.
 */
public interface AuthUrlAware {
	String getAuthUrl();

	void configure(ConfigSession session) throws ConnectorException;
}
