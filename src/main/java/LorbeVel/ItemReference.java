package LorbeVel;

/**
 * A fixed-name, depth-3 entry whose value is the owning segment's tag.
 */
class ItemReference extends BufferList {
    private Segment segment;

    
    public ItemReference(Segment itemOwner) {
        this.segment = itemOwner;
    }

    
    @Override
    public String getName() {
        return "IX";
    }

    
    @Override
    public String getValue() {
        return this.segment.getTag();
    }

    
    @Override
    public int getDepth() {
        return 3;
    }

    
    @Override
    public Segment getOwner() {
        return this.segment;
    }

    
    /**
     * The parent is the same segment as the owner.
     */
    @Override
    public Segment getParent() {
        return this.segment;
    }
}
