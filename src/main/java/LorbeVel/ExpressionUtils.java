package LorbeVel;

/**
 * Helpers over SQL expression trees: whether an expression can be evaluated without a row, its
 * value, and tests on function and table names.
 */
final class ExpressionUtils
{
    private ExpressionUtils()
    {
    }

    /**
     * The #TEMP table of the connection that stands for the given table (same catalog, schema and
     * name, with #TEMP added), which bulk statements fill before they copy its rows into the table.
     */
    public static Expression resolveName(Expression table)
    {
        String name = table.getName();
        if (!StringUtils.endsWith(name, "#TEMP", true))
            name = name + "#TEMP";
        return Expression.builder(table.getPrefix(), table.getSuffix(), name).build();
    }

    /**
     * True when the expression has a value without reading a row: a constant, a bound parameter,
     * or a condition whose outcome is known. In strict mode unbound parameters are not known.
     */
    public static boolean canEvaluate(Expression2 expression, boolean strict)
    {
        if (expression == null)
            return false;
        if (expression instanceof Condition)
            return ((Condition) expression).canHandle(strict);
        if (expression instanceof ColumnExpression)
        {
            ColumnExpression constant = (ColumnExpression) expression;
            return constant.hasValue() || (!strict && constant.isParameter());
        }
        return expression.isConstant();
    }

    public static boolean isEvaluable(Expression2 expression, boolean strict)
    {
        return canEvaluate(expression, strict);
    }

    /**
     * The value of an expression that can be evaluated; NULL when it has none.
     */
    public static Value evaluate(Expression2 expression, boolean strict)
    {
        if (expression == null)
            return Value.nullValue();
        if (expression instanceof Condition)
            return ((Condition) expression).openSession(strict);
        if (expression instanceof ColumnExpression)
        {
            Value value = ((ColumnExpression) expression).getValue();
            return value == null ? Value.nullValue() : value;
        }
        return toValue(expression.evaluate());
    }

    /**
     * The value a statement gives without a row: a literal or bound parameter as it is; a function,
     * arithmetic or CAST of them as the connection's expression engine computes it (as a SELECT
     * without FROM does); NULL for one that reads a column.
     */
    public static Value evaluate(Expression2 expression, Connection2 connection) throws Exception
    {
        if (expression instanceof ColumnExpression)
            return toValue(expression.getValue());
        return toValue(connection.getExpressionEngine().compile(expression).evaluate(new MetadataAccessor(connection, null, null), null));
    }

    /**
     * A Value for a value of any kind: Values as they are, other SQL values by type and content,
     * Java objects by their JDBC type.
     */
    public static Value toValue(Object value)
    {
        if (value == null)
            return Value.nullValue();
        if (value instanceof Value)
            return (Value) value;
        if (value instanceof SqlValue)
        {
            SqlValue v = (SqlValue) value;
            return new Value(v.getType(), v.getValue(), null);
        }
        if (value instanceof Boolean)
            return ((Boolean) value) ? Value.trueValue() : Value.falseValue();
        if (value instanceof Number)
            return new Value(ValueType.NUMBER, value.toString());
        return new Value(ValueType.STRING, value.toString());
    }

    /**
     * The Java object held by a value; null for SQL NULL.
     */
    public static Object toObject(SqlValue value)
    {
        if (value == null || value.getValueType() == ValueType.NULL)
            return null;
        return value.getValue();
    }

    /**
     * The table references of a statement that the filter accepts, as the filter resolves them;
     * the filter also decides which sub-queries and nested joins are searched.
     */
    public static ColumnList<TableName> collect(Node node, TableFilter filter) throws Exception
    {
        ColumnList<Expression> tables = new ColumnList<Expression>();
        node.accept(new TableReferenceCollector(tables, filter));
        ColumnList<TableName> result = new ColumnList<TableName>();
        result.addAll(tables);
        return result;
    }

    /**
     * The FROM items of a query (its FROM table and each table joined to it, in order) that the
     * filter accepts, as the filter resolves them; sub-queries and nested joins count as one item.
     */
    public static ColumnList<Expression> expandTables(AbstractLoadStatement query, TableFilter filter)
    {
        ColumnList<Expression> tables = new ColumnList<Expression>();
        for (Expression from = query.getSchema(); from != null;
                from = from.getPredicate() == null ? null : from.getPredicate().getTable())
        {
            TableSourceKind kind = from.hasSubQuery() ? TableSourceKind.NestedQuery
                    : from.hasParent() ? TableSourceKind.NestedJoin
                    : from.hasNamespace() ? TableSourceKind.TVF : TableSourceKind.SimpleTable;
            if (filter.accepts(from, kind))
                tables.add(filter.resolve(from, kind));
        }
        return tables;
    }

    public static boolean isAggregateFunction(String functionName)
    {
        return QueryResolver2.isAggregateFunction(functionName);
    }

    /**
     * True when the expression is or contains a function call.
     */
    public static boolean containsFunction(Object expression)
    {
        if (expression instanceof FunctionExpression)
            return true;
        if (expression instanceof ComparisonPredicate)
        {
            ComparisonPredicate p = (ComparisonPredicate) expression;
            return containsFunction(p.getLeft()) || containsFunction(p.getRight()) || containsFunction(p.getMiddle());
        }
        if (expression instanceof Column)
            return ((Column) expression).hasExpression() && containsFunction(((Column) expression).getExpression());
        return false;
    }

    /**
     * True when the column is not qualified by a table.
     */
    public static boolean isUnqualified(Column column)
    {
        return column.getTable() == null;
    }

    /**
     * True for the names of the one-row tables a query without FROM reads (DUMMY, DUAL).
     */
    public static boolean isDummyTable(String name)
    {
        return "DUMMY".equalsIgnoreCase(name) || "DUAL".equalsIgnoreCase(name);
    }

    /**
     * True for table names that name no table of the data source.
     */
    public static boolean isSpecialName(String name)
    {
        return isDummyTable(name);
    }

    /**
     * True for the alias given to a table that has none in the query.
     */
    public static boolean isSpecialAlias(String alias)
    {
        return "____".equals(alias);
    }
}
