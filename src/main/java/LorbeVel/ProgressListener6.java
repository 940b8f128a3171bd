package LorbeVel;

/**
 * Callback for progress, status and detail events, each tagged with an int code.
 */
public interface ProgressListener6 {
    void onProgress(int i, String str);

    void onStatus(int i, String str);

    void onDetail(int i, String str, String str2);
}
