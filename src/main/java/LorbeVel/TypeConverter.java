package LorbeVel;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The converter a function reads its arguments with: the connection's value converter, with the
 * text, parse, date-time and byte forms the functions call.
 */
class TypeConverter extends DefaultValueConverter {

	public TypeConverter(ValueConverter settings) {
		super(settings);
	}

	/** The text form of a value; null for null. */
	public String asString(Object value) {
		return asString(value, null);
	}

	/** A text read as a value of the given JDBC type and scale, in the given format if any. */
	public Object parse(String text, int sqlType, int scale, String format) {
		return getObject(text, sqlType, scale, format);
	}

	/** A value as a date-time; defaultValue when it has none. */
	public DateTimeValue toDateTime(Object value, DateTimeValue defaultValue) {
		return getDateTimeValue(value, defaultValue);
	}

	/**
	 * A value as bytes: bytes as they are, anything else as its text in the given charset (UTF-8
	 * when none is given); defaultValue for null.
	 */
	public byte[] toBytes(Object value, Charset charset, byte[] defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof byte[]) {
			return (byte[]) value;
		}
		return asString(value, "").getBytes(charset != null ? charset : StandardCharsets.UTF_8);
	}
}
