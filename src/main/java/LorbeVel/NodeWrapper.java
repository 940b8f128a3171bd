package LorbeVel;

/**
 * Wrapper class that delegates to an underlying Segment.
 */
class NodeWrapper extends BufferList {
    /**
     * Every name, value and segment request is passed on to this node.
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
     * Gets the tag of wrapped Segment
     * @return tag of wrapped Segment
     */
    @Override
    public String getValue() {
        return target.getTag();
    }

    /**
     * Gets the depth; always 1 for a wrapper
     * @return the depth
     */
    @Override
    public int getDepth() {
        // A wrapper sits at depth 1, whatever the wrapped segment holds.
        return 1;
    }

    /**
     * Gets wrapped Segment
     * @return wrapped Segment
     */
    @Override
    public Segment getOwner() {
        // getOwner and getParent both return the same wrapped node.
        return target;
    }

    /**
     * Gets wrapped Segment
     * @return wrapped Segment
     */
    @Override
    public Segment getParent() {
        return target;
    }
}
