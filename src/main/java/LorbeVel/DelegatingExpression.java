package LorbeVel;

/**
 * A function node that stands over one argument, its delegate (the first child): its value is the
 * delegate's value passed through transformValue, and its aggregate value the delegate's reduced
 * value passed through transformDerivative.
 */
abstract class DelegatingExpression extends ConfiguredNodeGroup
{
    /** The function call the node was built from. */
    private FunctionExpression function;

    protected DelegatingExpression(String name, QueryNode parent)
    {
        super(name, parent);
    }

    public FunctionExpression getFunction()
    {
        return function;
    }

    public void setFunction(FunctionExpression function)
    {
        this.function = function;
    }

    /** The argument this node stands over; null until one is added. */
    public Clause getDelegate()
    {
        return isEmpty() ? null : (Clause) get(0);
    }

    @Override
    public Row evaluate(Target target) throws Exception
    {
        Clause delegate = getDelegate();
        return transformValue(delegate == null ? null : delegate.evaluate(target));
    }

    @Override
    public Row reduce(Target target) throws Exception
    {
        Clause delegate = getDelegate();
        return transformDerivative(delegate == null ? null : delegate.reduce(target));
    }

    /** The node's value for the delegate's value. */
    protected abstract Row transformValue(Row value) throws Exception;

    /** The node's aggregate value for the delegate's reduced value. */
    protected abstract Row transformDerivative(Row value) throws Exception;
}
