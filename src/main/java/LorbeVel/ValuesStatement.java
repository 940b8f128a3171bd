package LorbeVel;

/**
 * An INSERT of rows into a table: the target columns and either the rows of values (one
 * expression per column in each row) or the query whose result is inserted.
 */
public class ValuesStatement extends Node
{
    private ColumnList<Column> columns = new ColumnList<Column>();
    private ColumnList<Expression2[]> rows = new ColumnList<Expression2[]>();
    private AbstractLoadStatement source;

    public ValuesStatement(BaseSqlTransformer context)
    {
        super(context);
    }

    @Override
    public void execute(NodeVisitor2 visitor) throws Exception
    {
        visitor.visit(this);
    }

    @Override
    public ColumnList<Column> createItems()
    {
        return this.columns;
    }

    @Override
    public void setSources(ColumnList<Column> columns)
    {
        this.setColumns(columns);
        // Columns that carry their values (as SET items do) give the row of values.
        Expression2[] row = new Expression2[this.columns.size()];
        for (int i = 0; i < row.length; i++)
            row[i] = this.columns.get(i) instanceof ColumnRef ? ((ColumnRef) this.columns.get(i)).getExpression() : null;
        if (row.length > 0 && !java.util.Arrays.asList(row).contains(null))
            this.rows.add(row);
    }

    public ColumnList<Column> getColumns()
    {
        return this.columns;
    }

    public void setColumns(ColumnList<Column> columns)
    {
        this.columns = columns == null ? new ColumnList<Column>() : columns;
    }

    public void setTable(TableName table)
    {
        this.setSchema((Expression) table);
    }

    /** The rows of values, one array of expressions per row. */
    public ColumnList<Expression2[]> getValueRows()
    {
        return this.rows;
    }

    public ColumnList<Expression2[]> getRows()
    {
        return this.rows;
    }

    public void setRows(ColumnList<Expression2[]> rows)
    {
        this.rows = rows == null ? new ColumnList<Expression2[]>() : rows;
    }

    /** The query whose rows are inserted, or null when the rows are given as values. */
    public AbstractLoadStatement getSource()
    {
        return this.source;
    }

    public AbstractLoadStatement getSourceQuery()
    {
        return this.source;
    }

    public void setValues(AbstractLoadStatement source)
    {
        this.source = source;
    }

    @Override
    public boolean supportsUpdates()
    {
        return true;
    }

    @Override
    public Object clone()
    {
        ValuesStatement copy = new ValuesStatement(this.getContext());
        copy.copyFrom(this);
        return copy;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void copyFrom(Node node)
    {
        super.copyFrom(node);
        ValuesStatement from = (ValuesStatement) node;
        this.columns = (ColumnList<Column>) from.columns.clone();
        this.rows = new ColumnList<Expression2[]>();
        for (Expression2[] row : from.rows)
            this.rows.add(row.clone());
        this.source = from.source == null ? null : (AbstractLoadStatement) from.source.clone();
    }
}
