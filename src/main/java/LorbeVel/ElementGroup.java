package LorbeVel;

/**
 * Groups nested elements; its computed value is just the result of computing its children.
 */
class ElementGroup extends ConfiguredNodeGroup
{
    public ElementGroup() {
        super(true, "", null, null, null);
    }
    
    @Override
    public int compute(final LayoutState state, final QueryContext3 queryContext3) {
        return this.computeChildren(state, queryContext3);
    }
    
    @Override
    protected int getPriority(final Row f) {
        return 0;
    }
    
    /**
     * A nested group is added directly instead of through the base addChild logic.
     */
    @Override
    public void addChild(final Row row) {
        if (row instanceof ElementGroup) {
            this.add(row);
        }
        else {
            super.addChild(row);
        }
    }
}
