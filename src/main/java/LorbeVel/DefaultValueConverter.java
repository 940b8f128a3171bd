package LorbeVel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.Date;
import java.util.Locale;

/**
 * The standard value converter: reads values of any Java form as numbers, booleans, text or
 * dates, and converts them to JDBC types, using its date formats and time zone settings.
 */
public class DefaultValueConverter implements ValueConverter {
	private Mode mode = Mode.Client;
	private String dateFormat = "yyyy-MM-dd";
	private String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.fff";
	private String timeFormat = "HH:mm:ss";
	private String[] preferredFormats = new String[0];
	private boolean useGmtForDates;
	private boolean gmtOnRead;
	private boolean reportsGmtTime;
	private boolean replaceInvalidDates;
	private boolean replaceInvalidValues;
	private int defaultTimestampScale = 3;
	private String emptyDateValue;
	private boolean booleanAsBit;
	private Locale culture = Locale.getDefault();

	public DefaultValueConverter() {
	}

	/** A converter with the settings of the given one; defaults when it has none. */
	public DefaultValueConverter(ValueConverter settings) {
		if (settings instanceof DefaultValueConverter) {
			DefaultValueConverter s = (DefaultValueConverter) settings;
			this.mode = s.mode;
			this.dateFormat = s.dateFormat;
			this.dateTimeFormat = s.dateTimeFormat;
			this.timeFormat = s.timeFormat;
			this.preferredFormats = s.preferredFormats;
			this.useGmtForDates = s.useGmtForDates;
			this.gmtOnRead = s.gmtOnRead;
			this.reportsGmtTime = s.reportsGmtTime;
			this.replaceInvalidDates = s.replaceInvalidDates;
			this.replaceInvalidValues = s.replaceInvalidValues;
			this.defaultTimestampScale = s.defaultTimestampScale;
			this.emptyDateValue = s.emptyDateValue;
			this.booleanAsBit = s.booleanAsBit;
			this.culture = s.culture;
		}
	}

	// ---- settings ----

	@Override
	public void setMode(Mode mode) {
		this.mode = mode;
	}

	@Override
	public void setDateFormat(String format) {
		this.dateFormat = format;
	}

	@Override
	public void setDateTimeFormat(String format) {
		this.dateTimeFormat = format;
	}

	@Override
	public void setTimeFormat(String format) {
		this.timeFormat = format;
	}

	@Override
	public void setPreferredFormats(String[] formats) {
		this.preferredFormats = formats == null ? new String[0] : formats;
	}

	@Override
	public void setUseGmtForDates(boolean value) {
		this.useGmtForDates = value;
	}

	@Override
	public void setGmtOnRead(boolean value) {
		this.gmtOnRead = value;
	}

	@Override
	public void setReportsGmtTime(boolean value) {
		this.reportsGmtTime = value;
	}

	@Override
	public void setReplaceInvalidDates(boolean value) {
		this.replaceInvalidDates = value;
	}

	@Override
	public void setReplaceInvalidValues(boolean value) {
		this.replaceInvalidValues = value;
	}

	@Override
	public void setDefaultTimestampScale(int scale) {
		this.defaultTimestampScale = scale;
	}

	@Override
	public void setEmptyDateValue(String value) {
		this.emptyDateValue = value;
	}

	@Override
	public void setBooleanAsBit(boolean value) {
		this.booleanAsBit = value;
	}

	@Override
	public void setCulture(Locale culture) {
		this.culture = culture == null ? Locale.getDefault() : culture;
	}

	// ---- readers ----

	private static boolean isBlank(Object value) {
		return value == null || (value instanceof String && ((String) value).trim().isEmpty());
	}

	/** The value as text; dates use the date formats of their kind, booleans 1/0 when booleanAsBit. */
	public String asString(Object value, String defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		if (value instanceof DateTimeValue) {
			DateTimeValue dt = (DateTimeValue) value;
			if (this.reportsGmtTime && dt.getKind() == DateTimeValue.KIND_DATETIME) {
				dt = dt.toUtc();
			}
			switch (dt.getKind()) {
			case DateTimeValue.KIND_DATE:
				return dt.format(this.dateFormat);
			case DateTimeValue.KIND_TIME:
				return dt.format(this.timeFormat);
			default:
				return dt.format(this.dateTimeFormat);
			}
		}
		if (value instanceof Date) {
			return asString(new DateTimeValue((Date) value), defaultValue);
		}
		if (value instanceof Boolean && this.booleanAsBit) {
			return ((Boolean) value).booleanValue() ? "1" : "0";
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof byte[]) {
			return new String((byte[]) value, StandardCharsets.UTF_8);
		}
		return value.toString();
	}

	public String getString(Object value, String defaultValue) {
		return asString(value, defaultValue);
	}

	public String toText(Object value, String defaultValue) {
		return asString(value, defaultValue);
	}

	public BigDecimal getBigDecimal(Object value, BigDecimal defaultValue) {
		if (isBlank(value)) {
			return defaultValue;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		try {
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			if (this.replaceInvalidValues) {
				return defaultValue;
			}
			throw new IllegalArgumentException("The value [" + value + "] is not a valid number.");
		}
	}

	public double getDouble(Object value, double defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		BigDecimal d = getBigDecimal(value, null);
		return d == null ? defaultValue : d.doubleValue();
	}

	public float getFloat(Object value, float defaultValue) {
		return (float) getDouble(value, defaultValue);
	}

	public long getLong(Object value, long defaultValue) {
		if (value instanceof Number && !(value instanceof BigDecimal)) {
			return ((Number) value).longValue();
		}
		BigDecimal d = getBigDecimal(value, null);
		return d == null ? defaultValue : d.longValue();
	}

	public int getInt(Object value, int defaultValue) {
		return (int) getLong(value, defaultValue);
	}

	public short getShort(Object value, short defaultValue) {
		return (short) getLong(value, defaultValue);
	}

	public byte getByte(Object value, byte defaultValue) {
		return (byte) getLong(value, defaultValue);
	}

	/** Booleans; numbers are true when not zero, text true/yes/on/1. */
	public boolean getBoolean(Object value, boolean defaultValue) {
		if (isBlank(value)) {
			return defaultValue;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		String s = value.toString().trim();
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1")) {
			return true;
		}
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off") || s.equals("0")) {
			return false;
		}
		return defaultValue;
	}

	/**
	 * Dates from DateTimeValue, java.util.Date, Unix milliseconds or text (tried with the
	 * preferred formats first). Invalid dates give the default when replaceInvalidDates is set.
	 */
	@Override
	public DateTimeValue getDateTimeValue(Object value, DateTimeValue defaultValue) {
		if (isBlank(value) || (this.emptyDateValue != null && this.emptyDateValue.equals(value))) {
			return defaultValue;
		}
		if (value instanceof DateTimeValue) {
			return (DateTimeValue) value;
		}
		if (value instanceof Date) {
			return new DateTimeValue((Date) value);
		}
		if (value instanceof Number) {
			return DateTimeValue.fromMillis(((Number) value).longValue(), this.useGmtForDates);
		}
		String text = value.toString().trim();
		try {
			DateTimeValue dt = null;
			if (this.preferredFormats.length > 0) {
				try {
					dt = DateTimeValue.parse(text, this.preferredFormats, false, this.useGmtForDates, true, this.culture,
							true, true, false);
				} catch (IllegalArgumentException e) {
					dt = null;
				}
			}
			if (dt == null) {
				dt = DateTimeValue.parse(text, false);
			}
			return this.gmtOnRead ? dt.toUtc() : dt;
		} catch (IllegalArgumentException e) {
			if (this.replaceInvalidDates) {
				return defaultValue;
			}
			throw e;
		}
	}

	/** Like getDateTimeValue, but a DateTimeValue is copied so the caller may change the result. */
	public DateTimeValue getDateTimeCopy(Object value, DateTimeValue defaultValue) {
		DateTimeValue dt = getDateTimeValue(value, defaultValue);
		return dt == null || dt == defaultValue ? dt : dt.clone();
	}

	/**
	 * The value converted to the given JDBC type. Decimals are rounded to scale when it is not
	 * negative; date and time types give DateTimeValue of the matching kind; unknown types keep the
	 * value.
	 */
	public Object getObject(Object value, int sqlType, int scale, String format) {
		if (value == null) {
			return null;
		}
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			if (format != null && !format.isEmpty() && (value instanceof DateTimeValue || value instanceof Date)) {
				return getDateTimeValue(value, null).format(format);
			}
			return asString(value, null);
		case Types.BIT:
		case Types.BOOLEAN:
			// Text that is no truth value is refused, as text that is no number is below.
			if (!this.replaceInvalidValues && getBoolean(value, false) != getBoolean(value, true) && !isBlank(value)) {
				throw new IllegalArgumentException("The value [" + value + "] is not a valid boolean.");
			}
			return Boolean.valueOf(getBoolean(value, false));
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return Integer.valueOf(getInt(value, 0));
		case Types.BIGINT:
			return Long.valueOf(getLong(value, 0L));
		case Types.REAL:
			return Float.valueOf(getFloat(value, 0f));
		case Types.FLOAT:
		case Types.DOUBLE:
			return Double.valueOf(getDouble(value, 0d));
		case Types.NUMERIC:
		case Types.DECIMAL:
			BigDecimal d = getBigDecimal(value, null);
			return d != null && scale >= 0 ? d.setScale(scale, RoundingMode.HALF_UP) : d;
		case Types.DATE: {
			DateTimeValue dt = getDateTimeCopy(value, null);
			if (dt != null) {
				dt.setKind(DateTimeValue.KIND_DATE);
			}
			return dt;
		}
		case Types.TIME: {
			DateTimeValue dt = getDateTimeCopy(value, null);
			if (dt != null) {
				dt.setKind(DateTimeValue.KIND_TIME);
			}
			return dt;
		}
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE: {
			DateTimeValue dt = getDateTimeCopy(value, null);
			int digits = scale >= 0 ? scale : this.defaultTimestampScale;
			if (dt != null && digits >= 0 && digits < 9) {
				int divisor = (int) Math.pow(10, 9 - digits);
				dt.setNanos(dt.getNanos() / divisor * divisor);
			}
			return dt;
		}
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return value instanceof byte[] ? value : asString(value, "").getBytes(StandardCharsets.UTF_8);
		default:
			return value;
		}
	}

	@Override
	public Object convert(Object value, int sqlType, int scale) {
		return getObject(value, sqlType, scale, null);
	}

	@Override
	public String format(Object value) {
		return asString(value, null);
	}
}
