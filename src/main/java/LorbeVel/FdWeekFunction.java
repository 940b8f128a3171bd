package LorbeVel;

public class FdWeekFunction extends AbstractFunction {

	public FdWeekFunction() {
		// FDWEEK takes one or two arguments.
		super("FDWEEK", 91, 1, 2);
	}

	@Override
	public Object evaluate(AbstractContext context, Object[] args) throws Exception {
		checkArgs(args);
		DateTimeValue resolved = cloneOrConvert(context, args[0], DateTimeValue.now());
		// Goes back to the first day of the week. The second argument adds whole weeks, so -1
		// gives the previous week's start.
		resolved.addDays(-resolved.getDayOfWeek());
		if (args.length >= 2) {
			resolved.addDays(7 * FormatUtil.toInt(args[1], 0));
		}
		// Drops the time of day, leaving only the date.
		return new DateTimeValue(resolved.getYear(), resolved.getMonth(), resolved.getDay());
	}
}
