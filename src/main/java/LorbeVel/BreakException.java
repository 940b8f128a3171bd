package LorbeVel;

/**
 * Exception thrown when a break element is used in an unsupported context.
 */
public class BreakException extends ElementException {
    /**
     * Creates a new BreakException for unsupported break usage.
     * 
     * @param element The element where the unsupported break was encountered
     */
    public BreakException(Element element) {
        // The message is fixed, and only the element varies.
        super("rsb:break", "rsb:break can only be used within a enum or call", element);
    }
}
