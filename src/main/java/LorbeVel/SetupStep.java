package LorbeVel;

/**
 * A step run while a connection is set up, such as a connection test: its label is the
 * Authenticator's URL and running it is the Authenticator's configure.
 */
abstract class SetupStep implements Authenticator {
	public abstract String getLabel();

	public abstract void run(ConfigSession session) throws ODataException;

	@Override
	public String getAuthUrl() {
		return getLabel();
	}

	@Override
	public void configure(ConfigSession session) throws ConnectorException {
		run(session);
	}
}
