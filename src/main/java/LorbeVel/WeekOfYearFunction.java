package LorbeVel;

import java.util.Calendar;

/**
 * WEEK with one argument, using Sunday as the first day of the week; a null argument gives null.
 */
public class WeekOfYearFunction extends AbstractFunction {
    public WeekOfYearFunction() {
        super("WEEK", 4, 1, 1);
    }

    @Override
    public Object evaluate(AbstractContext ctx, Object[] args) throws Exception {
        this.checkArgs(args);
        if (this.isNullValue(args[0])) {
            return null;
        } else {
            DateTimeValue d = FormatUtil.toDateTime(args[0], new DateTimeValue());
            Calendar cal = Calendar.getInstance();
            // 1 is Calendar.SUNDAY; the other week rules come from the default locale.
            cal.setFirstDayOfWeek(1);
            cal.setTime(d.toDate());
            // 3 is Calendar.WEEK_OF_YEAR.
            return cal.get(3);
        }
    }
}
