package LorbeVel;

/**
 * A SELECT query: the select list, the FROM table with the tables joined to it, the WHERE and
 * HAVING conditions, GROUP BY and ORDER BY lists and the LIMIT/OFFSET and paging bounds.
 */
public class SelectNode extends AbstractLoadStatement
{
    private ColumnList<Column> columns = new ColumnList<Column>();
    private Condition where;
    private Condition having;
    private ColumnList<Expression2> groupBy = new ColumnList<Expression2>();
    /** The option given with GROUP BY (WITH ROLLUP). */
    private boolean groupingFlag;
    private ColumnList<OrderByItem> orderBy = new ColumnList<OrderByItem>();
    private boolean wildcard;
    private boolean distinctQuery;

    public SelectNode(BaseSqlTransformer context)
    {
        super(context);
    }

    public SelectNode(ColumnList<Column> columns, Condition where, Condition having,
            ColumnList<Expression2> groupBy, ColumnList<OrderByItem> orderBy, boolean groupingFlag, Expression from,
            ColumnList<ColumnExpression> tables, boolean distinct, Expression2 lowerBound, Expression2 upperBound,
            boolean distinctSet, BaseSqlTransformer context)
    {
        super(context);
        this.setColumns(columns);
        this.where = where;
        this.having = having;
        this.setGroupBy(groupBy, groupingFlag);
        this.setOrderItems(orderBy);
        this.schema = from;
        this.setTables(tables == null ? new ColumnList<ColumnExpression>() : tables);
        this.setFlag(distinct);
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.distinct = distinctSet;
    }

    @Override
    public void execute(NodeVisitor2 visitor) throws Exception
    {
        visitor.visit(this);
    }

    // - select list -

    @Override
    public ColumnList<Column> createItems()
    {
        return this.columns;
    }

    @Override
    public void setSources(ColumnList<Column> columns)
    {
        this.setColumns(columns);
    }

    public void setColumns(ColumnList<Column> columns)
    {
        this.columns = columns == null ? new ColumnList<Column>() : columns;
    }

    public void setColumnList(ColumnList<Column> columns)
    {
        this.setColumns(columns);
    }

    /**
     * Makes the select list the single given constant.
     */
    public void setColumn(ColumnExpression constant)
    {
        ColumnList<Column> list = new ColumnList<Column>();
        list.add(new TerminalNode(constant));
        this.columns = list;
    }

    public ColumnList<Column> getColumns()
    {
        return this.columns;
    }

    public ColumnList<Column> getSelectList()
    {
        return this.columns;
    }

    public ColumnList<Column> getSelectItems()
    {
        return this.columns;
    }

    public ColumnList<Column> getItems()
    {
        return this.columns;
    }

    public ColumnList<Column> getExpressions()
    {
        return this.columns;
    }

    public ColumnList<Column> getSelectColumns()
    {
        return this.columns;
    }

    public void setSelectList(ColumnList<Column> columns)
    {
        this.setColumns(columns);
    }

    /**
     * True when the select list has a star (SELECT * or table.*).
     */
    public boolean hasAsterisk()
    {
        if (this.wildcard)
            return true;
        for (Column column : this.columns)
            if (column.isWildcard())
                return true;
        return false;
    }

    public ColumnList<Column> getColumnList()
    {
        return this.columns;
    }

    /**
     * True for SELECT *.
     */
    public boolean isWildcard()
    {
        return this.wildcard;
    }

    public void setWildcard(boolean wildcard)
    {
        this.wildcard = wildcard;
    }

    /**
     * True for SELECT DISTINCT.
     */
    @Override
    public boolean isDistinct()
    {
        return this.distinctQuery;
    }

    @Override
    public void setFlag(boolean distinct)
    {
        this.distinctQuery = distinct;
    }

    // - FROM -

    public Expression getFrom()
    {
        return this.getSchema();
    }

    public Expression getFromTables()
    {
        return this.getSchema();
    }

    public Expression getFromTable()
    {
        return this.getSchema();
    }

    public Expression getTable()
    {
        return this.getSchema();
    }

    public Expression getTableRef()
    {
        return this.getSchema();
    }

    public Expression getSource()
    {
        return this.getSchema();
    }

    public Expression getSourceTable()
    {
        return this.getSchema();
    }

    public Expression getTargetTable()
    {
        return this.getSchema();
    }

    public String getTargetName()
    {
        return this.getSchema() == null ? null : this.getSchema().getName();
    }

    public void setFrom(TableName table)
    {
        this.setSchema((Expression) table);
    }

    public void setTable(TableName table)
    {
        this.setSchema((Expression) table);
    }

    public void setTableRef(TableName table)
    {
        this.setSchema((Expression) table);
    }

    /** The ? markers of the query, those of the queries nested in it included, in the order they are written. */
    public ColumnList<ColumnExpression> getTableList()
    {
        return this.getTables();
    }

    // - WHERE and HAVING -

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

    @Override
    public void unsetParameters(Condition where)
    {
        if (this.where == where)
            this.where = null;
    }

    public Condition getWhere()
    {
        return this.where;
    }

    public Condition getCriteria()
    {
        return this.where;
    }

    public Condition getFilter()
    {
        return this.where;
    }

    public Condition getCondition()
    {
        return this.where;
    }

    public void setWhere(Condition where)
    {
        this.where = where;
    }

    public void setCriteria(Condition where)
    {
        this.where = where;
    }

    public void setFilter(Condition where)
    {
        this.where = where;
    }

    public void setCondition(Condition where)
    {
        this.where = where;
    }

    public Condition getHaving()
    {
        return this.having;
    }

    public Condition getHavingItems()
    {
        return this.having;
    }

    public void setHaving(Condition having)
    {
        this.having = having;
    }

    // - GROUP BY -

    public ColumnList<Expression2> getGroupBy()
    {
        return this.groupBy;
    }

    @Override
    public ColumnList<Expression2> getGroupByItems()
    {
        return this.groupBy;
    }

    public void setGroupBy(ColumnList<Expression2> groupBy, boolean groupingFlag)
    {
        this.groupBy = groupBy == null ? new ColumnList<Expression2>() : groupBy;
        this.groupingFlag = groupingFlag;
    }

    public void setGrouping(ColumnList<Expression2> groupBy, boolean groupingFlag)
    {
        this.setGroupBy(groupBy, groupingFlag);
    }

    public boolean getGroupingFlag()
    {
        return this.groupingFlag;
    }

    public boolean getGroupingOption()
    {
        return this.groupingFlag;
    }

    public boolean getGroupByOptions()
    {
        return this.groupingFlag;
    }

    public boolean getDistinctFlag()
    {
        return this.groupingFlag;
    }

    public boolean getExtras()
    {
        return this.groupingFlag;
    }

    // - ORDER BY, LIMIT, OFFSET -

    @Override
    public ColumnList<OrderByItem> getOrderItems()
    {
        return this.orderBy;
    }

    @Override
    public void setOrderItems(ColumnList<OrderByItem> orderBy)
    {
        this.orderBy = orderBy == null ? new ColumnList<OrderByItem>() : orderBy;
    }

    public void setOrderBy(ColumnList<OrderByItem> orderBy)
    {
        this.setOrderItems(orderBy);
    }

    public ColumnList<OrderByItem> getOrderBy()
    {
        return this.orderBy;
    }

    @Override
    public boolean hasSort()
    {
        return !this.orderBy.isEmpty();
    }

    public Expression2 getOffset()
    {
        return this.upperBound;
    }

    public void setOffset(Expression2 offset)
    {
        this.upperBound = offset;
    }

    /**
     * True for a query on one table without joins, grouping, HAVING, DISTINCT or sub-query.
     */
    public boolean isSimpleSelect()
    {
        Expression from = this.getSchema();
        return from != null && !from.hasSubQuery() && !from.hasPredicate() && !from.hasParent()
                && this.groupBy.isEmpty()
                && this.having == null && !this.isDistinct() && !this.isDistinctSet();
    }

    @Override
    public Object clone()
    {
        SelectNode copy = new SelectNode(this.getContext());
        copy.copyFrom(this);
        return copy;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void copyFrom(Node node)
    {
        super.copyFrom(node);
        SelectNode source = (SelectNode) node;
        this.columns = (ColumnList<Column>) source.columns.clone();
        this.where = source.where == null ? null : (Condition) source.where.clone();
        this.having = source.having == null ? null : (Condition) source.having.clone();
        this.groupBy = (ColumnList<Expression2>) source.groupBy.clone();
        this.groupingFlag = source.groupingFlag;
        this.orderBy = (ColumnList<OrderByItem>) source.orderBy.clone();
        this.wildcard = source.wildcard;
        this.distinctQuery = source.distinctQuery;
        this.sortSpec = source.sortSpec;
    }
}
