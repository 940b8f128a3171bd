package LorbeVel;

import java.util.Calendar;
import java.util.Hashtable;

/**
 * A function for retrieving specific components of a date string.
 */
public class DatePartFunction extends FunctionBase implements Formatter {

    /**
     * Maps each accepted date-part name, matched in lower case, to the switch index in evaluate;
     * several aliases share one index.
     */
    private static Hashtable partIndexes = new Hashtable();

    static {
        partIndexes.put("year", new Integer(0));
        partIndexes.put("yy", new Integer(0));
        partIndexes.put("yyyy", new Integer(0));
        partIndexes.put("quarter", new Integer(1));
        partIndexes.put("qq", new Integer(1));
        partIndexes.put("q", new Integer(1));
        partIndexes.put("month", new Integer(2));
        partIndexes.put("mm", new Integer(2));
        partIndexes.put("m", new Integer(2));
        partIndexes.put("dayofyear", new Integer(3));
        partIndexes.put("dy", new Integer(3));
        partIndexes.put("y", new Integer(3));
        partIndexes.put("day", new Integer(4));
        partIndexes.put("dd", new Integer(4));
        partIndexes.put("d", new Integer(4));
        partIndexes.put("week", new Integer(5));
        partIndexes.put("wk", new Integer(5));
        partIndexes.put("ww", new Integer(5));
        partIndexes.put("weekday", new Integer(6));
        partIndexes.put("dw", new Integer(6));
        partIndexes.put("hour", new Integer(7));
        partIndexes.put("hh", new Integer(7));
        partIndexes.put("minute", new Integer(8));
        partIndexes.put("mi", new Integer(8));
        partIndexes.put("n", new Integer(8));
        partIndexes.put("second", new Integer(9));
        partIndexes.put("ss", new Integer(9));
        partIndexes.put("s", new Integer(9));
        partIndexes.put("millisecond", new Integer(10));
        partIndexes.put("ms", new Integer(10));
        partIndexes.put("microsecond", new Integer(11));
        partIndexes.put("mcs", new Integer(11));
        partIndexes.put("nanosecond", new Integer(12));
        partIndexes.put("ns", new Integer(12));
        partIndexes.put("tzoffset", new Integer(13));
        partIndexes.put("tz", new Integer(13));
    }

    @Override
    public String evaluate(String[] args) throws ConnectorException{
        // check argument length
        if (args.length != 2){
            // Exactly two arguments are accepted: the date part first, then the date-time string.
            throw Messages.error(StringUtils.nameOf(this), "Two parameters are required.", new Object[0]);
        }

        // validate date part
        if (args[0] == null || args[0].length() <= 0){
            throw Messages.error(StringUtils.nameOf(this), "The date part cannot be null.", new Object[0]);

        }

        // validate date string
        String dateStr = args[1];
        DateTimeValue date = null;
        try{
            // Any parse failure, whatever its type, is reported as one invalid date-time error.
            date = DateTimeValue.parse(dateStr);

        }
        catch (Exception ex){
            throw Messages.error(StringUtils.nameOf(this), "Invalid date-time string.", new Object[0]);
        }


        // An unknown part name keeps -1, matches no case, and falls through to the invalid
        // date-part error.
        int index = -1;
        if(partIndexes.containsKey(args[0].toLowerCase())){
            index = ((Integer) partIndexes.get(args[0].toLowerCase())).intValue();
        }

        switch (index) {

            case 0: //year
                return "" + date.getYear();

            case 1: //quarter
                // Months are taken as 1 to 12, so month 5 gives (4 / 3) + 1 = 2.
                return "" + ( ((date.getMonth() - 1) / 3) + 1 );

            case 2: //month
                // The month is returned as formatted text, not as a number.
                return date.format("MMMM");

            case 3: //dayofyear
                return "" + date.getDayOfYear();

            case 4: //day
                return "" + date.getDay();

            case 5: //week
                // Weeks start on Sunday, but the other week rules come from the default locale of
                // the Calendar instance.
                Calendar cal = Calendar.getInstance();
                cal.setFirstDayOfWeek(Calendar.SUNDAY);
                cal.setTime(date.toDate());
                return "" + cal.get(Calendar.WEEK_OF_YEAR);

            case 6: //weekday
                return date.format("dddd");

            case 7: //hour
                return "" + date.getHour();

            case 8: //min
                return "" + date.getMinute();

            case 9: //second
                return "" + date.getSecond();

            case 10: //millisecond
                return "" + date.getMillisecond();

            case 11: //microsecond
                return date.format("ffffff");

            case 12: //nanosecond
                // The pattern keeps seven fraction digits and appends two literal zeros, giving
                // nine digits.
                return date.format("fffffff00");

            case 13: //tzoffset
                // The tzoffset names are known but always raise an error.
                throw Messages.error(StringUtils.nameOf(this), "TZoffset is not yet supported.", new Object[0]);

        }

        throw new ProtocolException(Messages.get("Invalid date-part string."));
    }



}
