package LorbeVel;

/**
 * Runs the procedure that the ExecSp table function in a query's FROM clause names, the way a
 * callable statement runs one: a call (type 4) statement holding the procedure's name, run through
 * the data source of the connection with the arguments as named parameters.
 * The first argument of ExecSp is the procedure's name ([catalog.][schema.]name); each further
 * argument is an input value, named by its alias (a leading '@' is dropped) or, without one, by the
 * procedure parameter at the same position. The parameters bound to the query are passed on too.
 */
public class StoredProcedureCall implements ProcedureCall
{
    private final Connection2 connection;
    private QueryRef query;
    private ParamList parameters;

    public StoredProcedureCall(Connection2 connection)
    {
        this.connection = connection;
    }

    @Override
    public void setQuery(QueryRef query)
    {
        this.query = query;
    }

    @Override
    public void setParameters(ParamList parameters)
    {
        this.parameters = parameters;
    }

    @Override
    public ResultSet2 execute(int maxRows) throws Exception
    {
        Expression from = query.getParser().getSelect().getFrom();
        ColumnList<Expression2> args = from.hasLocation() ? from.getLocation().getFunction().getArguments()
                : from.getNamespace().getFirstList();
        if (args == null || args.size() == 0)
            throw ErrorFactory5.create(ErrorCategory.STMT, "There are no parameters specified in the ExecSP TableValueFunction.");
        String procedure = String.valueOf(args.get(0).evaluate().getValue());

        ParamList callParams = new ParamList();
        if (parameters != null)
            callParams.addAll(parameters);
        ProcedureParameters procParams = null;
        for (int i = 1; i < args.size(); i++) {
            Expression2 arg = args.get(i);
            String name = arg.hasAlias() ? StringUtils.stripLeading(arg.getAlias(), '@') : null;
            if (name == null) {
                // Unnamed arguments take the name of the procedure parameter at their position.
                if (procParams == null) {
                    Expression sp = TokenParser.parse(new ConnectionWrapper3(procedure));
                    procParams = new ProcedureParameters(connection.getProcedureParameters(sp.getPrefix(), sp.getSuffix(), sp.getName()));
                }
                name = procParams.getColumnName(i - 1);
            }
            callParams.add(new Param(name, arg.evaluate().getValue()));
        }

        Connection3 source = connection.getSourceMetadata();
        ResultHandle handle = source.createStatement(new QueryRef(ExprParser.parse(executeText(procedure, callParams)), AbstractStatement.CALL));
        return source.execute(handle, callParams, maxRows);
    }

    /**
     * The EXECUTE statement of a call: the procedure with each named parameter as an argument of
     * that name (@name = @name) and each unnamed one as a marker (?) at its place, so the parameter
     * is bound to it when the statement runs.
     */
    static String executeText(String procedure, ParamList params)
    {
        StringBuilder text = new StringBuilder("EXECUTE ").append(procedure);
        String separator = " ";
        for (int i = 0; params != null && i < params.size(); i++)
        {
            String name = StringUtils.stripLeading(params.get(i).getName(), '@');
            text.append(separator).append(StringUtils.isEmpty(name) ? "?" : "@" + name + " = @" + name);
            separator = ", ";
        }
        return text.toString();
    }
}
