package LorbeVel;

public class FdWeekFunction extends AbstractFunction {

	public FdWeekFunction() {
		// FDWEEK takes one or two arguments.
		super("FDWEEK", 91, 1, 2);
	}

	@Override
	public Object evaluate(AbstractContext context, Object[] aobj) throws Exception {
		checkArgs(aobj);
		DateTimeValue datetimevalue = cloneOrConvert(context, aobj[0], DateTimeValue.now());
		// Goes back to the first day of the week. The second argument adds whole weeks, so -1
		// gives the previous week's start.
		datetimevalue.addDays(-datetimevalue.getDayOfWeek());
		if (aobj.length >= 2) {
			datetimevalue.addDays(7 * FormatUtil.toInt(aobj[1], 0));
		}
		// Drops the time of day, leaving only the date.
		DateTimeValue datetimevalue1 = new DateTimeValue(datetimevalue.getYear(), datetimevalue.getMonth(), datetimevalue.getDay());
		return datetimevalue1;
	}
}
