package LorbeVel;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.HashMap;
import java.util.Locale;

public class LocalDateTimeParser
{
  private static ThreadLocal<HashMap> threadFormatters = new ThreadLocal<>();
  private static ThreadLocal<HashMap> threadPatterns = new ThreadLocal<>();
  private static HashMap patternCache = new HashMap<>();

  protected static final String[] formatPatterns = { "yyyy-MM-dd'T'HH:mm:ss", "yyyyMMdd'T'HHmmss", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HHmmss.SSS", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd hh:mm:ss.SSS a", "yyyy-MM-dd hh:mm:ss a", "MM/dd/yy hh:mm:ss.SSS a", "MM/dd/yy HH:mm:ss.SSS a", "MM/dd/yy HH:mm:ss a", "MM/dd/yy hh:mm:ss a", "MM/dd/yy HH:mm:ss.SSS", "MM/dd/yy HH:mm:ss", "MM/dd/yy HH:mm", "MM/dd/yy", "MM/dd/yyyy hh:mm:ss.SSS a", "MM/dd/yyyy hh:mm:ss a", "MM/dd/yyyy HH:mm:ss.SSS a", "MM/dd/yyyy HH:mm:ss a", "MM/dd/yyyy HH:mm:ss.SSS", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy HH:mm", "MM/dd/yyyy", "MMM dd, yyyy", "MMM dd yyyy", "MMM dd yyyy hh:mma", "MMM dd yyyy hh:mm a", "MMM dd HH:mm", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HHmmss.SSS", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd'T'HH:mm:ss", "yyyy/MM/dd", "MM-dd-yy HH:mm:ss a", "MM-dd-yy HH:mm:ss", "MM-dd-yy HH:mm", "MM-dd-yy", "MM-dd-yyyy hh:mm:ss a", "MM-dd-yyyy HH:mm:ss a", "MM-dd-yyyy HH:mm:ss", "MM-dd-yyyy HH:mm", "MM-dd-yyyy", "d-MMM-yy", "HH:mm:ss", "EEE dd MMM yyyy HH:mm:ss", "EEE, dd MMM yy HH:mm:ss", "EEE, MMM dd yy HH:mm:ss", "dd.MM.yyyy" };

  /**
   * Tries in order: the cached formatter for this length, the caller's patterns, then the built-in
   * list. The first that parses wins and is cached by length.
   */
  public static LocalDateTime parse(String value, String[] patterns, Locale locale)
    throws Exception
  {
    if (StringUtils.isNullOrEmpty(value)) {
      throw new ProtocolException("The date value is null or empty");
    }
    int length = value.length();
    // formatters that last succeeded, keyed by input length
    HashMap cache = parserCache();
    DateTimeFormatter formatter = (DateTimeFormatter)cache.get(Integer.valueOf(length));
    LocalDateTime result = null;
    if (formatter != null)
    {
      // Formatters are cached per length only, so a call with another locale swaps the locale and
      // overwrites the entry.
      if (!StringUtils.areEqual(formatter.getLocale().toString(), locale.toString())) {
        formatter = formatter.withLocale(locale);
        cache.put(Integer.valueOf(length), formatter);
      }
      try
      {
        result = parsePartial(value, formatter);
      }
      catch (Exception ignored)
      {
      }

      if (result != null) {
        return result;
      }

    }

    if ((patterns != null) && (patterns.length > 0)) {
      for (int j = 0; j < patterns.length; j++) {
        String pattern = patterns[j];
        // These names are not DateTimeFormatter patterns and are handled elsewhere, so they are
        // skipped.
        if ((pattern.equals("UNIX")) || (pattern.equals("UNIXMILIS")) || (pattern.equals("UNIX_17")) || (pattern.equals("TICKS")) || (pattern.equals("FILETICKS")))
        {
          continue;
        }
        // A pattern that fails to compile is skipped like one that does not match.
        try {
          formatter = DateTimeFormatter.ofPattern(pattern, locale);

          result = parsePartial(value, formatter);
        }
        catch (Exception ignored)
        {
        }
        if (result != null) {
          if (formatter != null)
            cache.put(Integer.valueOf(length), formatter);
          return result;
        }
      }

    }

    // Order matters here, because the first pattern that parses is used, and an input like
    // 01/02/03 can match more than one.
    for (int m = 0; m < formatPatterns.length; m++) {
      try {
        formatter = DateTimeFormatter.ofPattern(formatPatterns[m], locale);

        result = parsePartial(value, formatter);
      }
      catch (Exception ignored)
      {
      }
      if (result != null) {
        if (formatter != null)
          cache.put(Integer.valueOf(length), formatter);
        return result;
      }
    }

    throw new ProtocolException(StringUtils.format("Error parsing LocalDateTime value [{0}].", value));
  }

  public static String format(LocalDateTime dateTime, String pattern)
  {
    return format(dateTime, pattern, Locale.US);
  }

  public static String format(LocalDateTime dateTime, String pattern, Locale locale)
  {
    Object unused = null;
    // Per-thread caches avoid sharing formatter maps between threads; only patternCache is shared
    // and guarded by its lock.
    HashMap cache = formatterCache();
    String javaPattern = toJavaPattern(pattern);
    DateTimeFormatter formatter;
    if (cache.containsKey(javaPattern)) {
      formatter = (DateTimeFormatter)cache.get(javaPattern);
      if (!StringUtils.areEqual(formatter.getLocale().toString(), locale.toString())) {
        formatter = formatter.withLocale(locale);
        cache.put(javaPattern, formatter);
      }
    } else {
      formatter = DateTimeFormatter.ofPattern(javaPattern, locale);

      cache.put(javaPattern, formatter);
    }
    return dateTime.format(formatter);
  }
  // a missing time means midnight, a missing date (time-only pattern) means the epoch day
  private static LocalDateTime parsePartial(String value, DateTimeFormatter formatter) {
    TemporalAccessor parsed = formatter.parse(value);
    LocalDate date = parsed.query(TemporalQueries.localDate());
    LocalTime time = parsed.query(TemporalQueries.localTime());
    if (date == null && !parsed.isSupported(ChronoField.MONTH_OF_YEAR))
      date = LocalDate.ofEpochDay(0);
    return LocalDateTime.of(date, time != null ? time : LocalTime.MIDNIGHT);
  }

  private static HashMap parserCache() {
    if (threadFormatters.get() == null)
      threadFormatters.set(new HashMap<>());
    return threadFormatters.get();
  }

  private static HashMap formatterCache() {
    if (threadPatterns.get() == null)
      threadPatterns.set(new HashMap<>());
    return threadPatterns.get();
  }

  // translates the unquoted parts of a pattern, quoted literals are copied as they are
  private static String toJavaPattern(String pattern) {
    if (StringUtils.isNullOrEmpty(pattern)) {
      return pattern;
    }
    synchronized (patternCache) {
      if (patternCache.containsKey(pattern)) {
        return (String)patternCache.get(pattern);
      }
    }

    StringBuilder builder = new StringBuilder();
    int length = pattern.length();
    for (int j = 0; j < length; )
    {
      int m = pattern.indexOf('\'', j);

      if (m == -1) {
        builder.append(translateToken(pattern.substring(j)));
        break;
      }

      if (m > j) {
        builder.append(translateToken(pattern.substring(j, m)));
      }

      int k = pattern.indexOf('\'', m + 1);
      // An unclosed quote is not a literal; the rest of the pattern is translated.
      if (k == -1) {
        builder.append(translateToken(pattern.substring(m)));
        break;
      }

      builder.append(pattern.substring(m, k + 1));
      j = k + 1;
    }
    String result = builder.toString();
    synchronized (patternCache) {
      patternCache.put(pattern, result);
    }
    return result;
  }

  private static String translateToken(String token) {
    // The order is fixed: "Z" is widened before "z" turns into "Z", and "dddd" comes before "ddd",
    // so that no replacement is translated twice.
    return token.replaceAll("f", "S").replaceAll("F", "S").replaceAll("Z", "ZZZ").replaceAll("z", "Z").replaceAll("dddd", "EEEE").replaceAll("ddd", "EEE").replaceAll("t", "a").replaceAll("g", "G");
  }
}
