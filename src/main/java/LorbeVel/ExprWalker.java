package LorbeVel;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The context a resolver tree is walked with (ParentNode.visitAll): each statement level reports
 * its FROM items by depth and the execution nodes it resolved, and the walk is marked complete at
 * the end. The query plan built from the walk opens its row sources with it (QueryPlanContext).
 * The static helpers collect the expression leaves under a node of the evaluation tree.
 */
class ExprWalker implements QueryPlanContext
{
    private final QueryContext3 context;
    /** The FROM items of each statement level, by depth. */
    private final TreeMap<Integer, List<Expression>> levels = new TreeMap<Integer, List<Expression>>();
    /** The execution nodes resolved by each level, in the order the levels finished. */
    private final List<TreeMap<String, EntryCollection>> targets = new ArrayList<TreeMap<String, EntryCollection>>();
    /** Whether the WHERE clause was applied while the last targets were resolved. */
    private boolean whereApplied;
    /** The GROUP BY items and HAVING condition of the statement, once copied. */
    private ColumnList<Expression2> grouping;
    private Condition having;
    private List<Container> joinConditions;
    /** The cross-applied sub-queries of the statement and the outer references each is run with. */
    private final java.util.IdentityHashMap<AbstractLoadStatement, ResultRows> crossApplied = new java.util.IdentityHashMap<AbstractLoadStatement, ResultRows>();
    private boolean complete;
    private boolean flag;
    /** The query options of the statement walked (see OptionedStatement). */
    private java.util.Map<String, String> options;

    ExprWalker(QueryContext3 context)
    {
        this.context = context;
    }

    QueryContext3 getContext()
    {
        return context;
    }

    /** Forgets what an earlier walk recorded. */
    void reset()
    {
        levels.clear();
        targets.clear();
        whereApplied = false;
        complete = false;
        grouping = null;
        having = null;
        joinConditions = null;
        crossApplied.clear();
    }

    void setFlag(boolean flag)
    {
        this.flag = flag;
    }

    void setOptions(java.util.Map<String, String> options)
    {
        this.options = options;
    }

    /** The FROM items recorded for the statement level at the given depth; null when none were. */
    List<Expression> getFromItems(int depth)
    {
        return levels.get(depth);
    }

    /** Records the FROM items of the statement level at the given depth. */
    void addLevel(int depth, List<? extends Expression> items)
    {
        levels.put(depth, new ArrayList<Expression>(items));
    }

    void setComplete(boolean complete)
    {
        this.complete = complete;
    }

    /** Records the execution nodes a statement level resolved. */
    void setTargets(TreeMap<String, EntryCollection> nodes, boolean whereApplied)
    {
        targets.add(nodes);
        this.whereApplied = whereApplied;
    }

    /** The condition nodes of the nested joins of the statement the walk resolves; null when none. */
    void setResults(List<Container> joinConditions)
    {
        this.joinConditions = joinConditions;
    }

    /** Keeps the outer references a cross-applied sub-query of the statement is run with. */
    void setSubQuery(AbstractLoadStatement subQuery, ResultRows rows)
    {
        crossApplied.put(subQuery, rows);
    }

    /** The GROUP BY items of the statement the walk resolves. */
    void setOrder(ColumnList<Expression2> grouping)
    {
        this.grouping = grouping;
    }

    /** The HAVING condition of the statement the walk resolves. */
    void setRows(Condition having)
    {
        this.having = having;
    }

    /**
     * The column nodes resolved so far whose FROM item has the given alias (compared without
     * regard to case): the references a sub-query makes to that table of an outer query.
     */
    List<Expression3> walk(String alias)
    {
        List<Expression3> result = new ArrayList<Expression3>();
        for (TreeMap<String, EntryCollection> nodes : targets)
        {
            for (EntryCollection entries : nodes.values())
            {
                for (Expression3 node : entries.getEntries())
                {
                    Expression from = node.getFromItem();
                    if (from != null && QueryUtils.equalsIgnoreCase(from.getAlias(), alias))
                    {
                        result.add(node);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public QueryContext3 getSession()
    {
        return context;
    }

    /**
     * One query for the table: SELECT * from it alone (without its join and pivot) with the
     * criteria of the statement the source takes on it (PushdownContext); the rest of the
     * statement is evaluated over its rows. No keys are known for it.
     */
    @Override
    public TableDescriptor2 getTableDescriptor(boolean leftSemi, boolean writing, Expression table) throws Exception
    {
        Expression source = Expression.builderFrom(table).setPredicate(null).setStep(null).build();
        TableName pushed = table.getStep() != null ? source
                : new PushdownContext(context.getPushdown(), true, true).getRules().get(0).apply(source, false);
        final ExprParser[] sqls = { new ExprParser(pushed == source ? selectAll(source) : pushed.getSubQuery()) };
        final boolean schemaOnly = isSchemaOnly(table);
        final boolean reentrant = isReentrant(table);
        return new TableDescriptor2()
        {
            public ExprParser[] getKeyExpressions()
            {
                return new ExprParser[0];
            }

            public boolean isValid()
            {
                return false;
            }

            public int getKeyCount()
            {
                return 0;
            }

            public boolean isUnique()
            {
                return false;
            }

            public ExprParser[] getSqls()
            {
                return sqls;
            }

            public ResultSet2 getOpenResult()
            {
                return null;
            }

            public boolean isSchemaOnly()
            {
                return schemaOnly;
            }

            public boolean isReentrant()
            {
                return reentrant;
            }
        };
    }

    private static SelectNode selectAll(Expression table)
    {
        ColumnList<Column> all = new ColumnList<Column>();
        all.add(new WildcardMatcher2());
        return new SelectNode(all, null, null, null, null, false, table, null, false, null, null, false, null);
    }

    /**
     * SELECT * from the pushed query of the table as a derived table under the table's alias,
     * with its pivot; columnNames, when given, become the select list of the pushed query.
     */
    @Override
    public AbstractLoadStatement createPivotQuery(AbstractLoadStatement source, Expression table, String[] columnNames)
            throws Exception
    {
        AbstractLoadStatement query = (AbstractLoadStatement) source.clone();
        if (columnNames != null)
        {
            ColumnList<Column> columns = new ColumnList<Column>();
            for (String name : columnNames)
                columns.add(new ColumnRef(name));
            query.setSources(columns);
        }
        Expression derived = Expression.subQueryBuilder(query).setAlias(table.getAlias()).build();
        return selectAll(Expression.builderFrom(derived).setStep(table.getStep()).build());
    }

    /**
     * A common table expression's query is registered on the request under its alias; a table of
     * that name re-enters. A derived table's alias names no table, not even in its own query (which
     * runs for the request): (SELECT id FROM people ...) AS people reads the table people.
     */
    @Override
    public void register(Expression table) throws Exception
    {
        if (context.getSchemaInfo() instanceof QueryContext4 && table.getSubQuery() instanceof RecursiveQueryNode)
            ((QueryContext4) context.getSchemaInfo()).registerTable(table.getAlias(), table);
    }

    /** The request asks for the columns of its result only. */
    @Override
    public boolean isSchemaOnly(Expression table)
    {
        return RowLimits.isSchemaOnly(context.getState());
    }

    /** A table named like a FROM item registered on the request (or those it runs for). */
    @Override
    public boolean isReentrant(Expression table)
    {
        StatementHandle request = context.getSchemaInfo();
        return request instanceof QueryContext4 && ((QueryContext4) request).getTable(table.getName()) != null;
    }

    /** The constants and parameters of the nodes resolved for the alias. */
    @Override
    public List<ColumnExpression> getBindings(String alias)
    {
        List<ColumnExpression> bindings = new ArrayList<ColumnExpression>();
        for (Expression3 node : walk(alias))
            if (node.getSource() instanceof ColumnExpression)
                bindings.add((ColumnExpression) node.getSource());
        return bindings;
    }

    /** An alias the pushdown slices by time span is read with one request for each span. */
    @Override
    public boolean isMultiSource(String alias)
    {
        return context.getPushdown().getMapping(Expression.create(alias)) != null;
    }

    /** The child requests take the extra inputs of the request. */
    @Override
    public Session getListener()
    {
        StatementHandle request = context.getSchemaInfo();
        return request instanceof QueryContext4 ? ((QueryContext4) request).getSession() : null;
    }

    @Override
    public RowFilter getRowFilter(AbstractLoadStatement query) throws Exception
    {
        return new RowReader(context);
    }

    /** Every expression leaf (Expression3) under the node, the node itself included, in tree order. */
    static List<Expression3> collectExpressions(QueryNode node)
    {
        List<Expression3> result = new ArrayList<Expression3>();
        collect(node, false, result);
        return result;
    }

    /** The column references (leaves without a source value) under the node, in tree order. */
    static List<Expression3> collectColumns(QueryNode node)
    {
        List<Expression3> result = new ArrayList<Expression3>();
        collect(node, true, result);
        return result;
    }

    private static void collect(QueryNode node, boolean columnsOnly, List<Expression3> result)
    {
        if (node == null)
        {
            return;
        }
        if (node instanceof Expression3 && (!columnsOnly || !((Expression3) node).hasSource()))
        {
            result.add((Expression3) node);
        }
        List<Clause> children = node.getChildren();
        if (children != null)
        {
            for (Clause child : children)
            {
                collect(child, columnsOnly, result);
            }
        }
    }

    /** Reads the current rows of the cursors of a table as rows of the evaluation. */
    private static class RowReader implements RowFilter
    {
        private QueryContext3 context;
        private Target outer;
        private int rowId;

        RowReader(QueryContext3 context)
        {
            this.context = context;
        }

        /** Every column that is not hidden is included where a star selects the columns. */
        public boolean accept(ColumnSpec column, ColumnFactory columns, Connection2 conn)
        {
            return !"true".equalsIgnoreCase(column.lookup("IsHidden"));
        }

        public void bindContext(QueryContext3 context)
        {
            this.context = context;
        }

        public void bindTarget(Target target)
        {
            outer = target;
        }

        /** The values of the row, typed by its columns; a row read for an outer row takes its id. */
        public Target readRow(ResultSet2 cursor) throws Exception
        {
            ColumnSpec[] columns = cursor.getColumns();
            ValueRow row = new ValueRow(outer == null ? ++rowId : outer.getId());
            for (int i = 0; i < columns.length; i++)
                row.add(new IndexedValue2(cursor.getObject(i), columns[i].getDataType(), context.usesRsbTime()));
            return row;
        }

        /** A row without a value in a key column is skipped: it cannot be matched to the rows of the other slices. */
        public Target readColumns(ResultSet2 cursor, int[] columns) throws Exception
        {
            for (int i = 0; i < columns.length; i++)
                if (columns[i] == 1 && cursor.getObject(i) == null)
                    return null;
            return readRow(cursor);
        }
    }
}
