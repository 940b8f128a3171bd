package LorbeVel;

/**
 * Receives exceptions.
 */
public interface ExceptionHandler
{
    /**
     * Called when an exception occurs.
     * 
     * @param e exception to handle
     */
    void onError(Exception e);
}
