package LorbeVel;

public class QuarterFunction extends FunctionBase {

    public QuarterFunction() {
        // The argument count is fixed at exactly one.
        super("QUARTER", 4, 1, 1);
    }

    @Override
    public Object evaluate(AbstractContext context, Object[] args) throws Exception {
        checkArgs(args);
        // Null input gives null rather than an error.
        if (isNullValue(args[0])) {
            return null;
        }

        DateTimeValue dt = FormatUtil.toDateTime(args[0], new DateTimeValue());
        int month = dt.getMonth();
        // Months 1-3 give quarter 1, 4-6 quarter 2, 7-9 quarter 3, 10-12 quarter 4; anything else
        // throws.
        if (month > 0) {
            if (month <= 3)
                return 1;
            else if (month <= 6)
                return 2;
            else if (month <= 9)
                return 3;
            else if (month <= 12)
                return 4;
            else throw ErrorMessages4.createException("Function", ErrorMessages4.getMessage("Month is not a valid value."), new Object[0]);
        } else {
            throw ErrorMessages4.createException("Function", ErrorMessages4.getMessage("Month is not a valid value."), new Object[0]);
        }
    }
}
