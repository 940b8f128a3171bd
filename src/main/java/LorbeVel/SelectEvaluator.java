package LorbeVel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The head of a query plan that evaluates the rest of a SELECT over the rows the FROM items give:
 * the WHERE criteria (again, as the source may have taken only part of them), GROUP BY with the
 * aggregates of the select list, the HAVING, the select list, DISTINCT, ORDER BY and the row
 * limits. Rows are read from the chain of FROM items it heads; when the query filters, joins, groups,
 * sorts or removes duplicates, every row is read first and the limits are applied here, else the
 * limits go to the chain.
 */
class SelectEvaluator implements NodeResult
{
    private final NodeResult source;
    private final SelectNode select;
    private final QueryContext3 context;
    /** Runs the sub-queries of the statement. */
    private final ServiceContext2 service;
    /** The rows of each sub-query that reads no column of the outer row, once run. */
    private final java.util.IdentityHashMap<AbstractLoadStatement, List<Object[]>> uncorrelated = new java.util.IdentityHashMap<AbstractLoadStatement, List<Object[]>>();
    /** The aggregate calls of the select list and HAVING, in the order met, and the states of the group being given. */
    private final List<FunctionExpression> aggregates = new ArrayList<FunctionExpression>();
    private FunctionTerm.AggregateState[] current;
    /** The values an aggregate over DISTINCT values has taken, by its state. */
    private final java.util.IdentityHashMap<FunctionTerm.AggregateState, HashSet<Object>> taken = new java.util.IdentityHashMap<FunctionTerm.AggregateState, HashSet<Object>>();
    /** Compiles expressions; an aggregate call reads its state in the group being given. */
    private final ExpressionPlanner planner = new ExpressionPlanner()
    {
        @Override
        public ValueExpression plan(Expression2 expr) throws Exception
        {
            // A parameter is the typed constant of the value given for it (a ? the value bound to its position, a named one the statement's parameter of that name); a sub-query, the value of its one row (NULL for none).
            if (expr instanceof ColumnExpression && ((ColumnExpression) expr).isParameter())
            {
                ColumnExpression parameter = (ColumnExpression) expr;
                if (parameter.getParameterName() == null && parameter.hasValue())
                    return super.plan(expr);
                Param given = context.getParam(parameter.getParameterName());
                return super.plan(new ColumnExpression(new Value(given.getDataType(), given.getValue(), null)));
            }
            if (expr instanceof WrappedValue)
                return new ValueExpression()
                {
                    @Override
                    public Object evaluate(ColumnType type, ResultSet2 row) throws Exception
                    {
                        List<Object[]> rows = rowsOf(((WrappedValue) expr).getWrapped(), row);
                        if (rows.size() > 1)
                            throw ErrorFactory2.wrap(new DataSourceException("Cardinality violation: scalar sub-query returns more than one row. "
                                    + Database.createDefault().formatTree(((WrappedValue) expr).getWrapped())));
                        return rows.isEmpty() ? null : rows.get(0)[0];
                    }
                };
            // A condition in the select list is its truth for the row: TRUE, FALSE or NULL.
            if (expr instanceof Condition && !expr.isConstant())
            {
                planOperands(expr);
                return new ValueExpression()
                {
                    @Override
                    public ResolvedType resolveType(ColumnType type)
                    {
                        return new ResolvedType(java.sql.Types.BOOLEAN, 1, 1, 0);
                    }

                    @Override
                    public Object evaluate(ColumnType type, ResultSet2 row) throws Exception
                    {
                        return test(expr, row);
                    }
                };
            }
            // A function with an OVER window is computed over the rows by its WindowedSelect (computeWindows), which leaves its value in the row.
            if (expr instanceof FunctionExpression && ((FunctionExpression) expr).getDefaultValue() != null)
            {
                windowed = true;
                // The window runs over the groups: an aggregate in its arguments or window is the group's.
                WindowSpec spec = ((FunctionExpression) expr).getDefaultValue();
                if (((FunctionExpression) expr).getArguments() != null)
                    for (Expression2 argument : ((FunctionExpression) expr).getArguments())
                        plan(argument);
                for (Expression2 item : spec.getPartitionItems())
                    plan(item);
                for (OrderByItem item : spec.getOrderItems())
                    plan(item.getExpression());
                return new ValueExpression()
                {
                    /** The type of the value the window's operation gives. */
                    @Override
                    public ResolvedType resolveType(ColumnType type) throws Exception
                    {
                        int kind = windows.get(expr).getKind();
                        int[] sizes = SqlTypes.getDefaults(type == null ? null : type.getSource(), kind, null, null, null, false);
                        return new ResolvedType(kind, sizes[0], sizes[1], sizes[2]);
                    }

                    @Override
                    public Object evaluate(ColumnType type, ResultSet2 row)
                    {
                        return ((RowView) row).row.getValue(windows.get(expr).getResultIndex()).getValue();
                    }
                };
            }
            if (!isAggregate(expr))
                return super.plan(expr);
            int found = -1;
            for (int i = 0; i < aggregates.size() && found < 0; i++)
                if (aggregates.get(i) == expr)
                    found = i;
            if (found < 0)
                aggregates.add((FunctionExpression) expr);
            final int at = found < 0 ? aggregates.size() - 1 : found;
            final ValueExpression call = super.plan(expr);
            return new ValueExpression()
            {
                /** COUNT counts in an INTEGER; the others have the type the call declares. */
                @Override
                public ResolvedType resolveType(ColumnType type) throws Exception
                {
                    if (AggregateFunction.COUNT_NAME.equalsIgnoreCase(((FunctionExpression) expr).getName()))
                        return new ResolvedType(java.sql.Types.INTEGER, 10, 10, 0);
                    ResolvedType declared = call.resolveType(type);
                    return declared == null ? ResolvedType.DEFAULT : declared;
                }

                @Override
                public Object evaluate(ColumnType type, ResultSet2 rows)
                {
                    return current == null || at >= current.length ? null : current[at].getValue();
                }
            };
        }
    };
    private final ExecRowBuffer buffer = new RowSourceExecutor.MemoryRows();
    private int offset;
    private int limit = -1;
    private ColumnSpec[] sourceColumns;
    /** The source columns under the name (alias) their FROM item has in the query, as expressions read them. */
    private ColumnSpec[] viewColumns;
    private ColumnSpec[] columns;
    /** The value of each output column; null where the column is the source column at that index of sourceIndex. */
    private ValueExpression[] values;
    private int[] sourceIndex;
    /** The expression of each output column (null for a star's). */
    private Expression2[] items;
    private boolean grouped;
    /** The walk the plan was built from: the resolver's nodes, the window functions of the select list among them. */
    private ExprWalker walk;
    /** Whether the select list has a function with an OVER window. */
    private boolean windowed;
    /** The window functions of the select list, by their call. */
    private final java.util.IdentityHashMap<Expression2, WindowedSelect> windows = new java.util.IdentityHashMap<Expression2, WindowedSelect>();
    /** The aggregates in the windows, each read from its slot of a group's row. */
    private final List<AggregateNode> windowAggregates = new ArrayList<AggregateNode>();
    private MetadataAccessor types;
    private ValueComparator comparator;

    SelectEvaluator(NodeResult source, SelectNode select, QueryContext3 context, ServiceContext2 service) throws Exception
    {
        this.source = source;
        this.select = select;
        this.context = context;
        this.service = service;
        // Compiling the select list finds its aggregate calls.
        for (Column item : select.createItems())
            if (!item.isWildcard())
                planner.plan(item.hasExpression() ? item.getExpression() : item);
        // The aggregate calls of the HAVING are made for each group as well.
        planOperands(select.getHaving());
        grouped = !aggregates.isEmpty();
    }

    /** Compiles the operands the condition compares, so the aggregate calls among them are known. */
    private void planOperands(Expression2 cond) throws Exception
    {
        if (cond instanceof LogicalCondition)
        {
            planOperands(((LogicalCondition) cond).getLeft());
            planOperands(((LogicalCondition) cond).getRight());
        }
        else if (cond instanceof BooleanExpression)
            planOperands(((BooleanExpression) cond).getExpression());
        else if (cond instanceof ComparisonPredicate)
        {
            planner.plan(((ComparisonPredicate) cond).getLeft());
            planner.plan(((ComparisonPredicate) cond).getRight());
        }
    }

    private static boolean isAggregate(Expression2 expr)
    {
        return expr instanceof FunctionExpression && QueryResolver2.isAggregateFunction(((FunctionExpression) expr).getName());
    }

    /** True when every row must be read before the first can be given (the limits count joined rows too). */
    private boolean readsAll()
    {
        return select.getWhere() != null || select.getFrom() != null && select.getFrom().hasPredicate() || select.getHaving() != null || select.isDistinct() || grouped
                || select.getGroupBy().size() > 0 || select.getOrderBy() != null && select.getOrderBy().size() > 0 || windowed;
    }

    @Override
    public void apply(int fromRow, int limit, int timeout, int fetchSize) throws Exception
    {
        boolean all = readsAll();
        this.offset = all ? Math.max(fromRow, 1) - 1 : 0;
        this.limit = all ? limit : -1;
        source.apply(all ? 1 : fromRow, all ? -1 : limit, timeout, fetchSize);
    }

    @Override
    public void init(ExprWalker walk, int index, NodeResult previous) throws Exception
    {
        this.walk = walk;
        source.init(walk, index, previous);
    }

    @Override
    public void attach(NodeResult next)
    {
        source.attach(next);
    }

    private void prepare() throws Exception
    {
        sourceColumns = source.getColumns();
        viewColumns = new ColumnSpec[sourceColumns.length];
        for (int i = 0; i < sourceColumns.length; i++)
            viewColumns[i] = ColumnSpec.copyWithValues(i, aliasOf(sourceColumns[i].getTable()), null,
                    sourceColumns[i].getColumn(), null, sourceColumns[i]);
        // Expressions are typed and converted with the connection's converters (the default ones:
        // it registers none of its own), and the functions read its settings (CAST, for one).
        types = new MetadataAccessor(context.getTableInfo() == null ? null : context.getTableInfo().getConnection(), select, sourceColumns);
        comparator = new ValueComparator(types.getConverter(), false);
        if (windowed)
            prepareWindows();
        List<ColumnSpec> specs = new ArrayList<ColumnSpec>();
        List<ValueExpression> exprs = new ArrayList<ValueExpression>();
        List<Integer> indexes = new ArrayList<Integer>();
        List<Expression2> exprList = new ArrayList<Expression2>();
        for (Column item : select.createItems())
        {
            Expression2 expr = item.hasExpression() ? item.getExpression() : item;
            if (item.isWildcard())
            {
                // A star gives every source column (those of its table when it is qualified).
                String table = item.isQualified() ? item.getTableName() : null;
                for (int i = 0; i < sourceColumns.length; i++)
                    if (table == null || StringUtils.equalsIgnoreCase(table, viewColumns[i].getTable()))
                    {
                        specs.add(sourceColumns[i]);
                        exprs.add(null);
                        exprList.add(null);
                        indexes.add(i);
                    }
                continue;
            }
            int found = expr instanceof ColumnRef ? findColumn((ColumnRef) expr) : -1;
            ValueExpression value = found < 0 ? planner.plan(expr) : null;
            ResolvedType type = value == null ? null : value.resolveType(types);
            if (type == null)
                type = FormatSpec.DEFAULT;
            String name = item.getOutputName() == null ? Database.createDefault().toSql(expr) : item.getOutputName();
            specs.add(found >= 0 ? ColumnSpec.copyWithValues(specs.size(), sourceColumns[found].getTable(), null, name, null,
                    sourceColumns[found])
                    : new ColumnSpec(null, null, name, null, TypeMapper.toSqlType(type.sqlType), type.precision));
            exprs.add(value);
            indexes.add(found);
            exprList.add(expr);
        }
        columns = specs.toArray(new ColumnSpec[0]);
        values = exprs.toArray(new ValueExpression[0]);
        sourceIndex = new int[indexes.size()];
        items = exprList.toArray(new Expression2[0]);
        for (int i = 0; i < sourceIndex.length; i++)
            sourceIndex[i] = indexes.get(i);
    }

    /** The source column a column of the select list names (in its table when qualified); -1 when none. */
    private int findColumn(ColumnRef ref)
    {
        for (int i = 0; i < viewColumns.length; i++)
            if (StringUtils.equalsIgnoreCase(ref.getColumnName(), viewColumns[i].getColumn())
                    && (!ref.isQualified() || StringUtils.equalsIgnoreCase(ref.getTableName(), viewColumns[i].getTable())))
                return i;
        return -1;
    }

    /** The alias of the FROM item of the table, else the table's name. */
    private String aliasOf(String table)
    {
        for (Expression t = select.getFrom(); t != null; t = t.hasPredicate() ? t.getPredicate().getTable() : null)
            if (StringUtils.equalsIgnoreCase(table, t.getName()))
                return t.getAlias() == null ? t.getName() : t.getAlias();
        return table;
    }

    /** The truth of a condition that is not AND, OR or NOT: TRUE, FALSE or null (unknown). */
    interface LeafTest
    {
        Boolean test(Expression2 leaf) throws Exception;
    }

    /** Three-valued AND, OR and NOT over a condition; the leaf test gives the truth of every other condition. */
    static Boolean truth(Expression2 cond, LeafTest leaf) throws Exception
    {
        if (cond instanceof LogicalCondition)
        {
            LogicalCondition l = (LogicalCondition) cond;
            Boolean a = truth(l.getLeft(), leaf);
            boolean and = l.getOperator() == BoolOp.And;
            if (a != null && a != and)
                return a;
            Boolean b = truth(l.getRight(), leaf);
            return b != null && b != and ? b : a == null || b == null ? null : and;
        }
        if (cond instanceof BooleanExpression)
        {
            Boolean a = truth(((BooleanExpression) cond).getExpression(), leaf);
            return a == null ? null : !a;
        }
        return leaf.test(cond);
    }

    /** The truth of a condition for the row: TRUE, FALSE or null (unknown). */
    private Boolean test(Expression2 cond, ResultSet2 row) throws Exception
    {
        return truth(cond, leaf -> testLeaf(leaf, row));
    }

    private Boolean testLeaf(Expression2 cond, ResultSet2 row) throws Exception
    {
        if (cond instanceof ComparisonPredicate)
        {
            ComparisonPredicate p = (ComparisonPredicate) cond;
            if (p.getOperator() == ComparisonOperator.TRUE || p.getOperator() == ComparisonOperator.FALSE)
                return p.getOperator() == ComparisonOperator.TRUE;
            Object left = planner.plan(p.getLeft()).evaluate(types, row);
            if (p.getRight() instanceof WrappedValue && p.getQualifier() != null)
            {
                // op ANY (SOME) holds when it holds for a value of the sub-query, op ALL when it holds for each.
                boolean all = "ALL".equalsIgnoreCase(p.getQualifier());
                Boolean result = all;
                for (Object[] r : rowsOf(((WrappedValue) p.getRight()).getWrapped(), row))
                {
                    Object c = comparator.evaluate(left, r[0], p.getOperator());
                    if (c instanceof Boolean && (Boolean) c != all)
                        return !all;
                    if (!(c instanceof Boolean))
                        result = null;
                }
                return result;
            }
            Object right;
            if (p.getRight() instanceof WrappedValue
                    && (p.getOperator() == ComparisonOperator.IN || p.getOperator() == ComparisonOperator.NOT_IN))
            {
                // [NOT] IN (SELECT ...) compares with the values of the sub-query's first column.
                List<Object> list = new ArrayList<Object>();
                for (Object[] r : rowsOf(((WrappedValue) p.getRight()).getWrapped(), row))
                    list.add(r[0]);
                right = list.toArray();
            }
            else if (p.getRight() instanceof CompositeTask)
            {
                Expression2[] items = ((CompositeTask) p.getRight()).getSteps();
                Object[] list = new Object[items.length];
                for (int i = 0; i < items.length; i++)
                    list[i] = planner.plan(items[i]).evaluate(types, row);
                right = list;
            }
            else
                right = planner.plan(p.getRight()).evaluate(types, row);
            Object result = comparator.evaluate(left, right, p.getOperator());
            return result instanceof Boolean ? (Boolean) result : null;
        }
        if (cond instanceof ExistsCondition)
            return !rowsOf(((ExistsCondition) cond).getQuery(), row).isEmpty();
        // Criteria of other forms are those the source has taken: the row passes them.
        return Boolean.TRUE;
    }

    /**
     * The rows of a sub-query for the row: a copy in which each column of a FROM item of this query
     * (and none of the sub-query's) is a parameter given the row's value runs as a statement of its
     * own, with the parameters of this statement; a sub-query that reads no such column runs once.
     */
    private List<Object[]> rowsOf(AbstractLoadStatement query, final ResultSet2 row) throws Exception
    {
        List<Object[]> rows = uncorrelated.get(query);
        if (rows != null)
            return rows;
        final AbstractLoadStatement copy = (AbstractLoadStatement) query.clone();
        final ParamList params = new ParamList();
        if (context.getRowSource() != null)
            params.addAll(context.getRowSource());
        final int given = params.size();
        new ExpressionRewriter()
        {
            @Override
            protected Expression2 rewriteValue(Expression2 value) throws Exception
            {
                if (!(value instanceof ColumnRef) || !((ColumnRef) value).isQualified()
                        || !names(select.getFrom(), ((ColumnRef) value).getTableName())
                        || names(copy.getFrom(), ((ColumnRef) value).getTableName()))
                    return super.rewriteValue(value);
                String name = "outer" + params.size();
                ValueExpression outer = planner.plan(value);
                params.add(new Param(name, outer.resolveType(types).dataType, outer.evaluate(types, row)));
                return new ColumnExpression("@" + name);
            }

            /** The WITH queries a sub-query names are those of the statement, which read no row of this one. */
            @Override
            protected VisitableEntry rewriteWithClause(VisitableEntry item)
            {
                return item;
            }
        }.processStatement(new ExprParser(copy));
        ResultSet2 result = service.fetchRow(service.newConnection(context.getSchemaInfo(), new ExprParser(copy), params, null), 0, false);
        rows = new ArrayList<Object[]>();
        try
        {
            while (result.next())
            {
                Object[] values = new Object[result.getColumnCount()];
                for (int i = 0; i < values.length; i++)
                    values[i] = result.getValue(i);
                rows.add(values);
            }
        }
        finally
        {
            result.close();
        }
        if (params.size() == given)
            uncorrelated.put(query, rows);
        return rows;
    }

    /** Whether a FROM item of the chain has the name or alias. */
    private static boolean names(Expression from, String table)
    {
        for (Expression t = from; t != null; t = t.hasPredicate() ? t.getPredicate().getTable() : null)
            if (StringUtils.equalsIgnoreCase(table, t.getAlias()) || StringUtils.equalsIgnoreCase(table, t.getName()))
                return true;
        return false;
    }

    /**
     * The output row of a source row, or of a group (the group's first row, null for no row, and
     * the states of its aggregates).
     */
    private ValueRow project(RowView view, FunctionTerm.AggregateState[] states) throws Exception
    {
        current = states;
        ValueRow out = new ValueRow(view == null ? 0 : view.row.getId());
        for (int i = 0; i < values.length; i++)
            out.add(values[i] != null ? new IndexedValue2(values[i].evaluate(types, view))
                    : view == null ? new IndexedValue2(null) : view.row.getValue(sourceIndex[i]));
        return out;
    }

    /**
     * Takes a row of a group into the states of the aggregates; COUNT(*) counts rows, the others
     * skip NULLs, and an aggregate over DISTINCT values skips a value it has taken.
     */
    private void accumulate(FunctionTerm.AggregateState[] states, RowView view) throws Exception
    {
        for (int i = 0; i < states.length; i++)
        {
            List<Expression2> args = aggregates.get(i).getArguments();
            if (args == null || args.isEmpty() || "*".equals(args.get(0).getColumnName()))
            {
                states[i].countRow();
                continue;
            }
            Object value = planner.plan(args.get(0)).evaluate(types, view);
            boolean distinct = args.get(0) instanceof FunctionExpression
                    && "DISTINCT".equalsIgnoreCase(((FunctionExpression) args.get(0)).getName());
            if (value != null && (!distinct || taken.computeIfAbsent(states[i], s -> new HashSet<Object>()).add(value)))
                states[i].accumulate(new IndexedValue2(value));
        }
    }

    private List<Target> readAll() throws Exception
    {
        List<Target> all = new ArrayList<Target>();
        for (boolean more = source.fetch(true); more; more = source.fetch(false))
            for (Target row = source.getRows().nextRow(); row != null; row = source.getRows().nextRow())
                all.add(row);
        return all;
    }

    @Override
    public boolean fetch(boolean first) throws Exception
    {
        if (columns == null)
            prepare();
        if (!readsAll())
        {
            boolean more = source.fetch(first);
            for (Target row = source.getRows().nextRow(); row != null; row = source.getRows().nextRow())
                buffer.addRow(project(new RowView(viewColumns, row), null));
            return more;
        }
        if (!first)
            return false;
        // The rows that pass the WHERE, or the groups they fall in (keyed by the GROUP BY values).
        List<RowView> passed = new ArrayList<RowView>();
        LinkedHashMap<List<Object>, FunctionTerm.AggregateState[]> groups = new LinkedHashMap<List<Object>, FunctionTerm.AggregateState[]>();
        for (Target row : readAll())
        {
            RowView view = new RowView(viewColumns, row);
            if (select.getWhere() != null && !Boolean.TRUE.equals(test(select.getWhere(), view)))
                continue;
            if (!grouped && select.getGroupBy().size() == 0)
            {
                passed.add(view);
                continue;
            }
            List<Object> key = new ArrayList<Object>();
            for (Expression2 e : select.getGroupBy())
                key.add(planner.plan(e).evaluate(types, view));
            FunctionTerm.AggregateState[] states = groups.get(key);
            if (states == null)
            {
                states = newStates();
                groups.put(key, states);
                passed.add(view);
            }
            accumulate(states, view);
        }
        // Aggregates without GROUP BY give one row, even over no rows.
        if (groups.isEmpty() && grouped && select.getGroupBy().size() == 0)
        {
            groups.put(new ArrayList<Object>(), newStates());
            if (windowed)
            {
                // The windows read the group's row: a row of NULLs stands for no row.
                ValueRow empty = new ValueRow(0);
                for (int i = 0; i < sourceColumns.length; i++)
                    empty.add(new IndexedValue2(null));
                passed.add(new RowView(viewColumns, empty));
            }
            else
                passed.add(null);
        }
        List<FunctionTerm.AggregateState[]> groupStates = new ArrayList<FunctionTerm.AggregateState[]>(groups.values());
        // A window over no rows has no value to compute.
        if (windowed && !passed.isEmpty())
            computeWindows(passed, groupStates);
        final List<Target> out = new ArrayList<Target>();
        final List<Object[]> keys = new ArrayList<Object[]>();
        HashSet<List<Object>> seen = new HashSet<List<Object>>();
        ColumnList<OrderByItem> order = select.getOrderBy();
        int orderCount = order == null ? 0 : order.size();
        // The output column of each ORDER BY item, found at the first row that needs it.
        Integer[] orderAt = new Integer[orderCount];
        for (int r = 0; r < passed.size(); r++)
        {
            RowView view = passed.get(r);
            ValueRow projected = project(view, groupStates.isEmpty() ? null : groupStates.get(r));
            // The HAVING keeps the groups (rows) it is true for; its aggregates read the group's states.
            if (select.getHaving() != null && !Boolean.TRUE.equals(test(select.getHaving(), view)))
                continue;
            if (select.isDistinct())
            {
                List<Object> key = new ArrayList<Object>();
                for (int i = 0; i < projected.size(); i++)
                    key.add(projected.getValue(i).getValue());
                if (!seen.add(key))
                    continue;
            }
            // ORDER BY items are the output columns they name (or the position they give), else
            // expressions over the source row.
            Object[] key = new Object[orderCount];
            for (int i = 0; i < orderCount; i++)
            {
                Expression2 e = order.get(i).getExpression();
                if (orderAt[i] == null)
                    orderAt[i] = e.isConstant() ? e.getValue().getInt(0) - 1 : outputIndex(e);
                int at = orderAt[i];
                key[i] = at >= 0 && at < projected.size() ? projected.getValue(at).getValue()
                        : planner.plan(e).evaluate(types, view);
            }
            out.add(projected);
            keys.add(key);
        }
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < out.size(); i++)
            positions.add(i);
        if (orderCount > 0)
        {
            final int[] weights = new int[orderCount];
            for (int i = 0; i < orderCount; i++)
                weights[i] = order.get(i).getSortOrder() == SortOrder.Desc ? -1 : 1;
            Collections.sort(positions, (x, y) -> {
                for (int i = 0; i < weights.length; i++)
                {
                    int c = new IndexedValue2(keys.get(x)[i]).compareKey(new IndexedValue2(keys.get(y)[i]), context);
                    if (c != 0)
                        return c * weights[i];
                }
                return 0;
            });
        }
        for (int i = offset; i < positions.size() && (limit < 0 || i < offset + limit); i++)
            buffer.addRow(out.get(positions.get(i)));
        return buffer.getRowCount() > 0;
    }

    /**
     * Finds the WindowedSelect the resolver made for each window function, binds its columns to the
     * source columns and prepares it, so that its operation gives the type of its column; each
     * aggregate in a window gets a slot after the source columns, which its node reads.
     */
    private void prepareWindows() throws Exception
    {
        for (Expression t = select.getFrom(); t != null; t = t.hasPredicate() ? t.getPredicate().getTable() : null)
            for (Expression3 node : walk.walk(t.getAlias()))
                for (QueryNode p = node.getParent(); p != null; p = p.getParent())
                    if (p instanceof WindowedSelect)
                        windows.put(((WindowedSelect) p).getFunction(), (WindowedSelect) p);
        for (WindowedSelect w : windows.values())
            collectAggregates(w, windowAggregates);
        for (int i = 0; i < windowAggregates.size(); i++)
            windowAggregates.get(i).setBufferSize(sourceColumns.length + i);
        for (WindowedSelect w : windows.values())
        {
            for (Expression3 column : ExprWalker.collectColumns(w))
            {
                int at = column.getIdentity() instanceof ColumnRef ? findColumn((ColumnRef) column.getIdentity()) : -1;
                if (at >= 0)
                    column.bind(at, viewColumns[at]);
            }
            w.prepare(context);
        }
    }

    /**
     * Computes the window functions over the rows with their WindowedSelects: each row gets the
     * function's argument and then the function's value after its own values. Over groups (a row
     * for each, with the states of its aggregates) an aggregate in a window is the group's: each
     * row first gets its value in the aggregate's slot.
     */
    private void computeWindows(List<RowView> rows, List<FunctionTerm.AggregateState[]> groupStates) throws Exception
    {
        java.util.Hashtable<String, IndexedRowMap<RowGroup, Target>> partitions = new java.util.Hashtable<String, IndexedRowMap<RowGroup, Target>>();
        java.util.Hashtable<String, OrderedValueMap<SortKey, Target>> orders = new java.util.Hashtable<String, OrderedValueMap<SortKey, Target>>();
        int width = sourceColumns.length + windowAggregates.size();
        for (AggregateNode node : windowAggregates)
        {
            int at = aggregates.indexOf(node.getFunction());
            for (int r = 0; r < rows.size(); r++)
                rows.get(r).row.add(new IndexedValue2(groupStates.get(r)[at].getValue()));
        }
        for (WindowedSelect w : windows.values())
        {
            w.setRowOffset(width);
            for (int r = 0; r < rows.size(); r++)
            {
                Target row = rows.get(r).row;
                row.add(w.getExpressions().get(0).evaluate(row));
                // The row's slot starts with a new state, which the window then updates.
                ValueBase state = (ValueBase) w.computeRow(row, row, width + 1);
                state.restart();
                row.add(state);
                w.processRow(row, r, partitions, orders);
            }
            w.buildResult(context, Integer.MAX_VALUE, partitions, orders);
            width += 2;
        }
    }

    /** The aggregates under a node of a window. */
    private static void collectAggregates(QueryNode node, List<AggregateNode> found)
    {
        if (node instanceof AggregateNode)
            found.add((AggregateNode) node);
        else if (node.getChildren() != null)
            for (Clause child : node.getChildren())
                collectAggregates(child, found);
    }

    private FunctionTerm.AggregateState[] newStates()
    {
        FunctionTerm.AggregateState[] states = new FunctionTerm.AggregateState[aggregates.size()];
        for (int i = 0; i < states.length; i++)
            states[i] = new FunctionTerm.AggregateState(aggregates.get(i).getName().toUpperCase(), context);
        return states;
    }

    /** The output column an ORDER BY item names (by label) or repeats (the same expression); -1 when none. */
    private int outputIndex(Expression2 e) throws Exception
    {
        boolean named = e instanceof ColumnRef && !((ColumnRef) e).isQualified();
        String text = Database.createDefault().toSql(e);
        for (int i = 0; i < columns.length; i++)
            if (named && StringUtils.equalsIgnoreCase(e.getColumnName(), columns[i].getColumn())
                    || items[i] != null && StringUtils.equalsIgnoreCase(text, Database.createDefault().toSql(items[i])))
                return i;
        return -1;
    }

    @Override
    public ExecRowBuffer getRows()
    {
        return buffer;
    }

    @Override
    public ColumnSpec[] getColumns() throws Exception
    {
        if (columns == null)
            prepare();
        return columns;
    }

    @Override
    public int getCursorRow()
    {
        return source.getCursorRow();
    }

    @Override
    public void setFlushListener(ResultHandler listener)
    {
        source.setFlushListener(listener);
    }

    @Override
    public void close(boolean all) throws Exception
    {
        source.close(all);
    }

    /** A row of the source as a result positioned on it, for expressions to read its columns. */
    static final class RowView implements ResultSet2
    {
        private final ColumnSpec[] columns;
        private final Target row;

        RowView(ColumnSpec[] columns, Target row)
        {
            this.columns = columns;
            this.row = row;
        }

        public ColumnSpec[] getColumns()
        {
            return columns;
        }

        public boolean next()
        {
            return false;
        }

        public Object getValue(int column)
        {
            Row value = row.getValue(column);
            return value == null ? null : value.getValue();
        }
    }
}
