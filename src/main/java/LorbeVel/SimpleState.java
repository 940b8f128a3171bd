package LorbeVel;

/**
 * The state of an aggregate-row slot that holds a value as set, without a running count
 * (ProviderState's state for DENSE_RANK, tracked as a CounterState: a position change counts once,
 * however many rows the peer group before it had).
 */
class SimpleState extends CounterState
{
    public SimpleState()
    {
        super();
    }

    @Override
    protected ValueBase copy()
    {
        SimpleState result = new SimpleState();
        result.setValue(getValue());
        return result;
    }

    @Override
    public void track(int positionChange, boolean partitionChange, QueryContext3 state)
    {
        if (partitionChange)
        {
            getEmitted().clear();
        }
        if (positionChange != 0)
        {
            emit();
        }
        setValue(Long.valueOf(getEmitted().size()));
    }
}
