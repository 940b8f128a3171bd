package LorbeVel;

public class LastMonthFunction extends AbstractFunction {

	public LastMonthFunction() {
		// LAST_MONTH takes no arguments.
		super("LAST_MONTH", 93, 0, 0);
	}

	@Override
	public Object evaluate(AbstractContext context, Object[] args) throws Exception {
		checkArgs(args);
		DateTimeValue time = DateTimeValue.now();
		// Today's date with the time dropped, moved back one month.
		DateTimeValue lastMonth = new DateTimeValue(time.getYear(), time.getMonth(), time.getDay());
		lastMonth.addMonths(-1);
		return lastMonth;
	}

}
