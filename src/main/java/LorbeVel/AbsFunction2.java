package LorbeVel;

public class AbsFunction2 extends FunctionBase implements Formatter {

	@Override
	public String evaluate(String[] args) throws ODataException {
		// Exactly one argument is required; anything else throws.
		if (args.length != 1) {
			throw FunctionErrors.create("ABS", "You must set one parameter.", new Object[0]);
		} else {
			double[] parsed = new double[1];
			if (!NumberUtils.tryParseDouble(args[0], parsed)) {
				NumberUtils.throwCastToNumber("ABS", args[0]);
			}
			// The result uses Java's double text form, e.g. "5.0".
			return Math.abs(parsed[0]) + "";
		}
	}
}
