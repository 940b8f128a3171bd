package LorbeVel;

/**
 * A DELETE statement: the table rows are deleted from, the WHERE condition, and the query that
 * selects the keys of the rows to delete when the deletion runs through one.
 * <pre>DELETE [FROM] table [WHERE condition]</pre>
 */
public class NestedQuery extends Node
{
    private Condition where;
    private AbstractLoadStatement query;

    public NestedQuery(BaseSqlTransformer context)
    {
        super(context);
    }

    public NestedQuery(Tokenizer tk, BaseSqlTransformer context) throws Exception
    {
        super(context);
        // Consumes the DELETE keyword itself.
        tk.getFirstItem();
        if (tk.getNextItem().matches("FROM"))
            tk.getFirstItem();
        this.schema = TokenParser.parseTableName(tk);
        if (tk.getNextItem().matches("WHERE"))
        {
            tk.getFirstItem();
            this.where = SubqueryTable.parseCondition(tk, this);
        }
    }

    @Override
    public void execute(NodeVisitor2 visitor) throws Exception
    {
        visitor.visit(this);
    }

    public void setTable(TableName table)
    {
        this.setSchema((Expression) table);
    }

    public Expression getTableRef()
    {
        return this.getSchema();
    }

    public void setTableRef(TableName table)
    {
        this.setSchema((Expression) table);
    }

    public String getAlias()
    {
        return this.getSchema() == null ? null : this.getSchema().getAlias();
    }

    @Override
    public Condition getParameters()
    {
        return this.where;
    }

    @Override
    public void setParameters(Condition where)
    {
        this.where = where;
    }

    public Condition getWhere()
    {
        return this.where;
    }

    public void setWhere(Condition where)
    {
        this.where = where;
    }

    public AbstractLoadStatement getQuery()
    {
        return this.query;
    }

    public void setQuery(AbstractLoadStatement query)
    {
        this.query = query;
    }

    @Override
    public boolean supportsUpdates()
    {
        return true;
    }

    @Override
    public Object clone()
    {
        NestedQuery copy = new NestedQuery(this.getContext());
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(Node node)
    {
        super.copyFrom(node);
        NestedQuery source = (NestedQuery) node;
        this.where = source.where == null ? null : (Condition) source.where.clone();
        this.query = source.query == null ? null : (AbstractLoadStatement) source.query.clone();
    }
}
