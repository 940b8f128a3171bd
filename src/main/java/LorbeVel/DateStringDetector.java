package LorbeVel;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
* Determines if a given String is a formatted date/time String.
*/
public class DateStringDetector implements TimeParser
{
  // The local month names
  private String[] months;
  // The local abbreviated month names
  private String[] shortMonths;
  // The local day of week names
  private String[] weekdays;
  // The local abbreviated day of week names
  private String[] shortWeekdays;
  // The quoted literal parts of the locale's long date pattern
  private ArrayList<String> datePatterns;

  /**
  * Ctor.
  * @param locale The default locale to check formatted date strings against.
  * If null, we use the locale returned by Locale.getDefault().
  */
  public DateStringDetector(Locale locale)
  {
    if (locale == null) locale = Locale.getDefault();

    DateFormatSymbols symbols = new DateFormatSymbols(locale);
    months = symbols.getMonths();
    shortMonths = symbols.getShortMonths();
    weekdays = symbols.getWeekdays();
    shortWeekdays = symbols.getShortWeekdays();

    // Parse date pattern to populate string patterns list
    DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, locale);
    // The cast assumes the locale's DateFormat is a SimpleDateFormat; otherwise it throws
    // ClassCastException.
    SimpleDateFormat sdf = (SimpleDateFormat)df;
    String datePattern = sdf.toPattern();
    datePatterns = parseDatePatterns(datePattern);
  }

  /**
  *Determines if a given String looks like a formatted date/time in the locale provided to the detector.
  *It does if, after leading whitespace, it starts with a month or weekday name, or with 8 digits followed by 'T',
  *or with 4, 2 or 1 digits followed by a date separator or a quoted literal of the locale's date pattern.
  *@param input A String to check against the detector's locale
  *@return true if a String represents a formatted date/time in the locale supplied for the detector, or false otherwise
  */
  @Override
  public boolean isDate(String input)
  {
    final int START = 0;
    final int YYYYMMDD = 2;
    final int YYYY = 3;
    final int MM = 4;
    final int D = 5;
    int length = input.length();
    int state = START;
    // A single left-to-right scan: leading whitespace is skipped, then at most one digit run is
    // checked and its next character decides the result.
    for (int i = 0; i < length;)
    {
      char c = input.charAt(i);
      switch (state)
      {
      case START:
        if (Character.isWhitespace(c))
        {
          i++;
          continue;
        }
        if (matchesMonthName(input, i)) return true;
        if (matchesWeekdayName(input, i)) return true;
        // Longer digit runs are tried first, so "20240101T" takes the 8-digit path; with no T it
        // is rejected and not retried as a 4-digit year.
        if (isDigits(input, i, 8))
        {
          i += 8;
          state = YYYYMMDD;
          continue;
        }
        if (isDigits(input, i, 4))
        {
          i += 4;
          state = YYYY;
          continue;
        }
        if (isDigits(input, i, 2))
        {
          i += 2;
          state = MM;
          continue;
        }
        if (Character.isDigit(c))
        {
          i++;
          state = D;
          continue;
        }
        return false;
      case YYYYMMDD:
        return (c == 'T');
      case YYYY:
        // Non-short-circuit | still calls matchesDatePattern, which has no side effects.
        return (c == '-' | c == '/' | matchesDatePattern(input, i));
      case MM:
        // Hyphen, colon, dot or slash; spaces are skipped
        if (c == '-' || c == '/' || c == ':' || c == '.') return true;
        else if (c == ' ')
        {
          i++;
          continue;
        }
        else return (matchesMonthName(input, i) || matchesDatePattern(input, i));
      case D:
        // Hyphen or slash
        return (c == '-' | c == '/' | matchesDatePattern(input, i));
      default:
        // Unreachable because state only takes the values handled above.
        continue;
      }
    }
    // Input that is empty, all whitespace, or ends right after the digits is not a date.
    return false;
  }

  // Determine whether the supplied input matches one of the month names.
  private boolean matchesMonthName(String input, int beginIndex)
  {
    for (String monthName : months)
    {
      // Empty names are skipped because some locales give an empty trailing month entry, which
      // would otherwise match every input.
      if (!StringUtils.isEmpty(monthName) && StringUtils.regionMatches(input, beginIndex, monthName, 0, monthName.length())) return true;
    }
    for (String shortMonthName : shortMonths)
    {
      if (!StringUtils.isEmpty(shortMonthName) && StringUtils.regionMatches(input, beginIndex, shortMonthName, 0, shortMonthName.length())) return true;
    }
    return false;
  }

  // Determine whether the supplied input matches one of the weekday names.
  private boolean matchesWeekdayName(String input, int beginIndex)
  {
    for (String weekday : weekdays)
    {
      if (!StringUtils.isEmpty(weekday) && StringUtils.regionMatches(input, beginIndex, weekday, 0, weekday.length())) return true;
    }
    for (String shortWeekday : shortWeekdays)
    {
      if (!StringUtils.isEmpty(shortWeekday) && StringUtils.regionMatches(input, beginIndex, shortWeekday, 0, shortWeekday.length())) return true;
    }
    return false;
  }

  // Determine whether the numDigits characters starting at beginIndex in input
  // are each a digit.
  private boolean isDigits(String input, int beginIndex, int numDigits)
  {
    int end = beginIndex + numDigits;
    if (input.length() < end) return false;

    for (int i = beginIndex; i < end; i++)
    {
      if (!Character.isDigit(input.charAt(i))) return false;
    }
    return true;
  }

  // Determine whether the supplied input matches any of the quoted literals
  // from the date pattern for the locale supplied to the detector.
  private boolean matchesDatePattern(String input, int beginIndex)
  {
    for (String pattern : datePatterns)
    {
      if (!StringUtils.isEmpty(pattern) && StringUtils.regionMatches(input, beginIndex, pattern, 0, pattern.length())) return true;
    }
    return false;
  }

  // Collects the quoted literals of the date pattern, without the enclosing single quotes.
  private ArrayList<String> parseDatePatterns(String datePattern)
  {
    final int NORMAL = 0;
    final int DPATTERN = 1;
    int state;
    StringBuilder sb;

    // Returns the list unchanged if one is already set; the constructor calls this only once,
    // while the field is still null.
    if (datePatterns != null) return datePatterns;

    datePatterns = new ArrayList<String>();
    state = NORMAL;
    sb = new StringBuilder();
    for (int i = 0; i < datePattern.length(); i++)
    {
      char c = datePattern.charAt(i);
      switch (state)
      {
      case NORMAL:
        if (c == '\'') state = DPATTERN;
        break;
      case DPATTERN:
        if (c != '\'')
        {
          sb.append(c);
          break;
        }
        state = NORMAL;
        // Literals are trimmed, so a quoted space becomes an empty entry, which matchesDatePattern
        // skips.
        datePatterns.add(sb.toString().trim());
        sb.setLength(0);
      }
    }
    return datePatterns;
  }
}
