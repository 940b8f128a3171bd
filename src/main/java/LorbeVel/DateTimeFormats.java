package LorbeVel;

import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The text patterns a database takes date/time parameter values in: one for date-time values, one
 * for timestamps, one for dates and one for times.
 */
public class DateTimeFormats
{
    private final String dateTimePattern;
    private final String timestampPattern;
    private final String datePattern;
    private final String timePattern;

    public DateTimeFormats(String dateTimePattern, String timestampPattern, String datePattern, String timePattern)
    {
        this.dateTimePattern = dateTimePattern;
        this.timestampPattern = timestampPattern;
        this.datePattern = datePattern;
        this.timePattern = timePattern;
    }

    /**
     * The value as text in the pattern of the JDBC type (DATE, TIME, TIMESTAMP; other types use the
     * date-time pattern); null when the value is not a Date or Calendar.
     */
    public String format(Object value, int sqlType)
    {
        Date date;
        if (value instanceof Date)
            date = (Date) value;
        else if (value instanceof Calendar)
            date = ((Calendar) value).getTime();
        else
            return null;
        String pattern;
        switch (sqlType)
        {
            case Types.DATE:
                pattern = this.datePattern;
                break;
            case Types.TIME:
                pattern = this.timePattern;
                break;
            case Types.TIMESTAMP:
                pattern = this.timestampPattern;
                break;
            default:
                pattern = this.dateTimePattern;
                break;
        }
        return new SimpleDateFormat(pattern).format(date);
    }
}
