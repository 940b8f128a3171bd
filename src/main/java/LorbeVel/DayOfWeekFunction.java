package LorbeVel;

public class DayOfWeekFunction extends AbstractFunction
{
    public DayOfWeekFunction()
    {
        // Arguments: exactly one.
        super("DAYOFWEEK", 4, 1, 1);
    }

    @Override
    public Object evaluate(AbstractContext rowContext,
            Object[] args) throws Exception
    {
        checkArgs(args);

        if (isNullValue(args[0]))
            return null;

        DateTimeValue dateTime = this.sharedContext.
            getDateTimeValue(args[0],
                new DateTimeValue());

        // Adds 1 to the day index, e.g. 0 becomes 1.
        return dateTime.getDayOfWeek() + 1;
    }
}
