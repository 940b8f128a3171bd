package LorbeVel;

/**
 * The bytes of one session, sent as they are written to its client through the session manager.
 */
final class SessionByteSink implements ByteSink
{
    private final String sessionId;

    private final SessionManager sessionManager;

    SessionByteSink(String sessionId, SessionManager sessionManager)
    {
        this.sessionId = sessionId;
        this.sessionManager = sessionManager;
    }

    @Override
    public void write(byte[] data, int offset, int length)
    {
        sessionManager.send(sessionId, data, offset, length);
    }

    /** Each write is sent at once: nothing waits. */
    @Override
    public void flush()
    {
    }
}
