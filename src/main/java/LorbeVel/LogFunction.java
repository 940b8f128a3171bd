package LorbeVel;

/**
 * This function takes one or two arguments to calculate the logarithm of a
 * given number to a specified base, the natural logarithm by default.
 */
public class LogFunction extends FunctionBase {

	/**
	 * Constructor.
	 */
	public LogFunction() {
		super("LOG", 8, 1, 2);
	}

	@Override
	public Object evaluate(AbstractContext ctx, Object[] args) throws Exception {
		checkArgs(args);

		if (isNullValue(args[0]))
			return null;

		// A value that getDouble cannot read defaults to 1.0, giving log 0. Example: LOG(8, 2) =
		// 3.
		double value = sharedContext.getDouble(args[0], 1.0);
		double base = Math.E;

		if (args.length > 1)
			base = sharedContext.getDouble(args[1], base);

		// A zero value or a base of 1 gives an infinite or NaN quotient, which goes through
		// finiteOrNull.
		return finiteOrNull(Math.log(value) / Math.log(base));
	}
}
