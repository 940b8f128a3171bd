package LorbeVel;

/**
 * Interface for receiving callbacks when errors occur.
 */
public interface ErrorListener {
    
    /**
     * Called when an error occurs.
     * 
     * @param code the error code
     * @param message a descriptive error message
     */
    void onError(int code, String message);
}
