package LorbeVel;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call in a value expression tree: the parsed call, the function's name and the nodes
 * of its arguments. Its type is the one the registered SQL function of that name declares, else
 * that of its first argument, unless a subclass works it out itself; its value is that function
 * applied to the argument values.
 */
public class FunctionNode extends ValueExpression
{
    protected final Expression2 expression;
    protected final String name;
    private final List<ValueExpression> arguments;

    public FunctionNode(Expression2 expression, String name, List<? extends ValueExpression> arguments)
    {
        this.expression = expression;
        this.name = name;
        this.arguments = arguments == null ? new ArrayList<ValueExpression>() : new ArrayList<ValueExpression>(arguments);
    }

    public String getName()
    {
        return this.name;
    }

    public int getArgumentCount()
    {
        return this.arguments.size();
    }

    public int argumentCount()
    {
        return getArgumentCount();
    }

    public ValueExpression getArgument(int index)
    {
        return this.arguments.get(index);
    }

    public ValueExpression argument(int index)
    {
        return getArgument(index);
    }

    /**
     * The result type the registered function of this name declares; when it declares none (-99)
     * or is not registered, the type of the first argument; a call without arguments is VARCHAR.
     */
    @Override
    public ResolvedType resolveType(ColumnType type) throws Exception
    {
        SqlFunction function = FunctionRegistry.getFunctions().get(this.name);
        int declared = function == null ? -99 : function.getResultType(new Object[0]);
        if (declared != -99)
        {
            int[] sizes = SqlTypes.getDefaults(type == null ? null : type.getSource(), declared, null, null, null, false);
            return new ResolvedType(declared, sizes[0], sizes[1], sizes[2]);
        }
        ResolvedType first = getArgumentCount() > 0 ? getArgument(0).resolveType(type) : null;
        return first == null ? ResolvedType.DEFAULT : first;
    }

    /**
     * Whether the call can be run; a subclass refuses the argument forms it can't take.
     */
    public boolean isSupported() throws Exception
    {
        return true;
    }

    @Override
    public Object evaluate(ColumnType type, ResultSet2 rows) throws Exception
    {
        return compute(type, rows);
    }

    @Override
    public Object getValue(ColumnType type, CacheResultSet rows) throws Exception
    {
        return evaluate(type, rows);
    }

    /**
     * The registered SQL function of this name applied to the values of the arguments, run with
     * the connection, converter and case rule of the column type.
     */
    public Object compute(ColumnType type, ResultSet2 rows) throws Exception
    {
        SqlFunction function = FunctionRegistry.getFunctions().get(this.name);
        if (function == null)
            throw ErrorFactory5.create(ErrorCategory.SQL, "The function {0} is not supported.", this.name);
        Object[] values = new Object[getArgumentCount()];
        for (int i = 0; i < values.length; i++)
            values[i] = getArgument(i).evaluate(type, rows);
        return function.evaluate(new FunctionContext(type.getConnection(), type.getConverter(), type.isCaseSensitive()), values);
    }
}
