package LorbeVel;

/**
 * The state of an aggregate-row slot that holds a value as set, without a running count
 * (ProviderState's state for DENSE_RANK).
 */
class SimpleState extends ValueBase
{
    public SimpleState()
    {
        super(0L);
    }

    @Override
    protected ValueBase copy()
    {
        SimpleState result = new SimpleState();
        result.setValue(getValue());
        return result;
    }
}
