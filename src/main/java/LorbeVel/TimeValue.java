package LorbeVel;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.Locale;

/**
 * A time of day with nanosecond fraction.
 */
public class TimeValue {
	/** How time text is parsed: the accepted patterns and whether values must be exact. */
	public static class ParseSettings {
		public String[] formats = { "HH:mm:ss.SSSSSSSSS", "HH:mm:ss", "HH:mm", "h:mm:ss a", "h:mm a" };
		public boolean strict = true;
		public Locale locale = Locale.ENGLISH;
	}

	private LocalTime time;

	/** Midnight. */
	public TimeValue() {
		this.time = LocalTime.MIDNIGHT;
	}

	private TimeValue(LocalTime time) {
		this.time = time;
	}

	public static TimeValue of(int hour, int minute, int second, int nanos) {
		return new TimeValue(LocalTime.of(hour, minute, second, nanos));
	}

	public static ParseSettings defaultParseSettings() {
		return new ParseSettings();
	}

	public static TimeValue parse(String text) throws ConnectorException {
		return parse(text, defaultParseSettings());
	}

	public static TimeValue parse(String text, ParseSettings settings) throws ConnectorException {
		return parse(text, settings.formats, settings.strict, true, settings.locale);
	}

	/** Parses text with the first matching pattern; trim removes surrounding blanks first. */
	public static TimeValue parse(String text, String[] formats, boolean strict, boolean trim, Locale locale)
			throws ConnectorException {
		if (text == null) {
			throw new ConnectorException("TimeValue", "The time value cannot be null.");
		}
		String s = trim ? text.trim() : text;
		for (String format : formats) {
			try {
				DateTimeFormatter formatter = new DateTimeFormatterBuilder().parseCaseInsensitive()
						.appendPattern(format.replace('f', 'S'))
						.toFormatter(locale == null ? Locale.ENGLISH : locale)
						.withResolverStyle(strict ? ResolverStyle.STRICT : ResolverStyle.LENIENT);
				return new TimeValue(LocalTime.from(formatter.parse(s)));
			} catch (DateTimeParseException | IllegalArgumentException e) {
				// try the next pattern
			}
		}
		throw new ConnectorException("TimeValue", "The value [" + text + "] is not a valid time.");
	}

	/** Sets the value to the current local time. */
	public void setCurrentTime() {
		this.time = LocalTime.now();
	}

	public int getHour() {
		return this.time.getHour();
	}

	public int getMinute() {
		return this.time.getMinute();
	}

	public int getSecond() {
		return this.time.getSecond();
	}

	public int getMillisecond() {
		return this.time.get(ChronoField.MILLI_OF_SECOND);
	}

	public int getNanos() {
		return this.time.getNano();
	}

	/** Formats with a time pattern; f is a fraction digit. */
	public String format(String pattern) {
		return DateTimeFormatter.ofPattern(pattern.replace('f', 'S'), Locale.ENGLISH).format(this.time);
	}

	@Override
	public String toString() {
		return this.time.getNano() == 0 ? format("HH:mm:ss") : format("HH:mm:ss.SSSSSSSSS");
	}
}
