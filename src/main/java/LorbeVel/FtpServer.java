package LorbeVel;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/** 
 * An FTP server component.
 */
public class FtpServer extends TcpServer {
	/**
	 * Used between the "220-" continuation lines of a multi-line greeting and copied onto every
	 * session in createConnection.
	 */
	private String lineTerminator = "\r\n";

	private String welcomeSuffix = "";

	/**
	 * Sent as the 220 greeting. If it contains CR or LF it is split into a multi-line reply in
	 * onConnected.
	 */
	private String welcomeMessage = "IPWorks FTP Server 2024";

	private String emptyString = "";

	/**
	 * A user whose link target is null or empty gets this value in authorizeUser.
	 */
	private String defaultRootDir = "/";	// Default root directory (when user does not have a specific one).

	private boolean allowOverwrite = true;
	private boolean allowCompression = true;
	private boolean allowActiveMode = true;
	/**
	 * Copied to each new session as its read buffer size, and settable via the
	 * DefaultDIInBufferSize config entry.
	 */
	private int inBufferSize = 1048576;
	private int outBufferSize = 262144;
	private String portRange = "";
	/**
	 * Stays -1 until getPortRangeStart recomputes it from portRange.
	 */
	private int portRangeStart = -1;
	/**
	 * Holds FileEntry objects that findConnectionState searches by exact user name.
	 */
	private Vector connectionList = new Vector();
	private String passiveModeAddress = "";
	/**
	 * Returned and set as IncludeFiletimeAge, not as the idle limit. The idle limit is
	 * defaultTimeoutSeconds.
	 */
	private int idleTimeoutSeconds = 30;
	/**
	 * Zero turns off the idle-connection sweep in disconnectIdleConnections.
	 */
	private int defaultTimeoutSeconds = 0;
	private boolean requireReusePISSLSession = true;

	private FtpServerListener eventListener = null;

	/**
	 * The listener receives events only if it implements FtpServerListener. Otherwise every fire
	 * and log method does nothing.
	 */
	public FtpServer(Object listener, Object device) {
		super(listener, device);

		if (listener instanceof FtpServerListener)
			this.eventListener = (FtpServerListener) listener;

		// Port 21 is the standard FTP control port. It is set here so callers only override it
		// when needed.
		super.setLocalPort(21);
		this.componentType = 2;

	}

	public String getWelcomeMessage() {
		return this.welcomeMessage;
	}

	public String getDefaultRootDir() {
		return this.defaultRootDir;
	}

	public boolean isAllowOverwrite() {
		return this.allowOverwrite;
	}

	public boolean isAllowCompression() {
		return this.allowCompression;
	}

	public boolean isAllowActiveMode() {
		return this.allowActiveMode;
	}

	public String getPortRange() {
		return this.portRange;
	}

	public int getPortRangeStart() {
		// Re-parses portRange on every call, so a later setPortRange takes effect here. The
		// previous start value is passed along with the range.
		this.portRangeStart = this.parsePortRange(this.portRange, this.portRangeStart);
		return this.portRangeStart;
	}

	public String getPassiveModeAddress() {
		return this.passiveModeAddress;
	}

	@Override
	public int getDefaultTimeout() {
		return this.defaultTimeoutSeconds;
	}

	public void setWelcomeMessage(String value) {
		this.welcomeMessage = value;
	}

	public void setAllowOverwrite(boolean value) {
		this.allowOverwrite = value;
	}

	public void setAllowCompression(boolean value) {
		this.allowCompression = value;
	}

	public void setAllowActiveMode(boolean value) {
		this.allowActiveMode = value;
	}

	public void setPortRange(String value) {
		this.portRange = value;
	}

	public void setPassiveModeAddress(String value) {
		this.passiveModeAddress = value;
	}

	/**
	 * NOTE: In FtpServer, this value is used to disconnect idle FTP control connections.
	 */
	@Override
	public void setDefaultTimeoutSeconds(int value) {
		this.defaultTimeoutSeconds = value;
	}

	public String getWelcomeSuffix() {
		return this.welcomeSuffix;
	}

	public int getIncludeFiletimeAge() {
		return this.idleTimeoutSeconds;
	}

	public void setIncludeFiletimeAge(int value) {
		this.idleTimeoutSeconds = value;
	}

	@Override
	public void setDefaultTimeout(int timeout) {
		// Zero is accepted, so the check only rejects negatives despite the message wording.
		if (timeout < 0)
			throw new ComponentException(202, "DefaultTimeout must be a positive value.");

		super.setDefaultTimeout(timeout);
	}

	public void disconnectConnection(String connectionId) {
		// Throws error 202 for an unknown id instead of returning silently.
		FtpSession client = this.getConnection(connectionId);
		if (client == null)
			throw new ComponentException(202, "The FTP connection \"" + connectionId + "\" does not exist.");

		client.disconnect();
	}

	@Override
	public void disconnectIdleConnections() throws ComponentException {
		// First, disconnect all clients that have been inactive for too long.
		if (this.defaultTimeoutSeconds > 0) {
			// Iterates over a clone because disconnecting may remove entries from connections
			// while the scan runs.
			ElementIterator enumerator = CommonUtil.keyIterator((Hashtable) this.connections.clone());
			long currentTime = System.currentTimeMillis();
			// Converts seconds to milliseconds, e.g. 30 seconds gives 30000 ms. Both operands are
			// int, so the product is computed in int before widening.
			long idle = this.defaultTimeoutSeconds * 1000;
			// Ids are collected first and disconnected afterwards, so the scan never runs while
			// sessions are being torn down.
			Vector toDisconnect = new Vector();

			while (enumerator.moveNext()) {
				String sessionId = enumerator.getCurrent().toString();
				FtpSession client = this.getConnection(sessionId);

				// A session that vanished between the clone and this lookup returns null and is
				// skipped.
				if (client != null && (currentTime - client.getLastActivityTime()) > idle) {
					toDisconnect.add(sessionId);
				}
			}

			for (int i = 0; i < toDisconnect.size(); i++) {
				String sessionId = (String) toDisconnect.get(i);

				this.logInfo(sessionId, "The FTP connection '" + sessionId + "' has been idle for '"
						+ this.defaultTimeoutSeconds + "' seconds and will be disconnected.");

				this.disconnectConnection(sessionId);
			}

		}
		// Runs whether or not the FTP-level sweep ran, so the base class checks still apply.
		super.disconnectIdleConnections();

	}

	/**
	 * Authorizes a user for the given session.
	 */
	public boolean authorizeUser(FtpSession client, String userName, String password) {
		// Single-element arrays act as out-parameters, so the auth event can change the decision
		// and the directories.
		boolean[] isAuthorized = new boolean[1];
		Object basePath = null;
		isAuthorized[0] = false;

		// Only known users can pass on their own. The stored owner field is compared against the
		// password.
		FileEntry conn = this.findConnectionState(userName);
		FileEntry user = null;

		if (conn != null) {
			// Works on a copy so that event edits to the root or path do not change the stored
			// entry.
			user = conn.copy();
			isAuthorized[0] = conn.getOwner().equals(password);
		}
		else {
			// Create a user.
			user = new FileEntry(userName, password, this.emptyString, "", 65535);
		}

		if (StringUtil.isNullOrEmpty(user.getGroup()))
			user.setGroup(this.emptyString);

		if (StringUtil.isNullOrEmpty(user.getLinkTarget()))
			user.setLinkTarget(this.defaultRootDir);

		user.setParent(this);
		client.setUser(user);

		// Fire a custom authorization event. The event can override the authorization
		String[] rootDir = new String[1];
		String[] remoteRootDir = new String[1];
		rootDir[0] = user.getGroup();
		remoteRootDir[0] = user.getPath();

		// The event can change the root directory and the path.
		this.fireUserAuthRequest(client.getSessionId(), client.getRemoteAddress(), client.getRemotePort(), userName, password, rootDir,
				remoteRootDir, isAuthorized);

		// Event-supplied directories are applied only on success, and an empty value keeps the
		// existing one.
		if (isAuthorized[0]) {
			if (!StringUtil.isNullOrEmpty(rootDir[0]))
				user.setGroup(rootDir[0]);

			if (!StringUtil.isNullOrEmpty(remoteRootDir[0]))
				user.setPath(remoteRootDir[0]);

			String msg = "Set the root directory to \"" + user.getGroup() + "\".";

			this.logInfo(client.getSessionId(), msg);

			msg = "User " + user.getName() + " logged on from IP address " + client.getIpAddress() + ".";
			this.logInfo(client.getSessionId(), msg);
		}
		else {
			// A rejected login leaves the session with no user, which onDisconnected reports as a
			// plain TCP disconnect.
			client.setUser(null);
		}

		return isAuthorized[0];
	}

	/**
	 * Creates the connection object for an accepted socket.
	 */
	@Override
	protected SessionBase2 createConnection(Socket client, String sessionId) {
		// Each session gets a snapshot of the server settings. Changing them later affects only
		// sessions accepted afterwards.
		FtpSession connection = new FtpSession(this, client, this.context, sessionId);
		connection.setOptions(this.getOptions());
		connection.lineTerminator = this.lineTerminator;
		connection.setRemoteAddress(CommonUtil.socketHost(client));
		connection.setRemotePort(CommonUtil.socketPort(client));
		connection.setServerPort(this.getLocalPort());
		connection.setReadBufferSize(this.inBufferSize);
		connection.setWriteBufferSize(this.outBufferSize);
		connection.setTimeout(this.getConnectionTimeout());
		connection.setSecurityFlags(this.getSecurityFlags());
		connection.setSessionId(sessionId);
		connection.setSharedState(this.sharedState);
		connection.setRequireReuseSession(this.requireReusePISSLSession);

		return connection;
	}

	@Override
	protected void onConnectionRequest(String connectionId, int errorCode, boolean[] cancel) {
		this.fireConnectionRequest(connectionId, errorCode, cancel);
	}

	@Override
	protected void onConnected(String connectionId, int errorCode, String description) {

		FtpSession client = this.getConnection(connectionId);
		// The logon event fires before the greeting and is raised even when errorCode is nonzero.
		this.logUserLogon(client.getSessionId());

		// Send the 220 greeting unless TLS is already active.
		if (errorCode == 0 && !client.isTlsActive()) {
			if (this.welcomeMessage.contains("\r") || this.welcomeMessage.contains("\n")) {
				// Normalises CRLF and lone CR to LF before splitting. For "A\r\nB" the reply is
				// "220-A" + terminator + "220 B".
				String[] welcomeLines = StringUtil.split(this.welcomeMessage.replace("\r\n", "\n").replace('\r', '\n'),
						"\n", false, true);

				String text = "";
				for (int i = 0; i < welcomeLines.length - 1; i++) {
					text += "220-" + welcomeLines[i] + this.lineTerminator;
				}

				text += "220 " + welcomeLines[welcomeLines.length - 1];

				// Code -1 indicates that the text already carries its own 220 prefixes.
				client.sendReply(-1, text);
			}
			else {
				client.sendReply(220, this.welcomeMessage);
			}
		}

	}

	@Override
	protected void onDisconnected(String connectionId, int errorCode, String description) {
		FtpSession client = this.getConnection(connectionId);

		// The ternary binds only the second string, so the name is printed only when a user is
		// logged in.
		String msg = client.getUser() == null ? "TCP client disconnected. IP address " : "User "
				+ client.getUser().getName() + " logged off. IP address ";

		msg += client.getIpAddress() + ".";
		this.logInfo(client.getSessionId(), msg);
		this.logUserLogoff(client.getSessionId());

	}

	@Override
	protected String config(ParameterToken attr) throws ComponentException {
		// Each branch returns the current value when no value is given. A set returns an empty
		// string. Unknown names go to the base class.
		if (attr.nameEquals("DefaultDIInBufferSize")) {

			if (attr.isValueless())
				return this.inBufferSize + "";

			this.inBufferSize = attr.asInt();
		}
		else if (attr.nameEquals("DefaultDIOutBufferSize")) {

			if (attr.isValueless())
				return this.outBufferSize + "";

			this.outBufferSize = attr.asInt();
		}
		else if (attr.nameEquals("DefaultRemoteRootDir")) {

			if (attr.isValueless())
				return this.getDefaultRootDir();

			this.defaultRootDir = attr.getValue();
		}
		else if (attr.nameEquals("RemoteRootDir")) {

			// Acts per session by index text. It is silently ignored when the session or its user
			// is missing.
			FtpSession connection = this.getConnection(attr.getIndexText());

			if (connection != null) {
				if (connection.getUser() != null) {
					if (attr.isValueless())
						return connection.getUser().getLinkTarget();

					connection.getUser().setLinkTarget(attr.getValue());
				}
			}
		}
		else if (attr.nameEquals("AllowActiveMode")) {

			if (attr.isValueless())
				return this.isAllowActiveMode() ? "True" : "False";

			this.setAllowActiveMode(attr.asBoolean());
		}
		else if (attr.nameEquals("AllowOverwrite")) {

			if (attr.isValueless())
				return this.isAllowOverwrite() ? "True" : "False";

			this.setAllowOverwrite(attr.asBoolean());
		}
		else if (attr.nameEquals("AllowCompression")) {

			if (attr.isValueless())
				return this.isAllowCompression() ? "True" : "False";

			this.setAllowCompression(attr.asBoolean());
		}
		else if (attr.nameEquals("WelcomeMessage")) {

			if (attr.isValueless())
				return this.getWelcomeMessage();

			this.setWelcomeMessage(attr.getValue());
		}
		else if (attr.nameEquals("ConnectionBacklog")) {

			if (attr.isValueless())
				return this.getBacklog() + "";

			this.setBacklog(attr.asInt());
		}
		else if (attr.nameEquals("DefaultConnectionTimeout")) {

			if (attr.isValueless())
				return this.getConnectionTimeout() + "";

			this.setConnectionTimeout(attr.asInt());
		}
		else if (attr.nameEquals("IncludeFiletimeAge")) {

			if (attr.isValueless())
				return this.getIncludeFiletimeAge() + "";

			this.setIncludeFiletimeAge(attr.asInt());
		}
		else if (attr.nameEquals("DIPortRange") || attr.nameEquals("PassiveModePortRange")) {

			if (attr.isValueless())
				return this.getPortRange();

			this.setPortRange(attr.getValue());
		}
		else if (attr.nameEquals("PassiveModeAddress")) {

			if (attr.isValueless())
				return this.getPassiveModeAddress();

			this.setPassiveModeAddress(attr.getValue());
		}
		else if (attr.nameEquals("RequireReusePISSLSessionInDI")) {

			if (attr.isValueless())
				return this.requireReusePISSLSession + "";

			this.requireReusePISSLSession = attr.asBoolean();
		}
		else {
			return super.config(attr);
		}
		return "";
	}

	private FtpSession getConnection(String connectionId) {
		// A null result means no such session. Callers handle that case.
		return (FtpSession) this.lookupConnection((Object) connectionId);
	}

	public FileEntry findConnectionState(String userName) {
		for (int i = 0; i < this.connectionList.size(); i++) {
			FileEntry bc = (FileEntry) this.connectionList.get(i);
			// The name match is case-sensitive and returns the first match.
			if (bc.getName().equals(userName))
				return bc;
		}
		return null;
	}

	private void logInfo(String sessionId, String message) {
		// Info messages are dropped below log level 1.
		if (this.getLogLevel() >= 1)
			this.logEvent(sessionId, 1, message, "Info");
	}

	@Override
	protected void onError(String sessionId, int level, String text) {
		if (this.eventListener != null)
			this.eventListener.onError(sessionId, level, text);
	}

	public void logEvent(String sessionId, int level, String message, String category) {
		if (this.eventListener != null)
			this.eventListener.onLog(sessionId, level, message, category);
	}

	public void logWarning(String sessionId, int code, String text) {
		if (this.eventListener != null)
			this.eventListener.onWarning(sessionId, code, text);
	}

	public void fireCommand(String connectionId, String commandText, String commandVerb, String[] permissions) {
		if (this.eventListener != null)
			this.eventListener.onCommand(connectionId, commandText, commandVerb, permissions);

	}

	public void fireRename(String connectionId, String localFile, String dbDestination, boolean isText,
			int[] database, String[] dbName) {
		if (this.eventListener != null)
			this.eventListener.onRename(connectionId, localFile, dbDestination, isText, database, dbName);

	}

	public void fireDirCreate(String connectionId, String localFile, boolean isText, int[] database, String[] dbName) {
		if (this.eventListener != null)
			this.eventListener.onDirCreate(connectionId, localFile, isText, database, dbName);

	}

	public void fireDirList(String connectionId, String commandText, String localFile, boolean isText, String[] permissions, String[] permissionValues, int[] database, String[] dbName) {
		if (this.eventListener != null)
			this.eventListener.onDirList(connectionId, commandText, localFile, isText, permissions, permissionValues, database,
					dbName);

	}

	public void fireDirRemove(String connectionId, String commandText, boolean isText, int[] database, String[] dbName) {
		if (this.eventListener != null)
			this.eventListener.onDirRemove(connectionId, commandText, isText, database, dbName);

	}

	public void fireFileDelete(String connectionId, String localFile, boolean isText, int[] database, String[] dbName) {
		if (this.eventListener != null)
			this.eventListener.onFileDelete(connectionId, localFile, isText, database, dbName);

	}

	public void fireFileRead(String connectionId, String commandText, long size, boolean isText, String[] permissions, int[] permissionTypes, String[] permissionValues) {
		if (this.eventListener != null)
			this.eventListener.onFileRead(connectionId, commandText, size, isText, permissions, permissionTypes, permissionValues);

	}

	public void fireFileInfo(String connectionId, String commandText, boolean isText, String[] permissions, int[] permissionTypes, String[] permissionValues) {
		if (this.eventListener != null)
			this.eventListener.onFileInfo(connectionId, commandText, isText, permissions, permissionTypes, permissionValues);

	}

	public void fireFileSize(String connectionId, String commandText, boolean isText, String[] permissions, int[] permissionTypes, String[] permissionValues) {
		if (this.eventListener != null)
			this.eventListener.onFileSize(connectionId, commandText, isText, permissions, permissionTypes, permissionValues);

	}

	public void fireFileCopy(String connectionId, String commandText, String localFile, boolean isText, int[] database, String[] dbName) {
		if (this.eventListener != null)
			this.eventListener.onFileCopy(connectionId, commandText, localFile, isText, database, dbName);

	}

	public void fireFileWrite(String connectionId, String commandText, long permissions, boolean isText, boolean append, boolean unique, String[] fileNames, int[] errorCodes, String[] errorMessages) {
		if (this.eventListener != null)
			this.eventListener.onFileWrite(connectionId, commandText, permissions, isText, append, unique, fileNames, errorCodes, errorMessages);

	}

	public void fireUserAuthRequest(String connectionId, String dbDestination, int permissions, String commandText, String password,
			String[] rootDir, String[] path, boolean[] accept) {
		if (this.eventListener != null)
			this.eventListener.onUserAuthRequest(connectionId, dbDestination, permissions, commandText, password, rootDir, path, accept);

	}

	public void logUserLogon(String sessionId) {
		if (this.eventListener != null)
			this.eventListener.onUserLogon(sessionId);

	}

	public void logUserLogoff(String sessionId) {
		if (this.eventListener != null)
			this.eventListener.onUserLogoff(sessionId);

	}

	public void fireConnectionRequest(String connectionId, int operation, boolean[] cancel) {
		if (this.eventListener != null)
			this.eventListener.onConnectionRequest(connectionId, operation, cancel);

	}

	public void fireCommandStatus(String connectionId, String commandText, int operation) {
		if (this.eventListener != null)
			this.eventListener.onCommandStatus(connectionId, commandText, operation);

	}

	public void fireTransfer(String connectionId, String localFile, int bytesTransferred, long remainingLength, byte[] finalChunk) {
		if (this.eventListener != null)
			this.eventListener.onTransfer(connectionId, localFile, bytesTransferred, remainingLength, finalChunk);

	}

	public void fireTransferComplete(String connectionId, String commandText, int code, int errorCode, String errorMessage) {
		if (this.eventListener != null)
			this.eventListener.onTransferComplete(connectionId, commandText, code, errorCode, errorMessage);

	}

	// Intentionally does nothing.
	public void configure(String[] targets) {
	}

}
