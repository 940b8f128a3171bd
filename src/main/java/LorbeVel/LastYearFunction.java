package LorbeVel;

/**
 * LAST_YEAR function.
 */
public class LastYearFunction extends FunctionBase {

	/**
	 * Creates an instance.
	 */
	public LastYearFunction() {
		super("LAST_YEAR", 93, 0, 0);
	}

	/**
	 * Evaluates the function.
	 *
	 * @param context The context.
	 * @param args    The args.
	 * @return The current date moved back one year.
	 * @throws Exception Thrown on exception.
	 */
	@Override
	public Object evaluate(final AbstractContext context, final Object[] args)
			throws Exception {
		checkArgs(args);

		DateTimeValue now = DateTimeValue.now();

		// Rebuilt from year, month and day only, so any time of day from now() is dropped before
		// moving back a year.
		DateTimeValue lastYear = new DateTimeValue(now.getYear(), now.getMonth(), now.getDay());

		lastYear.addYears(-1);

		return lastYear;
	}
}
