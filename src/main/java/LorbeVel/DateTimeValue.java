package LorbeVel;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A mutable date/time value as the SQL engine uses it: calendar fields (month 1-12), nanosecond
 * fraction, an optional zone offset and a kind (0 date-time, 1 date, 2 time). Ticks count 100 ns
 * units since 0001-01-01, day of week runs 0 (Sunday) to 6 (Saturday).
 */
public class DateTimeValue implements Comparable<DateTimeValue> {
	public static final int KIND_DATETIME = 0;
	public static final int KIND_DATE = 1;
	public static final int KIND_TIME = 2;

	/** Ticks at 1970-01-01T00:00:00. */
	private static final long EPOCH_TICKS = 621355968000000000L;
	private static final long TICKS_PER_DAY = 864000000000L;

	/** Forms tried after the ISO 8601 forms (with T or a blank between date and time). */
	private static final String[] DEFAULT_FORMATS = { "yyyy-MM-dd'T'HH:mmXXX", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm",
			"yyyy-MM-ddXXX", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy h:mm:ss a",
			"MM/dd/yyyy", "dd MMM yyyy HH:mm:ss",
			"yyyyMMdd'T'HHmmssX", "yyyyMMdd'T'HHmmss", "yyyyMMdd", "HH:mm" };

	private LocalDateTime local;
	private ZoneOffset offset;
	private TimeZone timeZone;
	private int kind;

	/** The current local date and time. */
	public DateTimeValue() {
		this(LocalDateTime.now(), null, KIND_DATETIME);
	}

	public DateTimeValue(int year, int month, int day) {
		this(LocalDateTime.of(year, month, day, 0, 0), null, KIND_DATETIME);
	}

	public DateTimeValue(int year, int month, int day, int hour, int minute, int second) {
		this(year, month, day, hour, minute, second, 0);
	}

	public DateTimeValue(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		this(LocalDateTime.of(year, month, day, hour, minute, second, millisecond * 1000000), null, KIND_DATETIME);
	}

	/** From ticks (100 ns units since 0001-01-01). */
	public DateTimeValue(long ticks) {
		this(fromTicks(ticks), null, KIND_DATETIME);
	}

	/** From ticks; utc marks the value as UTC, local converts it to the local zone first. */
	public DateTimeValue(long ticks, boolean utc, boolean local) {
		this(fromTicks(ticks), utc ? ZoneOffset.UTC : null, KIND_DATETIME);
		if (utc && local) {
			DateTimeValue l = toLocalTime();
			this.local = l.local;
			this.offset = null;
		}
	}

	public DateTimeValue(Date date) {
		this(LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault()), null, KIND_DATETIME);
		if (date instanceof java.sql.Timestamp) {
			this.local = this.local.withNano(((java.sql.Timestamp) date).getNanos());
		}
	}

	public DateTimeValue(String text) {
		DateTimeValue v = parse(text);
		this.local = v.local;
		this.offset = v.offset;
		this.kind = v.kind;
	}

	private DateTimeValue(LocalDateTime local, ZoneOffset offset, int kind) {
		this.local = local;
		this.offset = offset;
		this.kind = kind;
	}

	// ---- factories ----

	/** The current date and time in UTC, as the signing and protocol callers format it ("Z", "GMT"). */
	public static DateTimeValue now() {
		return new DateTimeValue().toUtc();
	}

	/** The value used when a date argument is omitted: the current date and time. */
	public static DateTimeValue defaultValue() {
		return now();
	}

	public static DateTimeValue getDefault() {
		return defaultValue();
	}

	/** From Unix milliseconds; utc keeps the value in UTC, otherwise it is local time. */
	public static DateTimeValue fromMillis(long millis, boolean utc) {
		Instant instant = Instant.ofEpochMilli(millis);
		if (utc) {
			return new DateTimeValue(LocalDateTime.ofInstant(instant, ZoneOffset.UTC), ZoneOffset.UTC, KIND_DATETIME);
		}
		return new DateTimeValue(LocalDateTime.ofInstant(instant, ZoneId.systemDefault()), null, KIND_DATETIME);
	}

	public static DateTimeValue fromEpochMillis(long millis, boolean utc) {
		return fromMillis(millis, utc);
	}

	/** From Unix seconds. */
	public static DateTimeValue fromEpoch(long seconds, boolean utc) {
		return fromMillis(seconds * 1000L, utc);
	}

	public static DateTimeValue valueOf(String text) {
		return parse(text);
	}

	public static TimeZone getTimeZone(String id) {
		return id == null || id.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
	}

	/** Non-zero numbers are true. */
	public static boolean toBoolean(int value) {
		return value != 0;
	}

	// ---- parsing ----

	public static DateTimeValue parse(String text) {
		return parse(text, false);
	}

	/** Parses a date/time in one of the usual ISO, SQL or HTTP forms; ignoreZone drops a zone suffix. */
	public static DateTimeValue parse(String text, boolean ignoreZone) {
		return parse(text, DEFAULT_FORMATS, ignoreZone, false, false, Locale.ENGLISH, false, false, false);
	}

	/** utc treats text without a zone as UTC; local then converts the result to local time. */
	public static DateTimeValue parse(String text, boolean utc, boolean local) {
		DateTimeValue v = parse(text, false);
		if (utc && v.offset == null) {
			v.offset = ZoneOffset.UTC;
		}
		return local ? v.toLocalTime() : v;
	}

	public static DateTimeValue parse(String text, String format) {
		return parse(text, format, false, false);
	}

	public static DateTimeValue parse(String text, String format, boolean ignoreZone, boolean strict) {
		return parse(text, new String[] { format }, ignoreZone, false, false, Locale.ENGLISH, false, false, strict);
	}

	public static DateTimeValue parseWithPattern(String text, String pattern) {
		return parse(text, pattern);
	}

	public static DateTimeValue parseDate(String text, boolean ignoreZone) {
		DateTimeValue v = parse(text, ignoreZone);
		v.local = v.local.truncatedTo(ChronoUnit.DAYS);
		v.kind = KIND_DATE;
		return v;
	}

	/** Parses text without a zone as a time of the named zone. */
	public static DateTimeValue parseInZone(String text, String zone) {
		DateTimeValue v = parse(text, false);
		if (v.offset == null) {
			v.timeZone = getTimeZone(zone);
			v.offset = getTimeZone(zone).toZoneId().getRules().getOffset(v.local);
		}
		return v;
	}

	/** Parses text and returns it in UTC; text without a zone is taken as UTC when assumeUtc is set. */
	public static DateTimeValue parseUtc(String text, boolean assumeUtc) {
		DateTimeValue v = parse(text, false);
		if (v.offset == null && assumeUtc) {
			v.offset = ZoneOffset.UTC;
		}
		return v.toUtc();
	}

	/**
	 * Parses text with the first of the given formats that matches. Formats may use the fraction
	 * letter f as well as S. ignoreZone drops a parsed zone; strict rejects invalid calendar dates.
	 */
	public static DateTimeValue parse(String text, String[] formats, boolean ignoreZone, boolean utc, boolean trim,
			Locale locale, boolean allowDateOnly, boolean allowTimeOnly, boolean strict) {
		if (text == null) {
			throw new IllegalArgumentException("The date value cannot be null.");
		}
		String s = text.trim();
		if (s.endsWith("Z") && s.length() > 1 && Character.isDigit(s.charAt(s.length() - 2))) {
			s = s.substring(0, s.length() - 1) + "+00:00";
		}
		Locale loc = locale == null ? Locale.ENGLISH : locale;
		String[] list = formats == null || formats.length == 0 ? DEFAULT_FORMATS : formats;
		if (list == DEFAULT_FORMATS) {
			DateTimeValue iso = tryParseIso(s);
			if (iso != null) {
				if (ignoreZone) {
					iso.offset = null;
				} else if (utc && iso.offset == null) {
					iso.offset = ZoneOffset.UTC;
				}
				return iso;
			}
		}
		for (String format : list) {
			if (format == null) {
				continue;
			}
			DateTimeValue v = tryParse(s, format, loc, strict);
			if (v == null && format.endsWith("Z")) {
				v = tryParse(s, format.substring(0, format.length() - 1) + "XXX", loc, strict);
			}
			if (v == null && !s.equals(text.trim())) {
				v = tryParse(text.trim(), format, loc, strict);
			}
			if (v != null) {
				if (ignoreZone) {
					v.offset = null;
				} else if (utc && v.offset == null) {
					v.offset = ZoneOffset.UTC;
				}
				return v;
			}
		}
		if (list != DEFAULT_FORMATS) {
			throw new IllegalArgumentException("The value [" + text + "] does not match the date format.");
		}
		try {
			long millis = Long.parseLong(s);
			return fromMillis(millis, utc);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("The value [" + text + "] is not a valid date.");
		}
	}

	/** ISO 8601 date-time (T or blank separated, any fraction, optional offset), date or time, or an HTTP date. */
	private static DateTimeValue tryParseIso(String text) {
		String t = text.length() > 10 && text.charAt(10) == ' ' ? text.substring(0, 10) + 'T' + text.substring(11) : text;
		try {
			OffsetDateTime o = OffsetDateTime.parse(t, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
			return new DateTimeValue(o.toLocalDateTime(), o.getOffset(), KIND_DATETIME);
		} catch (DateTimeParseException e) {
			// not with an offset
		}
		try {
			return new DateTimeValue(LocalDateTime.parse(t, DateTimeFormatter.ISO_LOCAL_DATE_TIME), null, KIND_DATETIME);
		} catch (DateTimeParseException e) {
			// not a local date-time
		}
		try {
			ZonedDateTime z = ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME);
			return new DateTimeValue(z.toLocalDateTime(), z.getOffset(), KIND_DATETIME);
		} catch (DateTimeParseException e) {
			// not an HTTP date
		}
		try {
			return new DateTimeValue(LocalDate.parse(t, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay(), null, KIND_DATE);
		} catch (DateTimeParseException e) {
			// not a date
		}
		try {
			LocalTime time = LocalTime.parse(t, DateTimeFormatter.ISO_LOCAL_TIME);
			return new DateTimeValue(LocalDate.of(1900, 1, 1).atTime(time), null, KIND_TIME);
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	private static DateTimeValue tryParse(String text, String format, Locale locale, boolean strict) {
		DateTimeFormatter formatter;
		try {
			formatter = new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(toJavaPattern(format, true))
					.toFormatter(locale).withResolverStyle(strict ? ResolverStyle.STRICT : ResolverStyle.SMART);
		} catch (IllegalArgumentException e) {
			return null;
		}
		TemporalAccessor t;
		try {
			t = formatter.parse(text);
		} catch (DateTimeParseException e) {
			return null;
		}
		boolean hasDate = t.isSupported(ChronoField.EPOCH_DAY);
		boolean hasTime = t.isSupported(ChronoField.HOUR_OF_DAY);
		LocalDate date = hasDate ? LocalDate.from(t) : LocalDate.of(1900, 1, 1);
		LocalTime time = hasTime ? LocalTime.from(t) : LocalTime.MIDNIGHT;
		ZoneOffset offset = null;
		if (t.isSupported(ChronoField.OFFSET_SECONDS)) {
			offset = ZoneOffset.ofTotalSeconds(t.get(ChronoField.OFFSET_SECONDS));
		} else {
			try {
				ZoneId zone = ZoneId.from(t);
				offset = zone.getRules().getOffset(LocalDateTime.of(date, time));
			} catch (RuntimeException e) {
				offset = null;
			}
		}
		return new DateTimeValue(LocalDateTime.of(date, time), offset, hasDate ? (hasTime ? KIND_DATETIME : KIND_DATE) : KIND_TIME);
	}

	/** Turns the f fraction letter and zzz/K zone letters into java.time pattern letters. */
	private static String toJavaPattern(String pattern, boolean parsing) {
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '\'') {
				quoted = !quoted;
				sb.append(c);
				continue;
			}
			if (quoted) {
				sb.append(c);
				continue;
			}
			int run = 1;
			while (i + run < pattern.length() && pattern.charAt(i + run) == c) {
				run++;
			}
			switch (c) {
			case 'f':
			case 'F':
				sb.append("S".repeat(run));
				break;
			case 'z':
				sb.append(run >= 3 ? "XXX" : "X");
				break;
			case 'K':
				sb.append("XXX");
				break;
			case 'Z':
				// Z is the zone designator: "Z" at UTC (as x-amz-date needs), else the offset.
				sb.append(parsing ? "XX" : "X");
				break;
			case 't':
				sb.append('a');
				break;
			case 'y':
				// Parsing uses the proleptic year, which strict resolving accepts without an era.
				String year = parsing ? "u" : "y";
				sb.append(run == 2 ? year.repeat(2) : year.repeat(Math.max(run, 4)));
				break;
			default:
				sb.append(String.valueOf(c).repeat(run));
			}
			i += run - 1;
		}
		return sb.toString();
	}

	/** Reformats date text: parses it (ignoreZone drops a zone) and writes ISO 8601, in UTC when utc is set. */
	public static String format(String text, boolean ignoreZone, boolean utc) {
		DateTimeValue v = parse(text, ignoreZone);
		if (utc) {
			return v.toUtc().format("yyyy-MM-dd'T'HH:mm:ss'Z'");
		}
		return v.format("yyyy-MM-dd'T'HH:mm:ss");
	}

	// ---- conversions ----

	private static LocalDateTime fromTicks(long ticks) {
		long days = Math.floorDiv(ticks, TICKS_PER_DAY);
		long rest = Math.floorMod(ticks, TICKS_PER_DAY);
		return LocalDate.of(1, 1, 1).plusDays(days).atStartOfDay().plusNanos(rest * 100L);
	}

	/** Ticks (100 ns units since 0001-01-01) of the calendar fields. */
	public long getTicks() {
		long days = ChronoUnit.DAYS.between(LocalDate.of(1, 1, 1), this.local.toLocalDate());
		return days * TICKS_PER_DAY + this.local.toLocalTime().toNanoOfDay() / 100L;
	}

	private ZoneOffset effectiveOffset() {
		if (this.offset != null) {
			return this.offset;
		}
		ZoneId zone = this.timeZone != null ? this.timeZone.toZoneId() : ZoneId.systemDefault();
		return zone.getRules().getOffset(this.local);
	}

	private Instant toInstant() {
		return this.local.toInstant(effectiveOffset());
	}

	/** Unix milliseconds of this value. */
	public long getTime() {
		return toInstant().toEpochMilli();
	}

	public long toMillis() {
		return getTime();
	}

	public long toEpochMillis() {
		return getTime();
	}

	public long toEpoch() {
		return getTime();
	}

	public long getTimeInMillis() {
		return getTime();
	}

	public long getTimeInSeconds() {
		return getEpochSeconds();
	}

	/** Unix seconds of this value. */
	public long toUnixTime() {
		return getEpochSeconds();
	}

	/** This date-time as a SQL TIMESTAMP value. */
	public Value toValue() {
		return new Value(java.sql.Types.TIMESTAMP, this, null);
	}

	/** Unix seconds of this value. */
	public long getEpochSeconds() {
		return toInstant().getEpochSecond();
	}

	public long getSeconds() {
		return getEpochSeconds();
	}

	public long toLong() {
		return getEpochSeconds();
	}

	public Date toDate() {
		return new Date(getTime());
	}

	public DateTimeValue toUtc() {
		LocalDateTime utc = LocalDateTime.ofInstant(toInstant(), ZoneOffset.UTC);
		return new DateTimeValue(utc, ZoneOffset.UTC, this.kind);
	}

	public DateTimeValue toUniversalTime() {
		return toUtc();
	}

	public DateTimeValue toLocalTime() {
		LocalDateTime l = LocalDateTime.ofInstant(toInstant(), ZoneId.systemDefault());
		return new DateTimeValue(l, null, this.kind);
	}

	/** A copy with the same calendar fields and no zone. */
	public DateTimeValue withoutZone() {
		return new DateTimeValue(this.local, null, this.kind);
	}

	@Override
	public DateTimeValue clone() {
		DateTimeValue v = new DateTimeValue(this.local, this.offset, this.kind);
		v.timeZone = this.timeZone;
		return v;
	}

	// ---- fields ----

	public int getYear() {
		return this.local.getYear();
	}

	public int getMonth() {
		return this.local.getMonthValue();
	}

	public int getDay() {
		return this.local.getDayOfMonth();
	}

	public int getHour() {
		return this.local.getHour();
	}

	public int getMinute() {
		return this.local.getMinute();
	}

	public int getSecond() {
		return this.local.getSecond();
	}

	public int getMillisecond() {
		return this.local.getNano() / 1000000;
	}

	/** The millisecond part of the time. */
	public int getFraction() {
		return getMillisecond();
	}

	public int getMicros() {
		return this.local.getNano() / 1000;
	}

	public int getNanos() {
		return this.local.getNano();
	}

	public int getNanosecond() {
		return getNanos();
	}

	public void setNanos(int nanos) {
		this.local = this.local.withNano(nanos);
	}

	/** Sets the nanoseconds below the current millisecond. */
	public void setSubMilliNanos(int nanos) {
		setNanos(getMillisecond() * 1000000 + nanos);
	}

	/** 0 for Sunday to 6 for Saturday. */
	public int getDayOfWeek() {
		return this.local.getDayOfWeek() == DayOfWeek.SUNDAY ? 0 : this.local.getDayOfWeek().getValue();
	}

	public int getDayOfYear() {
		return this.local.getDayOfYear();
	}

	public int getDaysInMonth() {
		return this.local.toLocalDate().lengthOfMonth();
	}

	public int getWeekOfYear() {
		return this.local.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR);
	}

	/** 0 date-time, 1 date, 2 time. */
	public int getKind() {
		return this.kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public void setType(int kind) {
		setKind(kind);
	}

	public void setTypeCode(int kind) {
		setKind(kind);
	}

	/** Zone offset in seconds; 0 when the value has none. */
	public int getZoneOffset() {
		return this.offset == null ? 0 : this.offset.getTotalSeconds();
	}

	public void setZoneOffset(int hours, int minutes, int seconds) {
		this.offset = ZoneOffset.ofTotalSeconds(hours * 3600 + minutes * 60 + seconds);
	}

	public TimeZone getTimeZone() {
		if (this.timeZone != null) {
			return this.timeZone;
		}
		return this.offset != null ? TimeZone.getTimeZone(this.offset) : TimeZone.getDefault();
	}

	public void setTimeZone(TimeZone zone) {
		this.timeZone = zone;
	}

	// ---- arithmetic ----

	public void addYears(int years) {
		this.local = this.local.plusYears(years);
	}

	public void addMonths(int months) {
		this.local = this.local.plusMonths(months);
	}

	public void addDays(int days) {
		this.local = this.local.plusDays(days);
	}

	public void addHours(int hours) {
		this.local = this.local.plusHours(hours);
	}

	public void addMinutes(int minutes) {
		this.local = this.local.plusMinutes(minutes);
	}

	public void addSeconds(long seconds) {
		this.local = this.local.plusSeconds(seconds);
	}

	public void addMilliseconds(long millis) {
		this.local = this.local.plus(millis, ChronoUnit.MILLIS);
	}

	/**
	 * This value minus other in whole units: 0 days, 1 hours, 2 minutes, 3 seconds, 4 milliseconds.
	 * Days count calendar days; the others count elapsed time.
	 */
	public long difference(DateTimeValue other, int unit) {
		if (unit == 0) {
			return ChronoUnit.DAYS.between(other.local.toLocalDate(), this.local.toLocalDate());
		}
		long millis = getTime() - other.getTime();
		switch (unit) {
		case 1:
			return millis / 3600000L;
		case 2:
			return millis / 60000L;
		case 3:
			return millis / 1000L;
		default:
			return millis;
		}
	}

	public long diff(DateTimeValue other, int unit) {
		return difference(other, unit);
	}

	@Override
	public int compareTo(DateTimeValue other) {
		int c = Long.compare(getTime(), other.getTime());
		if (c == 0) {
			c = Integer.compare(getNanos() % 1000000, other.getNanos() % 1000000);
		}
		return c;
	}

	/** -1, 0 or 1 as this value is before, equal to or after other. */
	public int compare(DateTimeValue other) {
		return Integer.signum(compareTo(other));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DateTimeValue && compareTo((DateTimeValue) o) == 0;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(getTime());
	}

	// ---- formatting ----

	/** Formats with a date pattern; f is a fraction digit and zzz the zone offset. */
	public String format(String pattern) {
		return format(pattern, false);
	}

	/** Formats in UTC when utc is set, else in the value's own zone. */
	public String format(String pattern, boolean utc) {
		DateTimeValue v = utc ? toUtc() : this;
		return v.formatLocal(pattern, Locale.ENGLISH);
	}

	public String formatWith(String pattern, boolean utc) {
		return format(pattern, utc);
	}

	/**
	 * Formats in UTC when utc is set, with the time pattern for a time-only value (the date-time
	 * pattern when none is given), with the names of the given locale; withZone keeps the zone
	 * offset letters of the pattern, otherwise they are left out.
	 */
	public String formatInZone(String pattern, boolean utc, boolean withZone, Locale locale, String timePattern) {
		String p = this.kind == KIND_TIME && timePattern != null ? timePattern : pattern;
		if (!withZone) {
			p = p.replaceAll("z+|K|Z|X+", "").trim();
		}
		DateTimeValue v = utc ? toUtc() : this;
		return v.formatLocal(p, locale == null ? Locale.ENGLISH : locale);
	}

	/** Formats as a time of the given zone. */
	public String format(String pattern, TimeZone zone) {
		if (zone == null) {
			return format(pattern);
		}
		ZonedDateTime z = toInstant().atZone(zone.toZoneId());
		DateTimeValue v = new DateTimeValue(z.toLocalDateTime(), z.getOffset(), this.kind);
		return v.formatLocal(pattern, Locale.ENGLISH);
	}

	private String formatLocal(String pattern, Locale locale) {
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(toJavaPattern(pattern, false), locale);
		OffsetDateTime odt = this.local.atOffset(effectiveOffset());
		return formatter.format(odt);
	}

	public String toDateString() {
		return format("yyyy-MM-dd");
	}

	/** The text form matching the kind: date, time or date and time. */
	public String getText() {
		return toString();
	}

	@Override
	public String toString() {
		switch (this.kind) {
		case KIND_DATE:
			return format("yyyy-MM-dd");
		case KIND_TIME:
			return this.local.getNano() == 0 ? format("HH:mm:ss") : format("HH:mm:ss.fff");
		default:
			String s = this.local.getNano() == 0 ? format("yyyy-MM-dd'T'HH:mm:ss") : format("yyyy-MM-dd'T'HH:mm:ss.fff");
			return this.offset == null ? s : s + (this.offset.getTotalSeconds() == 0 ? "Z" : this.offset.getId());
		}
	}
}
