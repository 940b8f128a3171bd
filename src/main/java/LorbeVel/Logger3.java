package LorbeVel;

/**
 * Receives log messages.
 */
public interface Logger3 {

    /**
     * Logs at a numeric level; the other overloads log by type, with or without a code.
     */
    public void log(int level, String message);

    public void log(String type, String message, int code);

    public void log(String type, String message);
    
}
