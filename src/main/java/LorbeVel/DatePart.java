package LorbeVel;

/**
 * A part of a date or time that DATEADD adds to; NONE stands for an unknown part name.
 */
enum DatePart {
  NONE,
  YEAR,
  QUARTER,
  MONTH,
  DAY_OF_YEAR,
  DAY,
  WEEK,
  WEEKDAY,
  HOUR,
  MINUTE,
  SECOND,
  MILLISECOND,
  MICROSECOND,
  NANOSECOND
}
