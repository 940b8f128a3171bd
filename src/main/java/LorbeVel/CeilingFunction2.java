package LorbeVel;

/**
 * Implements the CEILING function.
 */
public class CeilingFunction2 extends FunctionBase 
		implements Formatter {
	
	@Override
	public String evaluate(String[] args) throws ODataException {
		if (args.length < 1) {
			throw FunctionErrors.create("CEILING", "At least one parameter is required.", 
					new Object[] {});
		}

		double[] value = new double[1];
		// An unparseable argument is passed to reportInvalidArgument. Any arguments after the
		// first are ignored.
		if (!NumberUtils.tryParseDouble(args[0], value)) {
			NumberUtils.throwCastToNumber("CEILING", args[0]);
		}
		
		return Math.ceil(value[0]) + "";
	}
}
