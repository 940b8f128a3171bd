package LorbeVel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateValue
{
    private GregorianCalendar calendar = null;

    /**
     * Default constructor.
     */
    public DateValue()
    {
        calendar = new GregorianCalendar();
    }

    public DateValue(int year, int month, int day)
    {
        // The month is 1-based here while GregorianCalendar is 0-based, so (2020, 1, 5) means
        // January 5.
        calendar = new GregorianCalendar(year, month - 1, day);
    }

    public DateValue(int year, int month, int day, int hour, int minute, int second)
    {
        calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
    }

    /**
     * Not implemented in the Java version; always throws.
     *
     * @param dateString A string representation of the date.
     * @return never returns normally.
     */
    public static DateValue parseValue(String dateString) throws ODataException
    {
        throw ErrorFactory2.wrap(
                new DataSourceException("TODO: Doesn't implementation in Java version."));
    }

    /**
     * Parses a Date value using a specific custom format.
     *
     * @param dateString A string representation of the date.
     * @param dateformat The format of the Date value.
     * @return A DateValue object.
     */
    public static DateValue parseWithFormat(String dateString, String dateformat) throws Exception
    {
        if (dateformat != null && dateformat.length() > 0)
        {
            // Use the provided custom date/time format.
            Date date = null;

            try
            {
                SimpleDateFormat sdf = new SimpleDateFormat(dateformat);
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over. Text after a valid prefix is still accepted.
                sdf.setLenient(false);
                date = sdf.parse(dateString);
                // Date's fields are offset (year minus 1900, 0-based month). They are converted
                // back to this class's 1-based constructor.
                return new DateValue(date.getYear() + 1900, date.getMonth() + 1, date.getDate(), date.getHours(), date.getMinutes(), date.getSeconds());
            }
            catch (Exception e)
            {
                // Any parse failure, including a null input, is reported with the input text only.
                // The cause is dropped.
                throw new Exception("Error parsing Date value [" + dateString + "].");
            }
        }
        else
        {
            throw new Exception("Error parsing Date value with no format.");
        }
    }

    /**
     * Fetches the date/time as a string formatted like this: yyyy-mm-dd hh:mi:ss
     *
     * @return the formatted date/time.
     */
    public String toDateTimeString()
    {
        return format("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Fetches the date/time as a string formatted like this: yyyy-mm-dd.
     *
     * @return the formatted date.
     */
    public String toDateString()
    {
        return format("yyyy-MM-dd");
    }

    /**
     * Formats a Date value using a specific custom format.
     *
     * @param format The format of the Date value.
     * @return The formatted string.
     */
    public String format(String format)
    {
        String tempFormat = "yyyy-MM-dd HH:mm:ss";
        // A null or empty format falls back to "yyyy-MM-dd HH:mm:ss".
        if (format != null && format.length() > 0)
            tempFormat = format;

        SimpleDateFormat sdf = new SimpleDateFormat(tempFormat);
        return sdf.format(calendar.getTime());
    }
}
