package LorbeVel;

/**
 * Callback for progress, status and detail events, each tagged with an int code.
 */
public interface ProgressListener6 {
    void onProgress(int level, String message);

    void onStatus(int level, String message);

    void onDetail(int level, String message, String title);
}
