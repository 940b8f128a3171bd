package LorbeVel;

/**
 * Logging target with an on/off switch and a level.
 */
public interface MessageLogger
{
    // ---------- Methods ----------
    boolean isEnabled();
    int getLevel();
    void logMessage(int level, String topic, String message);
    void logBinary(String topic, byte[] buffer, int offset, int count);
    void logBytes(String topic, byte[] buffer, int offset, int count);
}
