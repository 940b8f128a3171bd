package LorbeVel;

/**
 * Writes a date and time as the connection writes date-time literals, for the date-range
 * functions (TODAY, LAST_WEEK, THIS_QUARTER...) that put them into a query.
 */
public interface DateTimeConverter {
  String convert(DateTimeValue value);
}
