package LorbeVel;

public class RadiansFunction2 extends FunctionBase implements Formatter
{
    @Override
    public String evaluate(String[] arguments) throws ODataException
    {
        // Only the first argument is used; any extra ones are ignored.
        if (arguments.length < 1) {
            throw FunctionErrors.create("RADIANS", "You must set one parameter.", new Object[0]);
        }
        double[] dbl = new double[1];
        if (!NumberUtils.tryParseDouble(arguments[0], dbl))
            NumberUtils.throwCastToNumber("RADIANS", arguments[0]);
        return new StringBuilder().append("").append(NumberUtils.degToRad(dbl[0])).toString();
    }
}
