package LorbeVel;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * A single column value with its type code, locale and date format; conversions parse the
 * formatted string.
 */
public class SqlValue implements CopyableObject {
	public static final DateFormats DATE_TIME_FORMAT = new DateFormats("yyyy-MM-dd'T'HH:mm:ss.fffzzz", null, null, null);
	/**
	 * Shared instances are returned by the static accessors, so callers must not change them.
	 */
	private static SqlValue NULL_VALUE = new SqlValue(ValueType.NULL, "NULL");
	private static SqlValue EMPTY_STRING = new SqlValue(ValueType.STRING, "");
	private static final SqlValue TRUE_VALUE = new SqlValue(ValueType.BOOLEAN, "TRUE");
	private static final SqlValue FALSE_VALUE = new SqlValue(ValueType.BOOLEAN, "FALSE");
	private int type;
	private ValueType valueType;
	private FormatSpec format;
	private Object value;
	private Locale locale;
	private DateTimeValue cachedNode;
	private DateFormats dateFormat = null;

	public SqlValue(ValueType vt, String format) {
		this(vt, format, Locale.US);
	}

	/**
	 * For NUMBER the type code is chosen by parsing the text: int range gives 4, larger integers
	 * -5, and fractions or unparseable text give 3.
	 */
	public SqlValue(ValueType vt, String format, Locale locale) {
		this.valueType = vt;
		if (vt == ValueType.NUMBER) {
			try {
				Object num = parseNumber(format, locale);
				if (num instanceof Integer) {
					this.type = Types.INTEGER;
				} else if (num instanceof Long) {
					this.type = Types.BIGINT;
				} else {
					this.type = Types.DECIMAL;
				}
			} catch (Exception ex) {
				this.type = Types.DECIMAL;
			}
		} else if (vt == ValueType.BOOLEAN) {
			this.type = Types.BOOLEAN;
		} else {
			this.type = Types.VARCHAR;
		}

		this.value = format;
		this.locale = locale;
	}

	public SqlValue(int type, Object value, DateFormats dateFormat) {
		this(type, value, dateFormat, Locale.US, null);
	}

	public SqlValue(int type, Object value, DateFormats dateFormat, FormatSpec format) {
		this(type, value, dateFormat, Locale.US, format);
	}

	public SqlValue(int type, Object value, DateFormats dateFormat, Locale locale, FormatSpec format) {
		this.type = type;
		// A null value is always classed as NULL, whatever the type code.
		this.valueType = typeOf(type, value);
		this.value = value;
		this.locale = locale;
		if (dateFormat != null) {
			this.dateFormat = dateFormat;
		} else {
			// Falls back to the ISO-style pattern when no date format is given.
			this.dateFormat = DATE_TIME_FORMAT;
		}

		this.format = format;
	}

	protected SqlValue() {
	}

	public int getType() {
		return this.type;
	}

	public boolean isNull() {
		return this.value == null || this.valueType == ValueType.NULL;
	}

	public ValueType getValueType() {
		return this.valueType;
	}

	public FormatSpec getFormat() {
		return this.format;
	}

	public Locale getLocale() {
		return this.locale;
	}

	/** The date formats used to write date values as text. */
	public DateFormats getOptions() {
		return this.dateFormat;
	}

	public Object getValue() {
		return this.value;
	}

	public String getString(String dbNull) {
		return this.formatString(dbNull, this.locale);
	}

	public String asString(String dbNull) {
		return this.getString(dbNull);
	}

	public String toText(String dbNull) {
		return this.getString(dbNull);
	}

	public String formatString(String dbNull, Locale locale) {
		return this.isNull() ? dbNull : formatValue(this.value, dbNull, this.dateFormat, locale);
	}

	/**
	 * Dates are formatted by kind: 0 uses the date-time pattern, 1 the date pattern and 2 the time
	 * pattern, each falling back to the date-time pattern.
	 */
	public static String formatValue(Object value, String sNull, DateFormats dateFormat, Locale locale) {
		if (value != null) {
			if (dateFormat != null) {
				if (value instanceof DateTimeValue) {
					DateTimeValue node = (DateTimeValue)value;
					int dateType = node.getKind();
					if (dateType == DateTimeValue.KIND_DATETIME) {
						return node.format(dateFormat.dateTimePattern);
					} else if (dateType == DateTimeValue.KIND_DATE) {
						return node.format(dateFormat.datePattern != null ? dateFormat.datePattern : dateFormat.dateTimePattern);
					} else if (dateType == DateTimeValue.KIND_TIME) {
						return node.format(dateFormat.timePattern != null ? dateFormat.timePattern : dateFormat.dateTimePattern);
					}
				} else if (value instanceof NumberFormatter && !StringUtils.isNullOrEmpty(dateFormat.timePattern)) {
					NumberFormatter.FormatOptions info = new NumberFormatter.FormatOptions();
					info.pattern = dateFormat.timePattern;
					return ((NumberFormatter)value).format(info);
				}
			}

			// Floating values use the locale without grouping or a fraction limit, so 1234.5 in
			// Locale.GERMANY gives "1234,5".
			if (locale != null && (value instanceof Float || value instanceof Double || value instanceof BigDecimal)) {
				NumberFormat localFmt = NumberFormat.getInstance(locale);
				localFmt.setMaximumFractionDigits(Integer.MAX_VALUE);
				localFmt.setGroupingUsed(false);
				return localFmt.format(value);
			} else {
				return value.toString();
			}
		} else {
			return sNull;
		}
	}

	/**
	 * DateTimeValue values and empty strings return without caching; only parsed text is cached.
	 */
	public DateTimeValue getNode(DateTimeValue _dbNull) throws Exception {
		if (this.cachedNode == null) {
			if (this.value instanceof DateTimeValue) {
				return (DateTimeValue)this.value;
			}

			if (this.value instanceof String && StringUtils.isNullOrEmpty((String)this.value)) {
				return _dbNull;
			}

			this.cachedNode = DateTimeValue.parse(this.getString((String)null));
		}

		return this.cachedNode;
	}

	public DateTimeValue getDateTime(DateTimeValue _dbNull) throws Exception {
		return this.getNode(_dbNull);
	}

	public int getInt(int dbNull) throws Exception {
		return this.parseInt(this.getString((String)null), dbNull);
	}

	private int parseInt(String val, int _dbNull) throws Exception {
		return StringUtils.toLocalInt(val, _dbNull, this.locale);
	}

	public int toInt(int dbNull) throws Exception {
		return this.getInt(dbNull);
	}

	public long getLong(long dbNull) throws Exception {
		return this.parseLong(this.getString((String)null), dbNull);
	}

	private long parseLong(String val, long _dbNull) throws Exception {
		return StringUtils.toLocalLong(val, _dbNull, this.locale);
	}

	public double getDouble(double dbNull) throws Exception {
		return StringUtils.toLocalDouble(this.getString((String)null), dbNull, this.locale);
	}

	public float getFloat(float dbNull) throws Exception {
		return StringUtils.toLocalFloat(this.getString((String)null), dbNull, this.locale);
	}

	public BigDecimal getDecimal(BigDecimal dbNull) throws Exception {
		return this.parseDecimal(this.getString((String)null), dbNull);
	}

	private BigDecimal parseDecimal(String val, BigDecimal _dbNull) throws Exception {
		return StringUtils.toLocalDecimal(val, _dbNull, this.locale);
	}

	// Small integer types parse as int, BIGINT as long, everything else as a decimal.
	public Object getObject(Object _dbNull) throws Exception {
		String value = this.getString((String)null);
		if (value == null) {
			return _dbNull;
		} else {
			return this.type != Types.TINYINT && this.type != Types.SMALLINT && this.type != Types.INTEGER ? (this.type == Types.BIGINT ? this.parseLong(value, 0L) : this.parseDecimal(value, StringUtils.DEFAULT_DECIMAL)) : this.parseInt(value, 0);
		}
	}

	public Object getObject() throws Exception {
		return this.getObject(null);
	}

	public boolean getBoolean(boolean dbNull) throws Exception {
		return StringUtils.toBoolean(this.getString((String)null), dbNull);
	}

	public static SqlValue nullValue() {
		return NULL_VALUE;
	}

	public static SqlValue emptyValue() {
		return EMPTY_STRING;
	}

	public static SqlValue trueValue() {
		return TRUE_VALUE;
	}

	public static SqlValue falseValue() {
		return FALSE_VALUE;
	}

	private static ValueType typeOf(int type, Object value) {
		if (value == null) {
			return ValueType.NULL;
		} else {
			switch (type) {
				case -6:
				case -5:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
					return ValueType.NUMBER;
				case -2:
					return ValueType.BINARY;
				case 0:
					return ValueType.NULL;
				case 12:
					return ValueType.STRING;
				case 16:
					return ValueType.BOOLEAN;
				case 91:
				case 92:
				case 93:
					return ValueType.DATETIME;
				default:
					return ValueType.UNKNOWN;
			}
		}
	}

	private static Object parseNumber(String val, Locale locale) throws Exception {
		NumberFormat fmt = null;
		if (locale != null) {
			fmt = NumberFormat.getNumberInstance(locale);
		} else {
			fmt = NumberFormat.getInstance();
		}

		// BigDecimal parsing is turned on only when the text contains a dot, so exact fractions
		// are kept.
		if (fmt instanceof DecimalFormat && val.indexOf(46) > -1) {
			((DecimalFormat)fmt).setParseBigDecimal(true);
		}

		Number num = fmt.parse(val);
		if (num instanceof BigDecimal) {
			BigDecimal dec = (BigDecimal)num;
			if (dec.scale() > 0) {
				return num;
			}

			// A value with no fractional part, such as "12.0", is narrowed to an integer.
			num = dec.longValue();
		} else if (num instanceof Double) {
			return num;
		}

		long lnum = num.longValue();
		// 2147483648 falls outside the int range and stays a Long.
		if (lnum >= Integer.MIN_VALUE && lnum <= Integer.MAX_VALUE) {
			return num.intValue();
		}
		return lnum;
	}

	@Override
	public Object clone() {
		SqlValue copy = new SqlValue();
		copy.copyFrom(this);
		return copy;
	}

	private void copyFrom(SqlValue source) {
		this.type = source.type;
		this.valueType = source.valueType;
		this.value = source.value;
		// A new DateTimeValue is built from the text and time zone, so the copy does not share the
		// cached node.
		this.cachedNode = source.cachedNode == null ? null : new DateTimeValue(source.cachedNode.getText());
		if (this.cachedNode != null) {
			this.cachedNode.setTimeZone(source.cachedNode.getTimeZone());
		}

		this.dateFormat = source.dateFormat;
		this.format = source.format;
		this.locale = source.locale;
	}
}
