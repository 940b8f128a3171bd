package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The statements run in this process, as sessions for the sys_querystats table: a statement is
 * registered when it starts (running) and marked stopped with its affected rows when it ends.
 * The latest MAX_SESSIONS sessions are kept.
 */
class SessionRegistry {
	private static final int MAX_SESSIONS = 100;
	private static final List<SessionToken> sessions = new ArrayList<SessionToken>();

	/** Registers the statement the executor starts to run. */
	static SessionToken start(Executor executor) {
		SessionToken session = new SessionToken(executor, DateTimeValue.now());
		session.enabled = true;
		synchronized (sessions) {
			if (sessions.size() >= MAX_SESSIONS)
				sessions.remove(0);
			sessions.add(session);
		}
		return session;
	}

	/** Marks the session stopped, with the rows its statement affected. */
	static void finish(SessionToken session, long affectedRows) {
		session.timestamp = affectedRows;
		session.enabled = false;
	}

	/**
	 * The sessions of the connection with the id (any connection when null) and with the session
	 * id (any when null).
	 */
	static SessionToken[] findSessions(String connectionId, String id) {
		List<SessionToken> found = new ArrayList<SessionToken>();
		synchronized (sessions) {
			for (SessionToken session : sessions) {
				Executor owner = (Executor) session.getSource();
				if ((connectionId == null || connectionId.equals(owner.getConnection().getId()))
						&& (id == null || id.equals(session.uuid)))
					found.add(session);
			}
		}
		return found.toArray(new SessionToken[found.size()]);
	}
}
