package LorbeVel;

/**
 * A fixed-name, depth-3 entry whose value is the owning segment's tag.
 */
class ItemReference extends BufferList {
    private ItemSegment segment;

    
    public ItemReference(ItemSegment itemOwner) {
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
    public ItemSegment getOwner() {
        return this.segment;
    }

    
    /**
     * The parent is the same segment as the owner.
     */
    @Override
    public ItemSegment getParent() {
        return this.segment;
    }
}
