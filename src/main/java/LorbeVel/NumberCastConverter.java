package LorbeVel;

/**
 * Casts a value to a number, reporting failures as NumberValueCast errors.
 */
class NumberCastConverter implements ValueConverter
{
    
    private ConverterRegistry converter;
    public NumberCastConverter(ConverterRegistry converter)
    {
        this.converter = converter;
    }
    
    @Override
    public Object convert(Object value, Context2 ctx) throws Exception
    {
        if (value == null) 
            return null;
        try
        {
            return converter.convert(value);
        }
        catch (Exception e)
        {
            throw new ODataException("NumberValueCast", e.getMessage());
        }
    }
}
