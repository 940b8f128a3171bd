package LorbeVel;

/**
 * Thrown by a continue element: the enum or call around it ends the current item and goes on
 * with the next one. Outside an enum or call it reaches the caller as an error.
 */
public class ContinueException extends ElementException {
    /**
     * @param element The continue element
     */
    public ContinueException(Element element) {
        super("rsb:continue", "rsb:continue can only be used within a enum or call", element);
    }
}
