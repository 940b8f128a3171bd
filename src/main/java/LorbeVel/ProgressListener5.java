package LorbeVel;

/**
 * Receives the events of a JwsProcessor: errors, header parameters and properties.
 */
public interface ProgressListener5 {
    void onError(int code, String message);

    void onHeader(String name, String value, int flags);

    void onProperty(String key, String value);
}
