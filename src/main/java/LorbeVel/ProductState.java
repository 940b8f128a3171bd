package LorbeVel;

/**
 * The state ProductAggregate keeps in a slot of the aggregate row: the rows counted so far (the
 * count of the state), the running mean of the inputs, and as its value the running sum of the
 * products of each input's deviations from the mean before and after it was taken in.
 */
class ProductState extends ValueBase
{
    private Row mean = new IndexedValue2(0.0);

    ProductState()
    {
        super(null);
    }

    /** The number of rows taken in so far. */
    long getCounter()
    {
        return getCount();
    }

    /** The running mean. */
    Row getRow()
    {
        return mean;
    }

    void setRow(Row mean)
    {
        this.mean = mean;
    }

    @Override
    protected void reset()
    {
        mean = new IndexedValue2(0.0);
    }

    @Override
    protected ValueBase copy()
    {
        ProductState result = new ProductState();
        result.mean = mean;
        if (!isUnset())
            result.setValue(getValue());
        for (int i = 0; i < getCount(); i++)
            result.incrementCount();
        return result;
    }
}
