package LorbeVel;

/**
 * DATEFROMPARTS(year, month, day): any null argument gives null.
 */
public class DateFromPartsFunction extends AbstractFunction {
    public DateFromPartsFunction() {
        super("DATEFROMPARTS", 91, 3, 3);
    }

    @Override
    public Object evaluate(AbstractContext context, Object[] args) throws Exception {
        checkArgs(args);

        if (isNullValue(args[0]) || isNullValue(args[1]) || isNullValue(args[2])) return null;

        // Values that cannot be read become 0, which then fails the month and day checks.
        int year = FormatUtil.toInt(args[0], 0);
        int month = FormatUtil.toInt(args[1], 0);
        int day = FormatUtil.toInt(args[2], 0);

        if (year < 0) throw ErrorMessages4.createException("Function", ErrorMessages4.getMessage("Year is not a valid value."), new Object[0]);

        if (month < 1 || month > 12)
            throw ErrorMessages4.createException("Function", ErrorMessages4.getMessage("Month is not a valid value."), new Object[0]);

        // The day is only checked against 1..31, not against the month's length.
        if (day < 1 || day > 31) throw ErrorMessages4.createException("Function", ErrorMessages4.getMessage("Day is not a valid value."), new Object[0]);

        return new DateTimeValue(year, month, day);
    }
}
