package LorbeVel;

/**
 * Receives the messages and errors of a crypto engine.
 */
public interface BaseAssociation {
    void onMessage(int type, String text);

    void onError(long id, int err);
}
