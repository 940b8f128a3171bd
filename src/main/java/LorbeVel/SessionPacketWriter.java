package LorbeVel;

/**
 * The output of one session: the packets written to it go to its client through the byte sink of
 * the session at once, and are dropped once the session is disconnected. It keeps nothing, so
 * toByteArray gives no bytes and reset has nothing to empty.
 */
final class SessionPacketWriter implements PacketWriter
{
    private final String sessionId;

    private final SessionManager sessionManager;

    private final ByteSink sink;

    SessionPacketWriter(String sessionId, SessionManager sessionManager, ByteSink sink)
    {
        this.sessionId = sessionId;
        this.sessionManager = sessionManager;
        this.sink = sink;
    }

    @Override
    public void write(int b)
    {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] data, int offset, int length)
    {
        if (sessionManager.isConnected(sessionId))
            sink.write(data, offset, length);
    }

    @Override
    public byte[] toByteArray()
    {
        return new byte[0];
    }

    @Override
    public void reset()
    {
    }
}
