package LorbeVel;

public class AcosFunction extends FunctionBase implements Formatter {
    @Override
    public String evaluate(final String[] args) throws ODataException {
        if (args.length != 1) {
            throw FunctionErrors.create("ACOS", "You must set one parameter.", new Object[0]);
        }
        // A one-element array is used as an out parameter for the parsed float.
        final float[] d = { 0.0f };
        if (!NumberUtils.tryParseFloat(args[0], d)) {
            NumberUtils.throwCastToFloat("ACOS", args[0]);
        }
        // Inputs outside [-1, 1] have no arc cosine, so the result is null rather than NaN.
        if (-1.0f > d[0] || d[0] > 1.0f) {
            return null;
        }
        return "" + Math.acos(d[0]);
    }
}
