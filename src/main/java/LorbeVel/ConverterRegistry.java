package LorbeVel;

/**
 * The value converters of a connection (for text, binding and parsing), each a standard
 * converter with its own settings, and the shared date formatter.
 */
public class ConverterRegistry extends DefaultValueConverter {
	/** Creates converters with the default settings. */
	public interface Factory {
		ConverterRegistry newInstance();

		default ConverterRegistry create() {
			return newInstance();
		}
	}

	/** Formats date values with a date pattern. */
	public static final class DateFormatter {
		public String format(DateTimeValue value, String pattern) {
			return value == null ? null : value.format(pattern);
		}
	}

	public static final Factory DEFAULT = ConverterRegistry::new;
	public static final Factory Defaults = DEFAULT;
	public static final DateFormatter dateFormatter = new DateFormatter();

	public ConverterRegistry() {
	}

	public Object convertValue(Object value, int sqlType, int scale) {
		return convert(value, sqlType, scale);
	}

	public String toText(Object value) {
		return format(value);
	}
}
