package LorbeVel;

/**
 * Writes statement trees and their parts as SQL text. A statement is written by running it
 * through this writer ({@link #runCommand}) and reading the text ({@link #describeSql}).
 * Identifiers are quoted as the dialect set with {@link #setTransaction} says; the hooks of the
 * transformer, when given, write the parts their dialect writes differently.
 */
public class Database implements NodeVisitor2, Cloneable
{
    private final BaseSqlTransformer transformer;
    private SqlDialect dialect = SqlDialect.DEFAULT;
    private final StringBuilder sql = new StringBuilder();

    public Database(BaseSqlTransformer transformer)
    {
        this.transformer = transformer;
    }

    public static Database createDefault()
    {
        return new Database(null);
    }

    public static Database getInstance()
    {
        return createDefault();
    }

    public static Database createWithSettings(BaseSqlTransformer transformer)
    {
        return new Database(transformer);
    }

    /**
     * The writer for a dialect by its driver name; the default writer for other names.
     */
    public static Database createByName(String name)
    {
        if ("Sqlite".equalsIgnoreCase(name))
            return new SqliteDialect();
        return createDefault();
    }

    public String getDriverName()
    {
        return "Default";
    }

    public Database createCopy()
    {
        Database copy = new Database(this.transformer);
        copy.dialect = this.dialect;
        return copy;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return createCopy();
    }

    public SqlDialect getTransaction()
    {
        return this.dialect;
    }

    public void setTransaction(SqlDialect dialect)
    {
        this.dialect = dialect == null ? SqlDialect.DEFAULT : dialect;
    }

    public void setDialect(SqlDialect dialect)
    {
        this.setTransaction(dialect);
    }

    // - whole statements -

    /**
     * Writes the statement after the text written so far.
     */
    public void runCommand(AbstractDatabaseCatalog statement) throws Exception
    {
        // An INSERT walks its parts after itself, and a CREATE TABLE, a DROP and a TRUNCATE write
        // nothing (or their table only) through execute, so they are written directly.
        if (statement instanceof InsertStatement || statement instanceof CreateTableStatement
                || statement instanceof CreateRelationStatement || statement instanceof TruncatePartitionsStatement)
            visit(statement);
        else
            statement.execute(this);
    }

    /** CREATE TABLE name (column TYPE(size[, scale]) [NOT NULL], ..., PRIMARY KEY (keys)). */
    private void createTable(CreateTableStatement create) throws Exception
    {
        sql.append("CREATE TABLE ").append(create.isIfNotExists() ? "IF NOT EXISTS " : "").append(buildValueSql(create.getSchema()))
                .append(" (");
        StringBuilder keys = new StringBuilder();
        for (int i = 0; i < create.getColumns().size(); i++)
        {
            ColumnDefinition column = create.getColumns().get(i);
            sql.append(i > 0 ? ", " : "").append(quoteIdentifier(column.name)).append(' ').append(column.sqlType);
            if (!StringUtils.isNullOrEmpty(column.label))
                sql.append('(').append(column.label).append(StringUtils.isNullOrEmpty(column.defaultValue) ? "" : ", " + column.defaultValue).append(')');
            if (!column.nullable)
                sql.append(" NOT NULL");
            if (column.primaryKey)
                keys.append(keys.length() > 0 ? ", " : "").append(quoteIdentifier(column.name));
        }
        if (keys.length() > 0)
            sql.append(", PRIMARY KEY (").append(keys).append(')');
        sql.append(')');
    }

    /** The SQL written so far. */
    public String describeSql()
    {
        return this.sql.toString();
    }

    /**
     * The SQL of a statement, written on its own.
     */
    public String buildStatementSql(AbstractDatabaseCatalog statement) throws Exception
    {
        Database writer = this.createCopy();
        writer.runCommand(statement);
        return writer.describeSql();
    }

    public String formatTree(AbstractDatabaseCatalog statement) throws Exception
    {
        return this.buildStatementSql(statement);
    }

    // - parts -

    public String quoteIdentifier(String name)
    {
        if (this.transformer != null)
        {
            try
            {
                String quoted = this.transformer.quoteIdentifier(name);
                if (quoted != null)
                    return quoted;
            }
            catch (Exception e)
            {
                // the dialect has no quoting of its own for this name
            }
        }
        return this.dialect.quoteIdentifier(name);
    }

    /**
     * The name of a table as written in a FROM clause: catalog, schema and name, each quoted.
     */
    public String buildValueSql(TableName table) throws Exception
    {
        if (table == null)
            return "";
        if (this.transformer != null)
        {
            String text = this.transformer.printTable((Expression) table);
            if (text != null)
                return text;
        }
        StringBuilder sb = new StringBuilder();
        if (table.getPrefix() != null)
            sb.append(quoteIdentifier(table.getPrefix())).append('.');
        if (table.getSuffix() != null)
            sb.append(quoteIdentifier(table.getSuffix())).append('.');
        else if (table.getPrefix() != null)
            sb.append('.');
        sb.append(quoteIdentifier(table.getName()));
        return sb.toString();
    }

    public String formatTable(TableName table) throws Exception
    {
        return buildValueSql(table);
    }

    public String tableName(TableName table) throws Exception
    {
        return buildValueSql(table);
    }

    /**
     * The name of a column, qualified by its table alias when it has one.
     */
    public String columnName(Column column)
    {
        StringBuilder sb = new StringBuilder();
        if (column.getTable() != null)
            sb.append(quoteIdentifier(aliasOf(column.getTable()))).append('.');
        return sb.append(column.isWildcard() ? "*" : quoteIdentifier(column.getName())).toString();
    }

    /**
     * A select list: each item with its alias.
     */
    public String buildSelectSql(ColumnList<Column> columns) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (Column column : columns)
        {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(selectItem(column));
        }
        return sb.toString();
    }

    public String buildConditionSql(Condition condition) throws Exception
    {
        return toSql(condition);
    }

    /**
     * The SQL of an expression.
     */
    public String toSql(Expression2 expression) throws Exception
    {
        if (expression == null)
            return "NULL";
        if (this.transformer != null)
        {
            String text = this.transformer.printExpression(expression);
            if (text != null)
                return text;
        }
        if (expression instanceof ConstantPredicate)
        {
            ConstantPredicate p = (ConstantPredicate) expression;
            StringBuilder sb = new StringBuilder();
            if (p.getLeft() != null)
                sb.append(toSql(p.getLeft())).append(' ');
            if (p.isNegated())
                sb.append("NOT ");
            sb.append(p.getOperatorText());
            if (p.getQuantifier() != null)
                sb.append(' ').append(p.getQuantifier());
            return sb.append(" (").append(buildStatementSql(p.getQuery())).append(')').toString();
        }
        if (expression instanceof ComparisonPredicate)
            return comparison((ComparisonPredicate) expression);
        if (expression instanceof LogicalCondition)
        {
            LogicalCondition c = (LogicalCondition) expression;
            return "(" + toSql(c.getLeft()) + (c.getOperator() == BoolOp.Or ? " OR " : " AND ") + toSql(c.getRight()) + ")";
        }
        if (expression instanceof BooleanExpression)
            return "NOT (" + toSql(((BooleanExpression) expression).getExpression()) + ")";
        if (expression instanceof ExistsCondition)
            return "EXISTS (" + buildStatementSql(((ExistsCondition) expression).getQuery()) + ")";
        if (expression instanceof ColumnExpression)
            return constant((ColumnExpression) expression);
        if (expression instanceof ColumnRef)
        {
            ColumnRef ref = (ColumnRef) expression;
            String name = "*".equals(ref.getName()) ? "*" : quoteIdentifier(ref.getName());
            return ref.getTableName() == null ? name : quoteIdentifier(ref.getTableName()) + "." + name;
        }
        if (expression instanceof FunctionExpression)
        {
            FunctionExpression f = (FunctionExpression) expression;
            if ("CASE".equalsIgnoreCase(f.getName()))
                return caseSql(f.getArguments());
            return f.getName() + "(" + list(f.getArguments()) + ")";
        }
        if (expression instanceof AliasExpression)
        {
            AliasExpression f = (AliasExpression) expression;
            return f.getFunctionName() + "(" + list(f.getArguments()) + ")";
        }
        if (expression instanceof Column)
        {
            Column column = (Column) expression;
            return column.hasExpression() ? toSql(column.getExpression()) : columnName(column);
        }
        if (expression instanceof ArithmeticExpression)
        {
            ArithmeticExpression a = (ArithmeticExpression) expression;
            return "(" + toSql(a.getLeft()) + " " + a.getSymbol() + " " + toSql(a.getRight()) + ")";
        }
        if (expression instanceof CompositeTask)
        {
            StringBuilder sb = new StringBuilder("(");
            Expression2[] steps = ((CompositeTask) expression).getSteps();
            for (int i = 0; i < steps.length; i++)
                sb.append(i > 0 ? ", " : "").append(toSql(steps[i]));
            return sb.append(')').toString();
        }
        if (expression instanceof ReferenceExpression)
            return toSql(((ReferenceExpression) expression).getOperand());
        if (expression instanceof CastExpression)
        {
            CastExpression c = (CastExpression) expression;
            String size = c.getTypeArguments().length == 0 ? "" : "(" + String.join(", ", c.getTypeArguments()) + ")";
            return "CAST(" + toSql(c.getOperand()) + " AS " + c.getTargetType() + size + ")";
        }
        return String.valueOf(expression);
    }

    /** Expressions as a comma-separated list, as in a GROUP BY clause. */
    String list(java.util.List<? extends Expression2> items) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (Expression2 item : items)
        {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(toSql(item));
        }
        return sb.toString();
    }

    /**
     * CASE as the parser reads it back from its arguments: the operand (null for the searched form), each
     * WHEN and THEN, then the ELSE when given.
     */
    private String caseSql(java.util.List<? extends Expression2> args) throws Exception
    {
        StringBuilder sb = new StringBuilder("CASE");
        if (args.get(0) != null)
            sb.append(' ').append(toSql(args.get(0)));
        int i = 1;
        for (; i + 1 < args.size(); i += 2)
            sb.append(" WHEN ").append(toSql(args.get(i))).append(" THEN ").append(toSql(args.get(i + 1)));
        if (i < args.size())
            sb.append(" ELSE ").append(toSql(args.get(i)));
        return sb.append(" END").toString();
    }

    private String comparison(ComparisonPredicate p) throws Exception
    {
        ComparisonOperator op = p.getOperator();
        if (op == ComparisonOperator.TRUE)
            return "1 = 1";
        if (op == ComparisonOperator.FALSE)
            return "1 = 0";
        StringBuilder sb = new StringBuilder(toSql(p.getLeft())).append(' ');
        if (p.isNegated())
            sb.append("NOT ");
        if (p.getMiddle() != null && op != ComparisonOperator.LIKE)
        {
            // BETWEEN: the middle operand is the lower bound
            return sb.append("BETWEEN ").append(toSql(p.getMiddle())).append(" AND ").append(toSql(p.getRight()))
                    .toString();
        }
        sb.append(p.getOperatorText());
        if (p.getQuantifier() != null)
            sb.append(' ').append(p.getQuantifier());
        if (p.getRight() != null)
        {
            String right = toSql(p.getRight());
            boolean list = op == ComparisonOperator.IN || op == ComparisonOperator.NOT_IN;
            sb.append(' ').append(list && !right.startsWith("(") ? "(" + right + ")" : right);
        }
        if (op == ComparisonOperator.LIKE && p.getMiddle() != null)
            sb.append(" ESCAPE ").append(toSql(p.getMiddle()));
        return sb.toString();
    }

    /**
     * A literal as SQL: NULL, numbers and booleans as they are, other values as quoted strings;
     * parameters by their name.
     */
    private String constant(ColumnExpression constant)
    {
        // A named parameter is written with a positional marker when the dialect binds by position.
        if (constant.isVariable() && constant.isParameter() && "?".equals(this.dialect.getParamMarker()))
            return "?";
        if (constant.getIdentifier() != null)
            return constant.getIdentifier();
        Value value = constant.getValue();
        if (value == null || value.getValueType() == ValueType.NULL)
            return "NULL";
        String text = value.getString("");
        if (value.getValueType() == ValueType.NUMBER || value.getValueType() == ValueType.BOOLEAN)
            return text;
        return "'" + text.replace("'", "''") + "'";
    }

    private String selectItem(Column column) throws Exception
    {
        String text = toSql(column);
        if (column.hasAlias() && column.getAlias() != null && !column.getAlias().equals(column.getName()))
            text += " AS " + quoteIdentifier(column.getAlias());
        return text;
    }

    private static String aliasOf(TableName table)
    {
        return table.getAlias() != null ? table.getAlias() : table.getName();
    }

    /**
     * A FROM item with the tables joined to it.
     */
    private String from(Expression table) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        boolean values = DerivedTableCheck.isValuesDerivedTable(table);
        if (table.hasSubQuery())
            sb.append('(').append(buildStatementSql(table.getSubQuery())).append(')');
        else if (values)
            sb.append(valuesTable(table.getNamespace().getSecondList()));
        else
            sb.append(buildValueSql(table));
        if (table.getAlias() != null && (table.hasSubQuery() || !table.getAlias().equals(table.getName())))
            sb.append(" AS ").append(quoteIdentifier(table.getAlias()));
        if (values)
            sb.append(" (").append(list(table.getNamespace().getFirstList())).append(')');
        Join join = table.getPredicate();
        if (join != null && join.getTable() != null)
        {
            String kind = join.getType() == null ? "INNER" : join.getType().name();
            sb.append(' ').append(kind).append(" JOIN ").append(from(join.getTable()));
            if (join.getCondition() != null)
                sb.append(" ON ").append(toSql(join.getCondition()));
            else if (join.getUsing() != null && !join.getUsing().isEmpty())
            {
                sb.append(" USING (");
                for (int i = 0; i < join.getUsing().size(); i++)
                    sb.append(i > 0 ? ", " : "").append(quoteIdentifier(join.getUsing().get(i)));
                sb.append(')');
            }
        }
        return sb.toString();
    }

    /** The rows of a values table: (VALUES (value, ...), ...). */
    private String valuesTable(ColumnList<Expression2> rows) throws Exception
    {
        StringBuilder sb = new StringBuilder("(VALUES ");
        for (int i = 0; i < rows.size(); i++)
        {
            String row = toSql(rows.get(i));
            sb.append(i > 0 ? ", " : "").append(rows.get(i) instanceof CompositeTask ? row : "(" + row + ")");
        }
        return sb.append(')').toString();
    }

    private void select(SelectNode select) throws Exception
    {
        sql.append("SELECT ");
        if (select.isDistinct())
            sql.append("DISTINCT ");
        sql.append(select.getColumns().isEmpty() ? "*" : buildSelectSql(select.getColumns()));
        if (select.getSchema() != null)
            sql.append(" FROM ").append(from(select.getSchema()));
        if (select.getWhere() != null)
            sql.append(" WHERE ").append(where(select.getWhere()));
        if (!select.getGroupBy().isEmpty())
            sql.append(" GROUP BY ").append(list(select.getGroupBy()));
        if (select.getHaving() != null)
            sql.append(" HAVING ").append(toSql(select.getHaving()));
        orderAndLimit(select.getOrderBy(), select.getLimit(), select.getOffset());
    }

    /** The items of an ORDER BY clause, each with DESC when it sorts descending. */
    public String buildTableSql(ColumnList<? extends OrderByItem> orderBy) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < orderBy.size(); i++)
        {
            OrderByItem item = orderBy.get(i);
            sb.append(i > 0 ? ", " : "").append(toSql(item.getExpression()));
            if (item.getSortOrder() == SortOrder.Desc)
                sb.append(" DESC");
        }
        return sb.toString();
    }

    private String where(Condition condition) throws Exception
    {
        if (this.transformer != null)
        {
            String text = this.transformer.printWhere(condition);
            if (text != null)
                return text;
        }
        return toSql(condition);
    }

    private void orderAndLimit(ColumnList<OrderByItem> orderBy, Expression2 limit, Expression2 offset) throws Exception
    {
        if (orderBy != null && !orderBy.isEmpty())
            sql.append(" ORDER BY ").append(buildTableSql(orderBy));
        if (limit != null)
            sql.append(" LIMIT ").append(toSql(limit));
        if (offset != null)
            sql.append(" OFFSET ").append(toSql(offset));
    }

    // - NodeVisitor2: each statement writes itself through these -

    @Override
    public void visit(AbstractDatabaseCatalog statement) throws ConnectorException
    {
        try
        {
            if (this.transformer != null)
            {
                String text = this.transformer.printStatement(statement);
                if (text != null)
                {
                    sql.append(text);
                    return;
                }
            }
            if (statement instanceof SelectNode)
                select((SelectNode) statement);
            else if (statement instanceof UnionNode)
            {
                UnionNode union = (UnionNode) statement;
                runCommand(union.getLeft());
                sql.append(' ').append(union.getOperation() == null ? "UNION" : union.getOperation().name().replace('_', ' '))
                        .append(' ');
                runCommand(union.getRight());
                orderAndLimit(union.getOrderBy(), union.getLimit(), union.getOffset());
            }
            else if (statement instanceof SubqueryTable)
            {
                SubqueryTable update = (SubqueryTable) statement;
                sql.append("UPDATE ").append(buildValueSql(update.getSchema())).append(" SET ");
                for (int i = 0; i < update.getAssignments().size(); i++)
                {
                    ColumnRef item = update.getAssignments().get(i);
                    sql.append(i > 0 ? ", " : "").append(quoteIdentifier(item.getName())).append(" = ")
                            .append(toSql(item.getExpression()));
                }
                if (update.getWhere() != null)
                    sql.append(" WHERE ").append(where(update.getWhere()));
            }
            else if (statement instanceof NestedQuery)
            {
                NestedQuery delete = (NestedQuery) statement;
                sql.append("DELETE FROM ").append(buildValueSql(delete.getSchema()));
                if (delete.getWhere() != null)
                    sql.append(" WHERE ").append(where(delete.getWhere()));
            }
            else if (statement instanceof ValuesStatement)
                insert((ValuesStatement) statement);
            else if (statement instanceof InsertStatement)
                insert((InsertStatement) statement);
            else if (statement instanceof CreateTableStatement)
                createTable((CreateTableStatement) statement);
            else if (statement instanceof CreateRelationStatement)
                sql.append("DROP ").append(((CreateRelationStatement) statement).getTableType())
                        .append(((CreateRelationStatement) statement).isIfExists() ? " IF EXISTS " : " ").append(buildValueSql(statement.getSchema()));
            else if (statement instanceof TruncatePartitionsStatement)
                sql.append("TRUNCATE TABLE ").append(buildValueSql(statement.getSchema()));
            else
                throw new ConnectorException("Database",
                        "The statement " + statement.getClass().getSimpleName() + " cannot be written as SQL.");
        }
        catch (ConnectorException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ConnectorException("Database", e.getMessage(), e);
        }
    }

    /** INSERT (or UPSERT) INTO table (columns) followed by its query or its rows of values. */
    private void insert(InsertStatement insert) throws Exception
    {
        sql.append(insert.getKeyword()).append(" INTO ").append(buildValueSql(insert.getSchema()));
        ColumnList<Column> columns = insert.createItems();
        if (columns != null && !columns.isEmpty())
        {
            sql.append(" (");
            for (int i = 0; i < columns.size(); i++)
                sql.append(i > 0 ? ", " : "").append(quoteIdentifier(columns.get(i).getName()));
            sql.append(')');
        }
        if (insert.getSource() != null)
        {
            sql.append(' ');
            runCommand(insert.getSource());
            return;
        }
        sql.append(" VALUES ");
        for (int r = 0; r < insert.getRows().size(); r++)
        {
            Expression2[] row = insert.getRows().get(r);
            sql.append(r > 0 ? ", (" : "(");
            for (int i = 0; i < row.length; i++)
                sql.append(i > 0 ? ", " : "").append(toSql(row[i]));
            sql.append(')');
        }
    }

    private void insert(ValuesStatement insert) throws Exception
    {
        sql.append("INSERT INTO ").append(buildValueSql(insert.getSchema()));
        if (!insert.getColumns().isEmpty())
        {
            sql.append(" (");
            for (int i = 0; i < insert.getColumns().size(); i++)
                sql.append(i > 0 ? ", " : "").append(quoteIdentifier(insert.getColumns().get(i).getName()));
            sql.append(')');
        }
        if (insert.getSourceQuery() != null)
        {
            sql.append(' ');
            runCommand(insert.getSourceQuery());
            return;
        }
        sql.append(" VALUES ");
        for (int r = 0; r < insert.getRows().size(); r++)
        {
            Expression2[] row = insert.getRows().get(r);
            sql.append(r > 0 ? ", (" : "(");
            for (int i = 0; i < row.length; i++)
                sql.append(i > 0 ? ", " : "").append(toSql(row[i]));
            sql.append(')');
        }
    }

    @Override
    public void visit(Expression table) throws ConnectorException
    {
        try
        {
            sql.append(from(table));
        }
        catch (Exception e)
        {
            throw new ConnectorException("Database", e.getMessage(), e);
        }
    }

    @Override
    public void visit(Column column) throws ConnectorException
    {
        try
        {
            sql.append(selectItem(column));
        }
        catch (Exception e)
        {
            throw new ConnectorException("Database", e.getMessage(), e);
        }
    }

    @Override
    public void visit(Condition condition) throws ConnectorException
    {
        try
        {
            sql.append(toSql(condition));
        }
        catch (Exception e)
        {
            throw new ConnectorException("Database", e.getMessage(), e);
        }
    }

    @Override
    public void visit(VisitableEntry entry) throws ConnectorException
    {
        sql.append(entry);
    }
}
