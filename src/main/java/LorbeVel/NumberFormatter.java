package LorbeVel;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

/**
 * A SQL TIME value (hours, minutes, seconds and milliseconds) that is parsed from and written as
 * text with time patterns.
 */
public class NumberFormatter {
	/** How a time is written: the pattern (as "HH:mm:ss") and the locale. */
	public static class FormatOptions {
		public String pattern = "HH:mm:ss";
		public Locale locale = Locale.ENGLISH;
	}

	private static final String[] PATTERNS = { "HH:mm:ss.SSS", "HH:mm:ss", "HH:mm", "h:mm:ss a", "h:mm a" };

	private LocalTime time;

	private NumberFormatter(LocalTime time) {
		this.time = time;
	}

	public static NumberFormatter of(int hour, int minute, int second, int millisecond) {
		return new NumberFormatter(LocalTime.of(hour, minute, second, millisecond * 1000000));
	}

	public static NumberFormatter createTime(int hour, int minute, int second, int millisecond) {
		return of(hour, minute, second, millisecond);
	}

	public static NumberFormatter parse(String text) {
		return parse(text, Locale.ENGLISH);
	}

	/** Parses "HH:mm:ss[.SSS]", "HH:mm" or a 12-hour time; throws IllegalArgumentException otherwise. */
	public static NumberFormatter parse(String text, Locale locale) {
		String t = text == null ? "" : text.trim();
		try {
			return new NumberFormatter(LocalTime.parse(t));
		} catch (DateTimeParseException ex) {
			for (String p : PATTERNS) {
				try {
					return new NumberFormatter(LocalTime.parse(t.toUpperCase(Locale.ROOT), DateTimeFormatter.ofPattern(p, locale == null ? Locale.ENGLISH : locale)));
				} catch (DateTimeParseException ex2) {
					// try the next pattern
				}
			}
		}
		throw new IllegalArgumentException("Invalid time value: " + text);
	}

	public NumberFormatter copy() {
		return new NumberFormatter(time);
	}

	public int getHours() {
		return time.getHour();
	}

	public int getMinutes() {
		return time.getMinute();
	}

	public int getSeconds() {
		return time.getSecond();
	}

	public int getMilliseconds() {
		return time.getNano() / 1000000;
	}

	public void setHour(int hour) {
		time = time.withHour(hour);
	}

	public void setMinute(int minute) {
		time = time.withMinute(minute);
	}

	public void setSecond(int second) {
		time = time.withSecond(second);
	}

	public void setMillisecond(int millisecond) {
		time = time.withNano(millisecond * 1000000);
	}

	/** The time written with a pattern such as "HH:mm:ss"; the default form when pattern is empty. */
	public String format(String pattern) {
		if (StringUtils.isNullOrEmpty(pattern)) {
			return toString();
		}
		return time.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH));
	}

	public String format(FormatOptions options) {
		if (StringUtils.isNullOrEmpty(options.pattern)) {
			return toString();
		}
		return time.format(DateTimeFormatter.ofPattern(options.pattern, options.locale == null ? Locale.ENGLISH : options.locale));
	}

	/** "HH:mm:ss", with ".SSS" when there are milliseconds. */
	@Override
	public String toString() {
		return time.format(DateTimeFormatter.ofPattern(time.getNano() >= 1000000 ? "HH:mm:ss.SSS" : "HH:mm:ss"));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NumberFormatter && ((NumberFormatter) o).time.equals(time);
	}

	@Override
	public int hashCode() {
		return time.hashCode();
	}
}
