package LorbeVel;

/**
 * Wrapper class that delegates to an underlying Segment.
 */
class NodeWrapper extends SegmentBase {
    /**
     * Every name, description and segment request is passed on to this node.
     */
    private Segment target;

    /**
     * @param pnode the underlying node to wrap
     */
    public NodeWrapper(Segment pnode) {
        this.target = pnode;
    }

    /**
     * Gets name of wrapped Segment
     * @return name of wrapped Segment
     */
    @Override
    public String getName() {
        return target.getName();
    }

    /**
     * Gets description of wrapped Segment
     * @return description of wrapped Segment
     */
    @Override
    public String getDescription() {
        return target.getDescription();
    }

    /**
     * Gets number of elements; always 1 for a wrapper
     * @return value of number of elements
     */
    @Override
    public int getElementCount() {
        // A wrapper counts as a single element, whatever the wrapped segment holds.
        return 1;
    }

    /**
     * Gets wrapped Segment
     * @return wrapped Segment
     */
    @Override
    public Segment getSegment() {
        // getSegment and getInnerSegment both return the same wrapped node.
        return target;
    }

    /**
     * Gets wrapped Segment
     * @return wrapped Segment
     */
    @Override
    public Segment getInnerSegment() {
        return target;
    }
}
