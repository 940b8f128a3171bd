package LorbeVel;

import java.util.ArrayList;

/**
 * Applies a CROSS APPLY operation with table-valued functions locally.
 */
public class CrossApplyIterator extends AbstractMetadata
{
    private SchemaAccess connection;

    /**
     * Determine if the specified function is supported by this class.
     */
    public static boolean isTableFunction(String functionName)
    {
        return StringUtils.equalsIgnoreCase(functionName, "XMLTABLE") || StringUtils.equalsIgnoreCase(functionName, "JSONTABLE") || StringUtils.equalsIgnoreCase(functionName, "CSVTABLE") || StringUtils.equalsIgnoreCase(functionName, "STRING_SPLIT");
    }

    /**
     * Wraps the delegate in an ExecModel and keeps the connection, which is cast to
     * SettingsProvider2 or Connection2 when building cross-apply results.
     */
    public CrossApplyIterator(SchemaAccess connection, Connection3 delegate)
    {
        super(connection, new ExecModel(connection, delegate));
        this.connection = connection;
    }

    /**
     * Describes a cross-apply query without running the functions: it executes the rewritten
     * query, then builds a CrossApplyResult only to report its combined columns.
     */
    @Override
    public StatementResult preprocess(ResultHandle statement) throws Exception
    {
        ExprParser parser = statement.getQuery().getParser();
        if (isTableFunctionQuery(parser))
        {
            // One-element array so QueryRefFactory.create can return, as an out value, the first
            // argument index that createTableFunctions uses for the table functions.
            int[] tableArgCount = new int[1];
            QueryRef query = QueryRefFactory.create(statement.getQuery(), tableArgCount);
            // Mappings come from the original parser before the rewrite, because table-function
            // columns only exist in the original FROM list.
            ColumnMapping[] columns = buildColumnMappings(parser, query);
            StatementResult result = super.preprocess(prepare(query));
            ResultSet2 delegate = new ResultSetCursor((ColumnSpec[]) result.getResult(), ((SettingsProvider2) connection).getOutputConverters());
            Handler[] functions = createTableFunctions(parser, tableArgCount[0], delegate);
            CrossApplyAccessor[] accessors = createColumnAccessors(columns, functions, delegate);
            CrossApplyResult resultSet = new CrossApplyResult(delegate, (SettingsProvider2) connection, accessors, functions);
            return new StatementResult(ResultBuilder.fromColumns(resultSet.getColumns()), null);
        }
        else
            return super.preprocess(statement);
    }

    /**
     * Opens the rewritten query and wraps its rows in a CrossApplyResult that runs the table
     * functions for each delegate row.
     */
    @Override
    public ResultSet2 execute(ResultHandle statement, ParamList paramList, int mode) throws Exception
    {
        ExprParser parser = statement.getQuery().getParser();
        if (isTableFunctionQuery(parser))
        {
            int[] tableArgCount = new int[1];
            QueryRef query = QueryRefFactory.create(statement.getQuery(), tableArgCount);
            ColumnMapping[] columns = buildColumnMappings(parser, query);
            // The statement's parser is replaced with the rewritten one before opening, so the
            // delegate sees only the query without CROSS APPLY.
            statement.getQuery().setParser(query.getParser());
            ResultSet2 delegate = super.execute(statement, paramList, mode);
            // If building the functions or accessors fails, the delegate result set is closed
            // before rethrowing, so its cursor does not leak; close errors are ignored so the
            // original exception wins.
            try
            {
                Handler[] functions = createTableFunctions(parser, tableArgCount[0], delegate);
                CrossApplyAccessor[] accessors = createColumnAccessors(columns, functions, delegate);
                return new CrossApplyResult(delegate, (Connection2) connection, accessors, functions);
            }
            catch (Exception x)
            {
                if (delegate != null)
                {
                    try
                    {
                        delegate.close();
                    }
                    catch (Exception ex) { }
                }

                throw x;
            }
        }
        else
            return super.execute(statement, paramList, mode);
    }

    /**
     * Tells where an output column's value comes from: a table function (tableFunction set), a
     * delegate column (index >= 0), or neither (pass-through).
     */
    static class ColumnMapping
    {
        private final int index;
        private final JoinItem tableFunction;
        private final Column column;

        public ColumnMapping(Column column, int index, JoinItem tableFunction)
        {
            this.column = column;
            this.index = index;
            this.tableFunction = tableFunction;
        }

        public int getIndex()
        {
            return index;
        }

        public Column getColumn()
        {
            return column;
        }

        public JoinItem getTableFunction()
        {
            return tableFunction;
        }

        public boolean isFromTableFunction()
        {
            return tableFunction != null;
        }

        public boolean isPassThrough()
        {
            return tableFunction == null && index < 0;
        }
    }

    /**
     * Builds one mapping per selected column. An unqualified column reference that a join item
     * accepts is bound to that table function. Otherwise the column is matched by alias to the
     * rewritten query's columns, and anything left over becomes pass-through.
     */
    private ColumnMapping[] buildColumnMappings(ExprParser parser, QueryRef query)
    {
        JoinItem baseItem = parser.getSelect().getSchema().getLocation();
        ColumnList columns = parser.getSelect().getColumns();
        ColumnList preCrossAppliedColumns = query.getParser().getSelect().getColumns();
        ColumnMapping[] mapping = new ColumnMapping[columns.size()];
        for (int i = 0; i < columns.size(); i++)
        {
            Column column = (Column) columns.get(i);
            JoinItem source;
            if (column instanceof ColumnRef && (source = findMatchingSource(column, baseItem)) != null)
            {
                mapping[i] = new ColumnMapping(column, -1, source);
            }
            else
            {
                for (int c = 0; c < preCrossAppliedColumns.size(); c++)
                {
                    Column preCrossAppliedColumn = (Column) preCrossAppliedColumns.get(c);
                    if (StringUtils.equalsIgnoreCase(column.getAlias(), preCrossAppliedColumn.getAlias()))
                    {
                        mapping[i] = new ColumnMapping(column, c, null);
                        break;
                    }
                }

                if (mapping[i] == null)
                    mapping[i] = new ColumnMapping(column, -1, null);
            }
        }
        // The source query selects * (see ExprWalker): it gives the columns the functions define
        // too, after the source's own.
        ArrayList<ColumnMapping> all = new ArrayList<ColumnMapping>(java.util.Arrays.asList(mapping));
        for (int i = 0; i < columns.size(); i++)
            if (columns.get(i) instanceof WildcardMatcher2)
                for (JoinItem item = baseItem; item != null; item = item.getNext())
                    for (ColumnDefinition definition : item.getColumns())
                        all.add(new ColumnMapping(new ColumnRef(definition.name, definition.name), -1, item));
        return all.toArray(new ColumnMapping[0]);
    }

    /**
     * Only columns with no table qualifier, or an anonymous one, are matched, and the first join
     * item in the chain that accepts the column wins.
     */
    private JoinItem findMatchingSource(Column column, JoinItem item)
    {
        Expression table = column.getTable();
        if (table == null || table.isAnonymous())
        {
            for (JoinItem i = item; i != null; i = i.getNext())
            {
                if (i.matches(column, false))
                    return i;
            }
        }

        return null;
    }

    /**
     * Get the first {@link JoinItem} of the FROM part of a SELECT query.
     */
    private JoinItem findTableFunctionRoot(ExprParser stmt) throws Exception
    {
        if (stmt.error != null)
            throw stmt.error;

        QueryType type = stmt.getType();

        if (type != QueryType.SELECT)
            return null;

        Expression ref = stmt.getSelect().getSchema();
        return ref == null ? null : ref.getLocation();
    }

    /**
     * True for any SELECT with a first FROM item; anything that is not a SELECT goes straight to
     * the delegate.
     */
    private boolean isTableFunctionQuery(ExprParser stmt) throws Exception
    {
        return findTableFunctionRoot(stmt) != null;
    }

    /**
     * Creates one handler per join item, in FROM order. Each handler gets the next argument index,
     * starting at the first input: the inputs are the last columns of the source's rows (not at
     * startIndex, which counts select items, where a * gives as many columns as the table has);
     * for example, five columns with two functions give indexes 3 and 4.
     */
    private Handler[] createTableFunctions(ExprParser stmt, int startIndex, ResultSet2 resultSet) throws Exception
    {
        JoinItem joinItem = stmt.getSelect().getSchema().getLocation();
        int argNum = resultSet.getColumns().length;
        for (JoinItem i = joinItem; i != null; i = i.getNext())
            argNum--;

        ArrayList<Handler> results = new ArrayList<Handler>();
        for (JoinItem i = joinItem; i != null; i = i.getNext())
        {
            String functionName = QueryRefFactory.getName(i);
            // Every table function must declare at least one column in its WITH clause; an empty
            // list is rejected before dispatch.
            if (i.getColumns().size() == 0)
                throw Messages2.error("Table-valued function requires '{0}' at least 1 column definition in the WITH clause.", functionName);

            if (StringUtils.equalsIgnoreCase("JSONTABLE", functionName))
                results.add(new JsonTableFunction(resultSet, argNum, i));
            else if (StringUtils.equalsIgnoreCase("XMLTABLE", functionName))
                results.add(new PathCounter(resultSet, argNum, i));
            else if (StringUtils.equalsIgnoreCase("CSVTABLE", functionName))
                results.add(new CsvTableFunction(resultSet, argNum, i));
            else if (StringUtils.equalsIgnoreCase("STRING_SPLIT", functionName))
            {
                // The STRING_SPLIT function can only have 1 column alias.
                if (i.getColumns().size() > 1)
                    throw Messages2.error("STRING_SPLIT table-valued function only supports a single column definition.");

                results.add(new DelimitedValues(resultSet, argNum, i));
            }
            else
                throw Messages2.error("CROSS APPLY clause is followed by unsupported table-valued function '{0}'.", functionName);

            // Incremented only after a handler is added, because unsupported names throw before
            // reaching here.
            argNum++;
        }

        return results.toArray(new Handler[0]);
    }

    /**
     * Builds accessors in select-list order, so accessor i serves output column i.
     */
    private CrossApplyAccessor[] createColumnAccessors(ColumnMapping[] columns, Handler[] tableFunctions, ResultSet2 resultSet) throws Exception
    {
        ColumnSpec[] delegateColumnSpecs = resultSet.getColumns();
        ArrayList<CrossApplyAccessor> accessors = new ArrayList<CrossApplyAccessor>();
        for (int i = 0; i < columns.length; i++)
        {
            Column column = columns[i].getColumn();
            if (columns[i].isPassThrough())
                accessors.add(new PassThroughAccessor(column));
            else if (columns[i].isFromTableFunction())
            {
                JoinItem tableFunction = columns[i].getTableFunction();
                ColumnDefinition colDef = tableFunction.findColumn(column.getName());
                Handler function = findTableFunctionFor(tableFunctions, tableFunction);
                accessors.add(new FunctionColumnAccessor(accessors.size(), function, colDef, column.getAlias()));
            }
            else if (column instanceof WildcardMatcher2)
            {
                // * is every source column but those the other items and the function inputs take.
                int count = delegateColumnSpecs.length - tableFunctions.length;
                for (ColumnMapping other : columns)
                    if (other != columns[i] && other.getIndex() >= 0)
                        count--;
                for (int c = columns[i].getIndex(); c < columns[i].getIndex() + count; c++)
                    accessors.add(new ColumnIndexAccessor(delegateColumnSpecs[c], accessors.size()));
            }
            else
                accessors.add(new ColumnIndexAccessor(delegateColumnSpecs[columns[i].getIndex()], accessors.size()));
        }

        return accessors.toArray(new CrossApplyAccessor[0]);
    }

    /**
     * Returns the first handler that accepts the join item, or null if none does.
     */
    private Handler findTableFunctionFor(Handler[] allFunctions, JoinItem item) 
    {
        for(Handler function :allFunctions)
        {
            if(function.accepts(item))
                return function;
        }
        
        return null;
    }
}
