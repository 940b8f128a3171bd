package LorbeVel;

public class DegreesFunction 
extends FunctionBase
implements Formatter
{
    @Override
    public String evaluate(String[] parameters)
    throws ConnectorException
    {
        // Exactly one argument is accepted: the angle in radians.
        if (parameters.length != 1)
        {
            throw ErrorFactory.create(
                "DEGREES",
                "You must set one parameter.",
                new Object[] {}
            );
        }
        double[] backend = new double[1];
        // Text that does not parse as a double fails here instead of being converted.
        if (!NumberUtils.tryParseDouble(parameters[0], backend))
        {
            NumberUtils.throwCastToNumber("DEGREES", parameters[0]);
        }
        double degrees = NumberUtils.radToDeg(backend[0]);
        // Uses Java's default double text, so a whole number still ends in ".0".
        return "" + degrees;
    }
}
