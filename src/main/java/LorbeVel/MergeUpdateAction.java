package LorbeVel;

/**
 * The UPDATE branch of a MERGE; it holds the column list that the update assigns.
 */
public class MergeUpdateAction extends ContextHolder
{
    private ColumnList<Column> items;
    
    public MergeUpdateAction(final ColumnList<Column> items) {
        super(MergeActionType.MERGE_UPDATE);
        this.items = items;
    }
    
    public ColumnList<Column> getItems() {
        return this.items;
    }
}
