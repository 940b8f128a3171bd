package LorbeVel;

/**
 * Groups nested elements (IN-list values and tuples); members are added as rows.
 */
class ElementGroup extends ConfiguredNodeGroup
{
    public ElementGroup() {
        super(true, "", null, null, null);
    }
    
    protected int getPriority(final Row f) {
        return 0;
    }
    
    /**
     * A nested group is added directly instead of through the base addRow logic.
     */
    public void addChild(final Row row) {
        if (row instanceof ElementGroup) {
            this.add(row);
        }
        else {
            super.addRow(row);
        }
    }
}
