package LorbeVel;

public class SignFunction2 extends FunctionBase implements Formatter
{
    @Override
    public String evaluate(String[] arguments) throws ODataException
    {
        // Exactly one argument is required, unlike RADIANS, which accepts extra ones.
        if (arguments.length != 1) {
            throw FunctionErrors.create("SIGN", "You must set one parameter.", new Object[0]);
        }
        double[] dbl = new double[1];
        if (!NumberUtils.tryParseDouble(arguments[0], dbl))
            NumberUtils.throwCastToNumber("SIGN", arguments[0]);
        // Both zero and negative zero return "0".
        if (dbl[0] == 0.0D)
        {
            return "0";
        }if (dbl[0] < 0.0D)
        {
            return "-1";
        }

        return "1";
    }
}
