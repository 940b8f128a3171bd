package LorbeVel;

/**
 * Receives messages, warnings, info and status changes; isSupported reports whether a message type
 * is handled.
 */
abstract class AbstractEventSink extends AbstractEventHandler
{
    public AbstractEventSink(Object provider)
    {
        super(provider);
    }

    public abstract void onMessage(String text);

    public abstract void onWarning(String text);

    public abstract void onInfo(String text);

    public abstract void onStatusChanged(PgpKeyHolder session, boolean immediate, boolean success);

    public abstract boolean isSupported(int messageType);

}
