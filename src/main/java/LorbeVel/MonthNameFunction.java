package LorbeVel;

import java.sql.Types;

public class MonthNameFunction extends AbstractFunction {
	private static String[] monthNames =
			{ "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December" };

	public MonthNameFunction() {
		super("MONTHNAME", Types.VARCHAR, 1, 1);
	}

	@Override
	public Object evaluate(AbstractContext context, Object[] args) throws Exception {
		// Null or empty input gives null instead of an error.
		if ((isNullValue(args[0])) || (ArgUtil.asString(args[0], (String) null).length() <= 0)) {
			return null;
		}
		DateTimeValue date = null;
		if ((args[0] instanceof DateTimeValue)) {
			date = (DateTimeValue) args[0];
		} else {
			date = ArgUtil.asDateTime(args[0], (DateTimeValue) null);
		}
		if (date == null) {
			return null;
		}
		// Month 1 to 12 maps to index 0 to 11.
		return monthNames[(date.getMonth() - 1)];
	}
}
