package LorbeVel;

/**
 * Stand-in: the web host a script is served by, with its server variables (e.g.
 * "SERVER_SOFTWARE"). The driver runs scripts in no web host; see HostContextProvider.
 */
interface HostContext {

	/** The server variables of the host. */
	interface Variables {
		String getValue(String name);
	}

	Variables getServerVariables();

	/** The file path of a path of the web application ("~/" is its root). */
	String mapPath(String path);
}
