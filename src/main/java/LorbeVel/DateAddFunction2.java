package LorbeVel;

import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Hashtable;

public class DateAddFunction2 extends AbstractFunction {
   /**
    * Return type 93 by default; getResultType yields 92 when the third argument is a NumberFormatter.
    */
   private static final int[] argTypes = new int[]{-99, -99, 93};
   private static final Hashtable<String, DatePart> datePartByName;

   public DateAddFunction2() {
      super("DATEADD", 93, 3, 3);
   }

   @Override
   public int[] getPermittedIndexes() {
      return argTypes;
   }

   @Override
   public int getResultType(Object[] args) {
      return args != null && args.length >= 3 && args[2] instanceof NumberFormatter ? 92 : 93;
   }

   @Override
   public Object evaluate(AbstractContext context, Object[] args) throws Exception {
      this.checkArgs(args);
      Object target = args[2];
      // A null amount or null target gives a null result before the date part is checked.
      if (!this.isNullValue(args[1]) && !this.isNullValue(target)) {
         if (this.isNullValue(args[0])) {
            throw ErrorFactory3.createError("Function", ErrorFactory3.format("The first parameter of function [{0}] is invalid, please make sure the first parameter is quoted."), new Object[]{this.getName()});
         } else {
            long amount = FormatUtil.toLong(args[1], 0L);
            // Part names are matched lower-case; unknown names become NONE and hit the
            // invalid-part error.
            String partName = FormatUtil.toText(args[0], "").toLowerCase();
            DatePart datePart = DatePart.NONE;
            if (datePartByName.containsKey(partName)) {
               datePart = datePartByName.get(partName);
            }

            // NumberFormatter targets accept only time parts; the amount is added and the time of
            // day wraps around midnight.
            if (target instanceof NumberFormatter) {
               NumberFormatter time = ((NumberFormatter)target).copy();
               switch(datePart) {
               case HOUR:
                  time = plus(time, amount, ChronoUnit.HOURS);
                  break;
               case MINUTE:
                  time = plus(time, amount, ChronoUnit.MINUTES);
                  break;
               case SECOND:
                  time = plus(time, amount, ChronoUnit.SECONDS);
                  break;
               case MILLISECOND:
                  time = plus(time, amount, ChronoUnit.MILLIS);
                  break;
               case MICROSECOND:
                  throw ErrorFactory3.createError("Function", ErrorFactory3.format("Microsecond is not yet supported."), new Object[0]);
               case NANOSECOND:
                  throw ErrorFactory3.createError("Function", ErrorFactory3.format("Nanosecond is not yet supported."), new Object[0]);
               default:
                  throw ErrorFactory3.createError("Function", ErrorFactory3.format("Invalid date part string [{0}],", new Object[]{partName}), new Object[0]);
               }

               return time;
            } else {
               // Other targets are converted or cloned first, so the input value is not changed.
               DateTimeValue dateTime = this.cloneOrConvert(context, target, null);
               switch(datePart) {
               case HOUR:
                  dateTime.addHours((int)amount);
                  break;
               case MINUTE:
                  dateTime.addMinutes((int)amount);
                  break;
               case SECOND:
                  // Seconds and milliseconds keep the full long amount; other parts truncate it to
                  // int.
                  dateTime.addSeconds(amount);
                  break;
               case MILLISECOND:
                  dateTime.addMilliseconds(amount);
                  break;
               case MICROSECOND:
                  throw ErrorFactory3.createError("Function", ErrorFactory3.format("Microsecond is not yet supported."), new Object[0]);
               case NANOSECOND:
                  throw ErrorFactory3.createError("Function", ErrorFactory3.format("Nanosecond is not yet supported."), new Object[0]);
               case YEAR:
                  dateTime.addYears((int)amount);
                  break;
               case QUARTER:
                  // A quarter is three months: amount 2 adds 6 months.
                  dateTime.addMonths((int)amount * 3);
                  break;
               case MONTH:
                  dateTime.addMonths((int)amount);
                  break;
               case DAY_OF_YEAR:
               // Day-of-year, day and weekday all add whole days.
               case DAY:
               case WEEKDAY:
                  dateTime.addDays((int)amount);
                  break;
               case WEEK:
                  // A week is 7 days: amount 3 adds 21 days.
                  dateTime.addDays(7 * (int)amount);
                  break;
               default:
                  throw ErrorFactory3.createError("Function", ErrorFactory3.format("Invalid date part string [{0}],", new Object[]{partName}), new Object[0]);
               }

               return dateTime;
            }
         }
      } else {
         return null;
      }
   }

   /** The time amount units later (earlier for a negative amount), wrapping around midnight. */
   private static NumberFormatter plus(NumberFormatter time, long amount, ChronoUnit unit) {
      LocalTime t = LocalTime.of(time.getHours(), time.getMinutes(), time.getSeconds(), time.getMilliseconds() * 1000000).plus(amount, unit);
      return NumberFormatter.of(t.getHour(), t.getMinute(), t.getSecond(), t.getNano() / 1000000);
   }

   static {
      datePartByName = new Hashtable<>();
      datePartByName.put("year", DatePart.YEAR);
      datePartByName.put("yy", DatePart.YEAR);
      datePartByName.put("yyyy", DatePart.YEAR);
      datePartByName.put("quarter", DatePart.QUARTER);
      datePartByName.put("qq", DatePart.QUARTER);
      datePartByName.put("q", DatePart.QUARTER);
      datePartByName.put("month", DatePart.MONTH);
      datePartByName.put("mm", DatePart.MONTH);
      datePartByName.put("m", DatePart.MONTH);
      datePartByName.put("dayofyear", DatePart.DAY_OF_YEAR);
      datePartByName.put("dy", DatePart.DAY_OF_YEAR);
      datePartByName.put("y", DatePart.DAY_OF_YEAR);
      datePartByName.put("day", DatePart.DAY);
      datePartByName.put("dd", DatePart.DAY);
      datePartByName.put("d", DatePart.DAY);
      datePartByName.put("week", DatePart.WEEK);
      datePartByName.put("wk", DatePart.WEEK);
      datePartByName.put("ww", DatePart.WEEK);
      datePartByName.put("weekday", DatePart.WEEKDAY);
      datePartByName.put("dw", DatePart.WEEKDAY);
      datePartByName.put("hour", DatePart.HOUR);
      datePartByName.put("hh", DatePart.HOUR);
      datePartByName.put("minute", DatePart.MINUTE);
      datePartByName.put("mi", DatePart.MINUTE);
      datePartByName.put("n", DatePart.MINUTE);
      datePartByName.put("second", DatePart.SECOND);
      datePartByName.put("ss", DatePart.SECOND);
      datePartByName.put("s", DatePart.SECOND);
      datePartByName.put("millisecond", DatePart.MILLISECOND);
      datePartByName.put("ms", DatePart.MILLISECOND);
      datePartByName.put("microsecond", DatePart.MICROSECOND);
      datePartByName.put("mcs", DatePart.MICROSECOND);
      datePartByName.put("nanosecond", DatePart.NANOSECOND);
      datePartByName.put("ns", DatePart.NANOSECOND);
   }
}
