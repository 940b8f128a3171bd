package LorbeVel;

public class FdMonthFunction extends AbstractFunction {
    public FdMonthFunction() {
        super("FDMONTH", 91, 1, 2);
    }

    @Override
    public Object evaluate(AbstractContext context, Object[] args) throws Exception {
        checkArgs(args);
        // Uses the current time when the argument is missing. The month shift is applied before
        // snapping to day 1.
        DateTimeValue resolved = cloneOrConvert(context, args[0], DateTimeValue.now());
        if (args.length >= 2) {
            // A non-numeric shift counts as 0.
            resolved.addMonths(ArgUtil.toInt(args[1], 0));
        }
        return new DateTimeValue(resolved.getYear(), resolved.getMonth(), 1);
    }
}
