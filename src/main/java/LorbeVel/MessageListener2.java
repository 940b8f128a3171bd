package LorbeVel;

/**
 * Receives streamed messages: a start, any number of data chunks, then an end or an error.
 */
public interface MessageListener2 {
    void onStart(String data);

    void onEnd();

    void onData(String data);

    void onError(String msg);
}
