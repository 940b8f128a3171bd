package LorbeVel;

/**
 * CURRENT_TIME function implementation.
 */
public class CurrentTimeFunction extends AbstractFunction {
    public CurrentTimeFunction() {
        // Takes zero arguments; 92 is the result type code passed to the base class.
        super("CURRENT_TIME", 92, 0, 0);
    }

    @Override
    public Object evaluate(AbstractContext context, Object[] args) throws Exception {
        checkArgs(args);
        DateTimeValue cal = DateTimeValue.now();
        if (getBooleanOption(context.openSource(), ConnectionProperty2.UseRSBTime, false)) {
            return NumberFormatter.createTime(cal.getHour(), cal.getMinute(), cal.getSecond(), cal.getFraction());
        }
        // The date part is set to 1-1-1 so only the time of day is kept.
        cal = new DateTimeValue(1, 1, 1, cal.getHour(), cal.getMinute(), cal.getSecond(), cal.getFraction());
        cal.setKind(2);
        return cal;
    }
}
