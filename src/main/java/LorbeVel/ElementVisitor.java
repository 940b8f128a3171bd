package LorbeVel;

/**
 * <p>
 * MessageElement Visitor Interface
 * </p>
 * <p>
 * Defines behavior for visiting elements by segment and element index.
 * </p>
 */
public interface ElementVisitor extends EventSink {
    /**
     * The pos flags are passed through with the segment and element indexes.
     */
    public void visit(int segmentNdx, int elementNdx, boolean[] pos);
} // interface: ElementVisitor
