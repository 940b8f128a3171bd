package LorbeVel;

public class CrossApplyTableValueFunction extends TableValueFunction
{
    public static String typeName = "CA_TABLEVALUE";
    public static String errorMessage = "Cross apply function error";
    private String selectSql;
    private Connection3 executor;
    private ParamList context;
    private int columnCount;
    private int inputCount;
    private SettingsProvider2 session;
    private QueryContext3 descriptor;

    /**
     * The executor routes sub-queries through a CrossApplyIterator, so cross-apply handling runs
     * on the built SELECT.
     */
    public CrossApplyTableValueFunction(String name, QueryNode arguments, QueryContext3 descriptor) throws Exception
    {
        super(name, arguments);
        this.session = descriptor.getTableInfo();
        this.descriptor = descriptor;
        this.executor = new TopOfChainProcessor(session, new CrossApplyIterator(session, session.getPrimaryConnection()));
    }

    /**
     * Throws the generic error if the index is past the end or the argument is not a leaf.
     */
    private Row getArgument(int index) throws Exception
    {
        if (size() <= index)
        {
            throw new Exception(errorMessage);
        }
        else
        {
            Clause value = (Clause) get(index);
            if (!value.isLeaf())
            {
                throw new Exception(errorMessage);
            }
            return (Row) value;
        }
    }

    /**
     * Replaces the select list of the first FROM item with literals holding the output-column
     * rows, then binds the query and prepares it.
     */
    private ResultHandle buildOperation() throws Exception
    {
        Row[] values = null;
        RowGroup arguments = buildRows(null);

        values = new Row[columnCount];

        for (int i = 0; i < columnCount; i++)
        {
            // The output-column rows follow the count slots and the input names; the + 2 skips the
            // two count entries. For example, with inputCount = 2, the first value is row 4.
            values[i] = arguments.getRow((i + inputCount) + 2);
        }

        ExprParser stmt = ExprParser.parse(selectSql);

        if (values != null)
        {
            ColumnList columns = ((SelectNode) stmt.getSelect().getSchema().getSubQuery()).getSelectList();
            columns.clear();
            for (int i = 0; i < values.length; i++)
            {
                Row row = values[i];
                Object value = row.getValue();
                columns.add(new ReferenceExpression(new Literal(new Value(row.getTypeCode(), value, null))));
            }
        }

        ValueNormalizer normalizer = ValueNormalizer.create(ValueNormalizer.DEFAULT_MODE);

        stmt.applyNormalizer(normalizer, session);

        return executor.prepare(new QueryRef(stmt, AbstractStatement.QUERY));
    }

    /**
     * Argument layout: inputCount, then inputCount names, then columnCount, then columnCount
     * entries, then the query tail. For example, with 2 inputs the output count sits at index 3.
     */
    @Override
    protected void parseArguments(QueryContext3 arguments) throws Exception
    {
        context = arguments.getRowSource();// Preserve original context to query sub
                                           // statement
        int index = 0;

        // Get input columns details.
        inputCount = (Integer) getArgument(index).getValue();
        index += (inputCount + 1);

        // Get output columns details.
        columnCount = (Integer) getArgument(index).getValue();
        index += (columnCount + 1);

        String queryTail = (String) getArgument(index).getValue();

        StringBuilder sb = new StringBuilder("SELECT ");
        for (int i = 0; i < inputCount; i++)
        {
            if (i > 0)
                sb.append(",");
            sb.append((String) getArgument(i + 1).getValue());
        }

        // Builds "SELECT a,b FROM #dummy" followed by the tail, so the tail must begin with
        // whitespace or a clause that can follow a table name.
        sb.append(" FROM ").append("#dummy");
        sb.append(queryTail);

        selectSql = sb.toString();
    }

    @Override
    protected ColumnSpec[] describeColumns() throws Exception
    {
        ResultHandle statement = buildOperation();

        Expression mainFrom = statement.getQuery().getParser().getSelect().getSchema();
        String typeName = mainFrom.getName();

        // Opens with mode 2 only to read the column metadata. A null result set or null columns
        // yields no columns, and the result set is closed in finally.
        ResultSet2 rs = executor.open(statement, context, 2);
        if (rs == null)
            return new ColumnSpec[0];

        try
        {
            ColumnSpec[] columnSpecs = rs.getColumns();

            if (columnSpecs == null)
                return new ColumnSpec[0];

            ColumnSpec[] columnInfos = new ColumnSpec[columnSpecs.length];
            for (int i = 0; i < columnSpecs.length; i++)
            {
                ColumnSpec col = columnSpecs[i];
                columnInfos[i] = ColumnSpec.copyWithValues(col.getId(), typeName, typeName, col.getColumn(), col.getTypeName(), col);
            }

            return columnInfos;
        }
        finally
        {
            rs.close();
        }
    }

    @Override
    protected ResultSet2 openCursor(Target target) throws Exception
    {
        ResultHandle statement = buildOperation();
        return executor.open(statement, context, 0);
    }

    @Override
    protected Row createField(ResultSet2 resultSet, int columnIndex) throws Exception
    {
        int dataType = resultSet.getColumns()[columnIndex].getDataType();
        Object rstValue = resultSet.getValue(columnIndex, dataType);
        return new IndexedValue2(rstValue, dataType, descriptor.getOptions());
    }
}
