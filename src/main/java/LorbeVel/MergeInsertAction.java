package LorbeVel;

/**
 * The INSERT branch of a MERGE; it holds the columns the insert gives values to.
 */
public class MergeInsertAction extends ContextHolder
{
    private ColumnList<Column> columns;

    public MergeInsertAction(final ColumnList<Column> columns) {
        super(MergeActionType.MERGE_INSERT);
        this.columns = columns;
    }

    public ColumnList<Column> getColumns() {
        return this.columns;
    }
}
