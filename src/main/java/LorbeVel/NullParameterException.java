package LorbeVel;

/**
 * Thrown when a provided parameter is null.
 */
public class NullParameterException extends IllegalArgumentException {
    /**
     * The name is placed into the message as given.
     */
    public NullParameterException(String name) {
        super("Parameter " + name + " cannot be null.");
    }
}
