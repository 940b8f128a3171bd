package LorbeVel;

/**
 * One change an ALTER TABLE statement makes: its kind and the column definitions it adds or
 * changes, with its IF [NOT] EXISTS and placement options.
 */
public abstract class UpdateTarget
{
    private final TableChangeType changeType;
    private ColumnList<ColumnDefinition> columns;
    private final boolean first;
    private final boolean ifExists;
    private final boolean cascade;

    protected UpdateTarget(TableChangeType changeType)
    {
        this(changeType, new ColumnList<ColumnDefinition>(), false, false, false);
    }

    protected UpdateTarget(TableChangeType changeType, ColumnList<ColumnDefinition> columns, boolean first,
            boolean ifExists, boolean cascade)
    {
        this.changeType = changeType;
        this.columns = columns == null ? new ColumnList<ColumnDefinition>() : columns;
        this.first = first;
        this.ifExists = ifExists;
        this.cascade = cascade;
    }

    public TableChangeType getChangeType()
    {
        return this.changeType;
    }

    public TableChangeType getAction()
    {
        return this.changeType;
    }

    public ColumnList<ColumnDefinition> getColumns()
    {
        return this.columns;
    }

    public ColumnList<ColumnDefinition> getItems()
    {
        return this.columns;
    }

    public void setItems(ColumnList<ColumnDefinition> columns)
    {
        this.columns = columns == null ? new ColumnList<ColumnDefinition>() : columns;
    }

    /** True when an added column goes first. */
    public boolean isFirst()
    {
        return this.first;
    }

    /** True for IF EXISTS (IF NOT EXISTS when adding). */
    public boolean isIfExists()
    {
        return this.ifExists;
    }

    public boolean isCascade()
    {
        return this.cascade;
    }
}
