package LorbeVel;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Converts values between the Java forms the engine holds and JDBC types or text, using the date
 * formats and time zone settings of a connection side. Cast converters only override
 * convert(Object, Context2); the settings have no effect on them.
 */
public interface ValueConverter {
	/** Which side of the connection a converter serves. */
	enum Mode {
		Server, Client
	}

	/** Creates converters with the default settings. */
	interface Factory {
		ValueConverter create();
	}

	Factory FACTORY = DefaultValueConverter::new;

	/** Converts a value as a cast step; the standard converter converts it to text. */
	default Object convert(Object value, Context2 context) throws Exception {
		return format(value);
	}

	/** The value converted to the given JDBC type; scale applies to decimals and timestamps. */
	default Object convert(Object value, int sqlType, int scale) throws Exception {
		return new DefaultValueConverter(this).getObject(value, sqlType, scale, null);
	}

	default Object convert(Object value, int sqlType, int scale, Object typeInfo) throws Exception {
		return convert(value, sqlType, scale);
	}

	/** The value as text. */
	default String format(Object value) throws Exception {
		return new DefaultValueConverter(this).asString(value, null);
	}

	default String convert(Object value) throws Exception {
		return format(value);
	}

	default DateTimeValue getDateTimeValue(Object value, DateTimeValue defaultValue) throws Exception {
		return new DefaultValueConverter(this).getDateTimeValue(value, defaultValue);
	}

	default BigDecimal parseDecimal(Object value, BigDecimal defaultValue) throws Exception {
		return new DefaultValueConverter(this).getBigDecimal(value, defaultValue);
	}

	// Settings; converters without date settings ignore them.

	default void setMode(Mode mode) {
	}

	default void setDateFormat(String format) {
	}

	default void setDateTimeFormat(String format) {
	}

	default void setTimeFormat(String format) {
	}

	default void setPreferredFormats(String[] formats) {
	}

	default void setUseGmtForDates(boolean value) {
	}

	default void setGmtOnRead(boolean value) {
	}

	default void setReportsGmtTime(boolean value) {
	}

	default void setReplaceInvalidDates(boolean value) {
	}

	default void setReplaceInvalidValues(boolean value) {
	}

	default void setDefaultTimestampScale(int scale) {
	}

	default void setEmptyDateValue(String value) {
	}

	default void setBooleanAsBit(boolean value) {
	}

	default void setCulture(Locale culture) {
	}

	/** The locale for a culture name such as en-US; null, empty or Current give the default locale. */
	static Locale toLocale(String name) {
		if (name == null || name.trim().isEmpty() || name.equalsIgnoreCase("Current")) {
			return Locale.getDefault();
		}
		return Locale.forLanguageTag(name.trim().replace('_', '-'));
	}

	static Locale forCulture(String name) {
		return toLocale(name);
	}

	static DateTimeValue createDate(int year, int month, int day) {
		DateTimeValue date = new DateTimeValue(year, month, day);
		date.setKind(DateTimeValue.KIND_DATE);
		return date;
	}

	static DateTimeValue createTime(int hour, int minute, int second, int millisecond) {
		DateTimeValue time = new DateTimeValue(1970, 1, 1, hour, minute, second, millisecond);
		time.setKind(DateTimeValue.KIND_TIME);
		return time;
	}

	/** True when stored text holds control characters or backslashes that are shown escaped. */
	static boolean needsConversion(String value) {
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\n' || c == '\r' || c == '\t') {
				return true;
			}
		}
		return false;
	}

	/** Escapes backslashes and line breaks and tabs for display. */
	static String toDisplay(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Reverses toDisplay. */
	static String toStored(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' && i + 1 < value.length()) {
				char n = value.charAt(++i);
				switch (n) {
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				default:
					sb.append(n);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
