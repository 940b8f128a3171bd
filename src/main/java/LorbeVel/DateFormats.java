package LorbeVel;

/**
 * The patterns a value is formatted with when it is turned into text: one for date-times, one for
 * timestamps, and optional ones for dates and times (a null one falls back to the date-time
 * pattern).
 */
public class DateFormats
{
    public final String dateTimePattern;
    public final String timestampPattern;
    public final String datePattern;
    public final String timePattern;

    public DateFormats(String dateTimePattern, String timestampPattern, String datePattern, String timePattern)
    {
        this.dateTimePattern = dateTimePattern;
        this.timestampPattern = timestampPattern;
        this.datePattern = datePattern;
        this.timePattern = timePattern;
    }
}
