package LorbeVel;

/**
 * Builds the evaluation-tree node of a scalar function call for the query resolver: the node's
 * children are the argument nodes, and its value for a row is the registered SQL function
 * (FunctionRegistry) applied to the argument values.
 */
final class FunctionNodeFactory
{
    private FunctionNodeFactory()
    {
    }

    /**
     * The node for the given call. A call that is not a function call (the DISTINCT FROM wrapper)
     * gives a node whose value is that of its one child, the condition added to it.
     */
    static Clause create(AbstractDatabaseCatalog statement, Expression2 function, SettingsProvider2 settings,
            QueryNode parent)
    {
        return new ScalarFunctionNode(function, settings, parent);
    }

    static final class ScalarFunctionNode extends ConfiguredNodeGroup
    {
        private final Expression2 function;
        private final SettingsProvider2 settings;
        private QueryContext3 context;

        ScalarFunctionNode(Expression2 function, SettingsProvider2 settings, QueryNode parent)
        {
            super(function.getName(), parent);
            this.function = function;
            this.settings = settings;
        }

        @Override
        public void prepare(QueryContext3 context) throws Exception
        {
            super.prepare(context);
            this.context = context;
        }

        @Override
        public Row evaluate(Target target) throws Exception
        {
            if (!(function instanceof FunctionExpression))
            {
                return isEmpty() ? TypedConstant.NULL : ((Clause) get(0)).evaluate(target);
            }
            SqlFunction sqlFunction = FunctionRegistry.getFunctions().get(getName());
            if (sqlFunction == null)
            {
                throw ErrorFactory5.create(ErrorCategory.SQL, "The function {0} is not supported.", getName());
            }
            Object[] values = new Object[size()];
            for (int i = 0; i < values.length; i++)
            {
                Row value = ((Clause) get(i)).evaluate(target);
                values[i] = value == null || value.isNull() ? null : value.getValue();
            }
            AbstractContext functionContext = new FunctionContext(settings,
                    context == null ? null : context.getConverter(false), context != null && !context.isCaseInsensitive());
            return new IndexedValue2(sqlFunction.evaluate(functionContext, values));
        }
    }
}
