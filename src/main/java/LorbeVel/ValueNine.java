package LorbeVel;

/**
 * An aggregate-row state that holds its value as set; ValueCodec writes it with type tag 9 and
 * reads it back as a new instance that takes the stored value.
 */
class ValueNine extends ValueBase
{
    public ValueNine()
    {
        super(null);
    }

    @Override
    protected ValueBase copy()
    {
        ValueNine result = new ValueNine();
        result.setValue(getValue());
        return result;
    }
}
