package LorbeVel;

/**
 * An UPDATE statement: the target table, the SET assignments (each a column with its new value)
 * and the WHERE condition.
 * <pre>UPDATE table SET column = expression [, column = expression]... [WHERE condition]</pre>
 */
public class SubqueryTable extends Node
{
    private ColumnList<ColumnRef> assignments = new ColumnList<ColumnRef>();
    private Condition where;
    private AbstractLoadStatement query;
    /** The FROM tables of UPDATE ... SET ... FROM ..., with their joins; null without FROM. */
    private Expression from;

    public SubqueryTable(BaseSqlTransformer context)
    {
        super(context);
    }

    public SubqueryTable(Tokenizer tk, BaseSqlTransformer context) throws Exception
    {
        super(context);
        // Consumes the UPDATE keyword itself.
        tk.getFirstItem();
        this.schema = TokenParser.parseTableName(tk);
        tk.setName("SET");
        while (true)
        {
            ColumnRef column = TokenParser.parseColumnRef(tk);
            tk.setName("=");
            Expression2 value = TokenParser.parseExpression(tk, this);
            this.assignments.add(new ColumnRef(column.getQualifier(), column.getName(), value));
            if (!tk.getNextItem().matches(","))
                break;
            tk.getFirstItem();
        }
        if (tk.getNextItem().matches("FROM"))
        {
            tk.getFirstItem();
            this.from = TokenParser.parseFrom(tk, this);
        }
        if (tk.getNextItem().matches("WHERE"))
        {
            tk.getFirstItem();
            this.where = parseCondition(tk, this);
        }
    }

    /**
     * Parses a condition; a value that is no condition is an error.
     */
    static Condition parseCondition(Tokenizer tk, Node owner) throws Exception
    {
        Expression2 condition = TokenParser.parseExpression(tk, owner);
        if (!(condition instanceof Condition))
            throw tk.getError("A condition is expected after WHERE.");
        return (Condition) condition;
    }

    @Override
    public void execute(NodeVisitor2 visitor) throws Exception
    {
        visitor.visit(this);
    }

    public ColumnList<ColumnRef> getItems()
    {
        return this.assignments;
    }

    /** The SET assignments, the columns the statement writes. */
    @Override
    public ColumnList<Column> createItems()
    {
        return new ColumnList<Column>(this.assignments.toArray(new Column[0]));
    }

    /** The SET items, each column with its value. */
    @Override
    public void setSources(ColumnList<Column> columns)
    {
        ColumnList<ColumnRef> items = new ColumnList<ColumnRef>();
        for (Column column : columns)
            items.add(column instanceof ColumnRef ? (ColumnRef) column
                    : new ColumnRef(column.getTable(), column.getName(), column.getAlias(), column.getExpression(), null));
        this.setAssignments(items);
    }

    public ColumnList<ColumnRef> getAssignments()
    {
        return this.assignments;
    }

    public void setAssignments(ColumnList<ColumnRef> assignments)
    {
        this.assignments = assignments == null ? new ColumnList<ColumnRef>() : assignments;
    }

    public void setColumns(ColumnList<ColumnRef> assignments)
    {
        this.setAssignments(assignments);
    }

    public void setTable(TableName table)
    {
        this.setSchema((Expression) table);
    }

    /** The updated table. */
    public Expression getSource()
    {
        return this.getSchema();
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

    public void setCondition(Condition where)
    {
        this.where = where;
    }

    public Expression getFrom()
    {
        return this.from;
    }

    /** The query that selects the rows to update, when the update runs through one. */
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
        SubqueryTable copy = new SubqueryTable(this.getContext());
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(Node node)
    {
        super.copyFrom(node);
        SubqueryTable source = (SubqueryTable) node;
        this.assignments = new ColumnList<ColumnRef>();
        for (ColumnRef assignment : source.assignments)
            this.assignments.add((ColumnRef) assignment.clone());
        this.where = source.where == null ? null : (Condition) source.where.clone();
        this.query = source.query == null ? null : (AbstractLoadStatement) source.query.clone();
        this.from = source.from == null ? null : (Expression) source.from.clone();
    }
}
