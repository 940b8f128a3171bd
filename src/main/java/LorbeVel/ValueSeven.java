package LorbeVel;

/**
 * An aggregate-row state that holds its value as set; ValueCodec writes it with type tag 7 and
 * reads it back as a new instance that takes the stored value.
 */
class ValueSeven extends ValueBase
{
    public ValueSeven()
    {
        super(null);
    }

    @Override
    protected ValueBase copy()
    {
        ValueSeven result = new ValueSeven();
        result.setValue(getValue());
        return result;
    }
}
