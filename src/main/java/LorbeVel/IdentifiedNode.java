package LorbeVel;

/**
 * Each instance draws the next number from a static counter at construction; the counter is not
 * synchronized. The node acts as its own single child.
 */
abstract class IdentifiedNode extends IndexedValue2 implements ChildNode
{
    private static int instanceCount;
    private boolean consumed;
    
    static {
        IdentifiedNode.instanceCount = 0;
    }
    
    public IdentifiedNode() {
        super(instanceCount++, 4, false);
        this.consumed = false;
    }
    
    @Override
    public ChildNode child(final int child) {
        // Indexes 0 and below return this node; every higher index returns null.
        return (child <= 0) ? this : null;
    }
    
    @Override
    public int count() {
        return 1;
    }
    
    @Override
    public boolean isLeaf() {
        // A node counts as a leaf only after markConsumed has been called.
        return this.consumed;
    }
    
    public void markConsumed() {
        this.consumed = true;
    }
}
