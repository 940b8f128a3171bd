package LorbeVel;

/**
 * Returns the first day of the quarter of the given date, optionally shifted by a number of quarters.
 */
public class FirstDayOfQuarterFunction extends AbstractFunction
{
	public FirstDayOfQuarterFunction()
	{
		super("FDQUARTER", 91, 1, 2);
	}

	@Override
	public Object evaluate(AbstractContext globals, Object[] args) throws Exception
	{
		checkArgs(args);

		// The argument is cloned or converted so the shifts below do not change the caller's
		// value.
		DateTimeValue val = cloneOrConvert(globals, args[0], DateTimeValue.defaultValue());

		// The optional second argument shifts by whole quarters, defaulting to 0.
		if (args.length >= 2)
			val.addMonths(3 * FormatUtil.toInt(args[1], 0));

		// Moves back to the quarter's first month; e.g. month 8 gives (8-1)%3 = 1, so it becomes
		// month 7.
		val.addMonths(-1 * ((val.getMonth() - 1) % 3));

		return new DateTimeValue(val.getYear(), val.getMonth(), 1);
	}
}
