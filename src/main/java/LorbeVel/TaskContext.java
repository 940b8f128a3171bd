package LorbeVel;

import java.nio.charset.Charset;

/**
 * The context of one client session of the MySQL-protocol server: its name and id, the session
 * state (user, current database), the server it belongs to and the writer its responses go to.
 * Command handlers and response steps work through it; a subclass supplies the session, the server,
 * the output and the session's charset.
 */
abstract class TaskContext
{
	private final String name;

	private final String sessionId;

	private volatile ActivityState state = ActivityState.Idle;

	private volatile long lastActivity = System.currentTimeMillis();

	private ProviderRegistry providers;

	protected TaskContext(String name, String sessionId)
	{
		this.name = name;
		this.sessionId = sessionId;
	}

	/** The state of the session: its user, current database and provider. */
	public abstract MySqlSessionState getSession();

	/** The server the session belongs to: its settings, catalogs, privileges and data sources. */
	public abstract ServerContext getServer();

	/** The writer the session's response packets go to. */
	public abstract PacketWriter getOutput();

	/** The charset results are encoded in. */
	public abstract Charset getCharset();

	/** The MySQL collation id of the session's charset. */
	public abstract int getEncodingId();

	/** The collation id used where the session names no charset of its own. */
	public abstract int getEncodingFallbackId();

	public String getName()
	{
		return name;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public String getConnectionId()
	{
		return getSessionId();
	}

	public ActivityState getState()
	{
		return state;
	}

	public void setState(ActivityState state)
	{
		this.state = state;
	}

	public long getLastActivity()
	{
		return lastActivity;
	}

	public void setLastActivity(long time)
	{
		this.lastActivity = time;
	}

	public void setProviders(ProviderRegistry providers)
	{
		this.providers = providers;
	}

	public ServerContext getConfig()
	{
		return getServer();
	}

	public ServerContext getSettings()
	{
		return getServer();
	}

	public ServerContext getRegistry()
	{
		return getServer();
	}

	public ServerContext getDataSources()
	{
		return getServer();
	}

	/** The databases of the server, by name. */
	public EntryStore getCatalog()
	{
		return getServer().privileges;
	}

	public boolean hasDatabase(String name)
	{
		return name != null && getCatalog().find(name) != null;
	}

	/**
	 * Makes the named database the current one; false when the server has no such database or
	 * no provider serves it.
	 */
	public boolean selectDatabase(String name)
	{
		UserPrivileges database = name == null ? null : getCatalog().find(name);
		if (database == null)
			return false;
		if (providers != null && providers.getCatalog(name) == null)
			return false;
		getSession().currentDatabase = database;
		return true;
	}

	public boolean hasCurrentDatabase()
	{
		return getSession().currentDatabase != null;
	}

	public String getCurrentDatabase()
	{
		UserPrivileges database = getSession().currentDatabase;
		return database != null ? database.getName() : null;
	}

	/** A default database is the current one, when one is chosen. */
	public boolean hasDefaultDatabase()
	{
		return hasCurrentDatabase();
	}

	public String getDefaultDatabase()
	{
		return getCurrentDatabase();
	}

	/** Where the statements of the session are logged; null when they are not. */
	public ExecutionLogger getExecutionLogger()
	{
		return getServer().executionLogger;
	}

	/** The most bytes one character takes in the session's charset. */
	public int getMaxLength()
	{
		return (int) Math.ceil(getCharset().newEncoder().maxBytesPerChar());
	}
}
