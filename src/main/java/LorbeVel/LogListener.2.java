package LorbeVel;

/**
 * Receives log output by level, plus start and end notices.
 */
public interface LogListener
{
    void onError(int code, String message);

    void onMessage(String message);

    void onWarning(String message);

    void onInfo(String message);

    void onDebug(String message);

    void onTrace(String message);

    void onStart();

    void onEnd();
}
