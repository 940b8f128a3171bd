package LorbeVel;

public class LastMonthFunction extends AbstractFunction {

	public LastMonthFunction() {
		// LAST_MONTH takes no arguments.
		super("LAST_MONTH", 93, 0, 0);
	}

	@Override
	public Object evaluate(AbstractContext context, Object[] aobj) throws Exception {
		checkArgs(aobj);
		DateTimeValue datetimevalue = DateTimeValue.now();
		// Today's date with the time dropped, moved back one month.
		DateTimeValue datetimevalue1 = new DateTimeValue(datetimevalue.getYear(), datetimevalue.getMonth(), datetimevalue.getDay());
		datetimevalue1.addMonths(-1);
		return datetimevalue1;
	}

}
