package LorbeVel;

import java.sql.Time;

/**
 * Turns time values into text using the context format, or "HH:mm:ss.fff" when none is set. Null
 * stays null.
 */
class TimeValueCaster implements ValueCaster
{
    @Override
    public Object cast(Object in, Context2 context) throws Exception
    {
        if (in == null)
            return null;

        String dateucc = "HH:mm:ss.fff";

        if (!StringUtils.isNullOrEmpty(context.timeFormat))
        {
            dateucc = context.timeFormat;
        }

        if (in instanceof Time)
        {
            Time t = (Time) in;
            return new DateTimeValue(t).format(dateucc, context.formatOptions);
        }
        if (in instanceof DateTimeValue)
        {
            DateTimeValue dts = (DateTimeValue) in;
            return dts.format(dateucc, context.formatOptions);
        }
        else if (in instanceof NumberFormatter)
        {
            // Numeric formatter values are passed through as their string form without applying
            // the time format.
            return in.toString();
        }

        throw new XapiException("TimeValueCast",
            "The column type() is not the same as the object type("
                + in.getClass().getName() + ")");
    }
}
