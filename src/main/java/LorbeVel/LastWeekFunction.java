package LorbeVel;

public class LastWeekFunction extends AbstractFunction {

	public LastWeekFunction() {
		super("LAST_WEEK", 93, 0, 0);
	}

	@Override
	public Object evaluate(AbstractContext ctx, Object[] args) throws Exception {
		checkArgs(args);
		DateTimeValue time = DateTimeValue.now();
		// Drops the time of day, so the result is midnight seven days back.
		DateTimeValue lastWeek = new DateTimeValue(time.getYear(), time.getMonth(), time.getDay());
		lastWeek.addDays(-7);
		return (lastWeek);
	}

}
