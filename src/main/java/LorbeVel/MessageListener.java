package LorbeVel;

/**
 * Callback for text messages.
 */
public interface MessageListener {
    void onMessage(String message);
}
