package LorbeVel;

/**
 * An aggregate-row state that holds its value as set; ValueCodec writes it with type tag 8 and
 * reads it back as a new instance that takes the stored value.
 */
class ValueEight extends ValueBase
{
    public ValueEight()
    {
        super(null);
    }

    @Override
    protected ValueBase copy()
    {
        ValueEight result = new ValueEight();
        result.setValue(getValue());
        return result;
    }
}
