package LorbeVel;

/**
 * A sign-in provider of a data source: its name, and connect, which signs in with the session's
 * settings and stores what it obtains back in the session.
 */
interface Provider {
	String getName();

	void connect(ConfigSession props) throws ODataException;
}
