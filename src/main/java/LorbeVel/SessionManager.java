package LorbeVel;

/**
 * The sessions of a protocol server, named by their ids: what a connection model sends to its
 * client and reports of it (the MySQL-protocol listener, MySqlSession, keeps them).
 */
interface SessionManager
{
    /** Sends the bytes, as they are, to the client of the session. */
    void send(String sessionId, byte[] data, int offset, int length);

    /** Reports a packet payload that the session received. */
    void traceIncoming(String sessionId, byte[] data, int offset, int length);

    boolean isConnected(String sessionId);

    /** Closes the session's connection. */
    void disconnect(String sessionId);

    /** The data kept of the session: the address of its client. */
    Object getSessionData(Object sessionId);

    /** Records the context of a session that has logged in. */
    void register(String sessionId, TaskContext context);
}
