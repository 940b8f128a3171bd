package LorbeVel;

/**
 * Receives events and decoded values, where nBytes is the encoded size.
 */
public interface EventCallback
{
    void onEvent(int eventType, String errorMessage);

    void onValue(long value, int nBytes);
    /** Receives a traced action and its arguments (see TraceLog). */
    void dispatch(String name, Object[] args);
}
