package LorbeVel;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.sql.Types;

public class CastFunction2 extends FunctionBase {
    private boolean ignoreErrors;
    private TimeValue.ParseSettings dateFormatSettings;

    public CastFunction2() {
        this(false);
    }

    public CastFunction2(boolean ignoreErrors) {
        super("CAST", -99, 2, 255);
        this.ignoreErrors = ignoreErrors;
    }

    @Override
    public Object evaluate(AbstractContext context, Object[] args) throws Exception {
        TypeConverter converter = context.getTypeConverter();
        // With fewer than two arguments there is no target type, so the result is null.
        if(args != null && args.length > 1) {
            int typeCode = toTypeCode(args);
            int scale = getScale(args);
            Object value = args[0];
            // A null value casts to null for every target type.
            if(value == null) {
                return null;
            }

            // Values that are not already date-times are parsed as timestamps, and only year,
            // month and day are kept.
            if(typeCode == Types.DATE) {
                if(!(value instanceof DateTimeValue)) {
                    value = converter.convert(converter.asString(value), Types.TIMESTAMP, 0);
                }

                DateTimeValue dateTime = (DateTimeValue)value;
                return ValueConverter.createDate(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay());
            }

            if(typeCode == Types.TIME) {
                boolean useRsbTime = getBooleanOption(context.getSettings(), ConnectionProperty2.UseRSBTime, false);
                if(!(value instanceof TimeValue) && !(value instanceof DateTimeValue)) {
                    String text = converter.asString(value);
                    try {
                        // A time parse is tried first; on failure the text is read as a full
                        // timestamp instead.
                        return this.convertDateTime(context.getValueParser().parse(text, Types.TIME, scale, null), scale, useRsbTime);
                    } catch (Exception e) {
                        return this.convertDateTime((DateTimeValue)converter.convert(text, Types.TIMESTAMP, scale), scale, useRsbTime);
                    }
                }

                return this.convertDateTime(value, scale, useRsbTime);
            }

            if(typeCode == Types.TIMESTAMP) {
                if(value instanceof DateTimeValue) {
                    DateTimeValue dateTime = (DateTimeValue)value;
                    // Kind 2 holds only a time, so it gets the date 1900-01-01.
                    if(dateTime.getKind() == 2) {
                        value = new DateTimeValue(1900, 1, 1, dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), dateTime.getMillisecond());
                    }
                } else if(value instanceof TimeValue) {
                    TimeValue time = (TimeValue)value;
                    value = new DateTimeValue(1900, 1, 1, time.getHour(), time.getMinute(), time.getSecond(), time.getMillisecond());
                } else {
                    boolean timeOnly = false;
                    if(value instanceof String) {
                        try {
                            // This parse is only a probe: on success the value is time-only and
                            // gets the date 1900-01-01 below.
                            TimeValue.parse((String)value, this.getDateFormat());
                            timeOnly = true;
                        } catch (Exception e) {
                            // not a plain time literal
                        }
                    }

                    value = context.getValueParser().toDateTime(value, (DateTimeValue)null);
                    if(timeOnly) {
                        DateTimeValue dateTime = (DateTimeValue)value;
                        value = new DateTimeValue(1900, 1, 1, dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), dateTime.getMillisecond());
                    }
                }

                // The third argument gives the number of fraction digits; -1 means none was given,
                // and the value is left unchanged.
                int fractionDigits = -1;
                if(args.length >= 3) {
                    fractionDigits = ArgUtil.toInt(args[2], -1);
                }

                if(fractionDigits > 9) {
                    return value;
                }
                // Above 3 digits, nanos are truncated, e.g. 6 digits: 123456789 / 1000 * 1000 =
                // 123456000.
                if(fractionDigits > 3) {
                    int nanos = ((DateTimeValue)value).getNanos();
                    int divisor = (int)Math.pow(10.0D, (double)(9 - fractionDigits));
                    int truncated = nanos / divisor * divisor;
                    ((DateTimeValue)value).setNanos(truncated);
                    return value;
                }
                if(fractionDigits > -1) {
                    long time = ((DateTimeValue)value).toDate().getTime();
                    // Up to 3 digits, milliseconds are truncated, e.g. 1 digit gives divisor 100;
                    // the factor 10000 makes 100ns ticks.
                    int divisor = (int)Math.pow(10.0D, (double)(3 - fractionDigits));
                    return new DateTimeValue(time / divisor * divisor * 10000L);
                }
                if(fractionDigits == -1) {
                    return value;
                }
                // Reached only for values below -1.
                throw DbException.create(ErrorCode.SQL, "The scale value \'{0}\' is invalid in CAST function.", Integer.valueOf(fractionDigits));
            }

            if(typeCode == Types.DECIMAL) {
                int precision = getPrecision(args);
                // A scale larger than the precision is rejected before any digit counting.
                if(scale > precision) {
                    throw DbException.create(ErrorCode.SQL, "The scale should be less than or equal to the precision.");
                }
                if(precision > -1) {
                    String text = converter.asString(value);
                    if(text != null && !text.equals("")) {
                        boolean positive = true;
                        if(text.charAt(0) == '-') {
                            positive = false;
                        }
                        int length = text.length();
                        int integerDigits = 0;
                        boolean beforePoint = true;

                        // count the digits before the decimal point; a lone leading zero does not count
                        for(int i = positive?0:1; i < length; ++i) {
                            if(text.charAt(i) == '.') {
                                // A value such as "0.5" counts as zero integer digits, so it fits
                                // any precision.
                                if(integerDigits == 1 && i - 1 >= 0 && text.charAt(i - 1) == '0') {
                                    integerDigits = 0;
                                }

                                beforePoint = false;
                            } else if(beforePoint) {
                                ++integerDigits;
                            }
                        }

                        // Integer digits beyond the precision are rejected rather than rounded.
                        if(precision >= integerDigits) {
                            BigDecimal decimal = (BigDecimal)context.getNumberParser().parse(text, typeCode, scale, null);
                            if(scale == -1) {
                                scale = 0;
                            }

                            // Scale must fit in the remaining room, e.g. precision 5 with 3
                            // integer digits allows a scale of at most 2.
                            if(scale > precision - integerDigits) {
                                throw DbException.create(ErrorCode.SQL, "The scale \'{0}\' specified in the CAST function is invalid.", Integer.valueOf(scale));
                            }
                            String appendZeroSuffix = context.getSettings().getProperty("AppendZeroSuffixToDecimal");
                            // Unless AppendZeroSuffixToDecimal is false, the scale is forced with
                            // HALF_UP rounding.
                            return StringUtils.toBoolean(appendZeroSuffix, true)?decimal.setScale(scale, RoundingMode.HALF_UP):decimal;
                        }
                        throw DbException.create(ErrorCode.SQL, "The precision \'{0}\' specified in the CAST function is invalid.", Integer.valueOf(precision));
                    }
                    // An empty or null text yields zero.
                    return BigDecimal.ZERO;
                }
                return converter.convert(converter.asString(value), typeCode, scale);
            }

            if(typeCode == Types.BIGINT) {
                if(value instanceof Boolean) {
                    return ((Boolean)value).booleanValue()?1L:0L;
                }
                String text = converter.asString(value);
                BigDecimal decimal = new BigDecimal(text);
                BigDecimal truncated;
                // Truncates toward zero: values between -1 and 1 give 0, negatives round with
                // CEILING and positives with FLOOR.
                if(decimal.abs().compareTo(BigDecimal.ONE) < 0) {
                    truncated = BigDecimal.ZERO;
                } else if(decimal.compareTo(BigDecimal.ZERO) < 0) {
                    truncated = decimal.round(new MathContext(decimal.precision() - decimal.scale(), RoundingMode.CEILING));
                } else {
                    truncated = decimal.round(new MathContext(decimal.precision() - decimal.scale(), RoundingMode.FLOOR));
                }

                try {
                    // longValueExact throws when the value is out of range, and that is reported
                    // as a failed cast.
                    return Long.valueOf(truncated.longValueExact());
                } catch (Exception e) {
                    throw ErrorFactory3.error("The value \'{0}\' can\'t be cast to LONG.", text);
                }
            }

            if(typeCode == Types.INTEGER) {
                if(value instanceof Boolean) {
                    return Integer.valueOf(((Boolean)value).booleanValue()?1:0);
                }
                String text = converter.asString(value);
                double number;
                try {
                    number = Double.parseDouble(text);
                } catch (Exception e) {
                    throw ErrorFactory3.error("The value \'{0}\' can\'t be cast to INTEGER.", text);
                }
                // Parsed as a double and range-checked before the cast, so the fraction is dropped
                // toward zero.
                if(!(number < Integer.MIN_VALUE) && !(number > Integer.MAX_VALUE)) {
                    return Integer.valueOf((int)number);
                }
                throw ErrorFactory3.error("The value \'{0}\' can\'t be cast to INTEGER.", text);
            }

            if(typeCode == Types.SMALLINT) {
                if(value instanceof Boolean) {
                    return Short.valueOf((short)(((Boolean)value).booleanValue()?1:0));
                }
                String text = converter.asString(value);
                float number;
                try {
                    number = Float.parseFloat(text);
                } catch (Exception e) {
                    throw ExceptionWrapper.wrap(e, ErrorCode.SQL);
                }
                // Out-of-range values throw instead of wrapping around.
                if(!(number < Short.MIN_VALUE) && !(number > Short.MAX_VALUE)) {
                    return Short.valueOf((short)((int)number));
                }
                throw ErrorFactory3.error("The value \'{0}\' can\'t be cast to SHORT", text);
            }

            if(typeCode == Types.DOUBLE) {
                String text = converter.asString(value);
                // Only the exact lowercase forms "inf" and "-inf" are treated as infinities.
                if("inf".equals(text)) {
                    return Double.valueOf(Double.POSITIVE_INFINITY);
                }
                return "-inf".equals(text)?Double.valueOf(Double.NEGATIVE_INFINITY):converter.convert(text, typeCode, scale);
            }

            if(typeCode == Types.FLOAT) {
                String text = converter.asString(value);
                if("inf".equals(text)) {
                    return Float.valueOf(Float.POSITIVE_INFINITY);
                }
                return "-inf".equals(text)?Float.valueOf(Float.NEGATIVE_INFINITY):converter.convert(text, typeCode, scale);
            }

            if(typeCode == Types.VARCHAR) {
                String text;
                if(value instanceof DateTimeValue) {
                    DateTimeValue dateTime = (DateTimeValue)value;
                    // Dates and times are formatted on their own; milliseconds are shown only when
                    // they are not zero.
                    if(1 == dateTime.getKind()) {
                        text = dateTime.format("yyyy-MM-dd");
                    } else if(2 == dateTime.getKind()) {
                        if(dateTime.getMillisecond() != 0) {
                            text = dateTime.format("HH:mm:ss.fff");
                        } else {
                            text = dateTime.format("HH:mm:ss");
                        }
                    } else {
                        text = converter.asString(dateTime);
                    }
                } else if(value instanceof byte[]) {
                    // Bytes are decoded as windows-1252.
                    text = new String((byte[])value, Charset.forName("windows-1252"));
                } else {
                    text = converter.asString(value);
                }

                if(text == null) {
                    return null;
                }
                int maxLength = getPrecision(args);
                // The third argument caps the length; -1 means no cap.
                if(maxLength != -1 && text.length() > maxLength) {
                    return text.substring(0, maxLength);
                }
                return text;
            }

            if(typeCode == 66647) {
                String text = converter.asString(value).trim();
                // insert dashes into a 32-digit GUID
                if(text.length() == 32) {
                    String part1 = text.substring(0, 8);
                    String part2 = text.substring(8, 12);
                    String part3 = text.substring(12, 16);
                    String part4 = text.substring(16, 20);
                    String part5 = text.substring(20, text.length());
                    text = part1 + "-" + part2 + "-" + part3 + "-" + part4 + "-" + part5;
                }

                return text;
            }

            // The binary types are handled after this block.
            if(typeCode != Types.BINARY && typeCode != Types.VARBINARY) {
                if(typeCode == Types.LONGVARBINARY) {
                    throw DbException.create(ErrorCode.SQL, "{0} is not supported as a target type for CAST.", Integer.valueOf(typeCode));
                }
                if(typeCode == Types.BOOLEAN) {
                    String text = converter.asString(value);

                    try {
                        return converter.convert(text, typeCode, scale);
                    } catch (Exception e) {
                        BigDecimal decimal;
                        try {
                            // If boolean conversion fails, a number is tried: any nonzero value is
                            // true. If that also fails, the first error is thrown.
                            decimal = (BigDecimal)converter.convert(text, Types.DECIMAL, scale);
                        } catch (Exception e2) {
                            throw e;
                        }

                        return Boolean.valueOf(BigDecimal.ZERO.compareTo(decimal) != 0);
                    }
                }
                return converter.convert(converter.asString(value), typeCode, scale);
            }

            byte[] bytes = context.getValueParser().toBytes(value, null, null);
            if(bytes == null) {
                return bytes;
            }
            int maxLength = getPrecision(args);
            // Binary output is cut to the precision length when one is given.
            if(maxLength != -1 && bytes.length > maxLength) {
                byte[] truncated = new byte[maxLength];
                System.arraycopy(bytes, 0, truncated, 0, maxLength);
                return truncated;
            }
            return bytes;
        } else {
            return null;
        }
    }

    @Override
    public boolean isAggregate() {
        return false;
    }

    /**
     * Returns the type code, precision and scale, in that order, read from the constant argument
     * columns.
     */
    public static int[] parseCastParams(FunctionExpression aliasExpression) throws Exception {
        java.util.List<Expression2> _expressions = aliasExpression.getArguments();
        Object[] arrValues = new Object[_expressions.size()];
        if(_expressions.size() >= 2) {
            Value typeColumn = ((ColumnExpression)_expressions.get(1)).getValue();
            String _datatype = typeColumn.getString((String)null);
            arrValues[1] = _datatype;
        }

        if(_expressions.size() >= 3) {
            Value precisionColumn = ((ColumnExpression)_expressions.get(2)).getValue();
            int _precision = precisionColumn.getInt(-1);
            arrValues[2] = Integer.valueOf(_precision);
        }

        if(_expressions.size() >= 4) {
            Value scaleColumn = ((ColumnExpression)_expressions.get(3)).getValue();
            int _scale = scaleColumn.getInt(-1);
            arrValues[3] = Integer.valueOf(_scale);
        }

        return new int[]{toTypeCode(arrValues), getPrecision(arrValues), getScale(arrValues)};
    }

    /**
     * Maps type-name aliases, case-insensitively, to one canonical name, e.g. "int32" gives "int".
     * Unknown names throw.
     */
    public static int toTypeCode(Object[] args) throws Exception {
        String typeName = (String)args[1];
        typeName = StringUtils.toLower(typeName);
        String canonicalName;
        if(!typeName.equals("varchar") && !typeName.equals("string") && !typeName.equals("nvarchar") && !typeName.equals("nchar") && !typeName.equals("char") && !typeName.equals("text") && !typeName.equals("ntext")) {
            if(typeName.equals("tinyint")) {
                canonicalName = "tinyint";
            } else if(typeName.equals("short") || typeName.equals("smallint") || typeName.equals("int16")) {
                canonicalName = "short";
            } else if(typeName.equals("int") || typeName.equals("integer") || typeName.equals("int32")) {
                canonicalName = "int";
            } else if(typeName.equals("long") || typeName.equals("bigint") || typeName.equals("int64")) {
                canonicalName = "long";
            } else if(typeName.equals("real")) {
                canonicalName = "float";
            } else if(!typeName.equals("double") && !typeName.equals("float")) {
                if(!typeName.equals("decimal") && !typeName.equals("numeric") && !typeName.equals("number")) {
                    if(!typeName.equals("bool") && !typeName.equals("boolean") && !typeName.equals("bit")) {
                        // Names starting with "datetime" must be checked before the wider "date"
                        // prefix.
                        if(!typeName.startsWith("datetime") && !typeName.equals("timestamp")) {
                            if(typeName.startsWith("date")) {
                                canonicalName = "date";
                            } else if(typeName.equals("time")) {
                                canonicalName = "time";
                            } else if(!typeName.equals("guid") && !typeName.equals("uuid")) {
                                if(typeName.equals("binary")) {
                                    canonicalName = "binary";
                                } else if(typeName.equals("varbinary")) {
                                    canonicalName = "varbinary";
                                } else {
                                    if(typeName.equals("longvarbinary")) {
                                        throw DbException.create(ErrorCode.SQL, "{0} is not supported as a target type for CAST.", new Object[]{typeName});
                                    }

                                    throw DbException.create(ErrorCode.SQL, "Unknown datatype: {0}.", new Object[]{typeName});
                                }
                            } else {
                                canonicalName = "uuid";
                            }
                        } else {
                            canonicalName = "datetime";
                        }
                    } else {
                        canonicalName = "boolean";
                    }
                } else {
                    canonicalName = "decimal";
                }
            } else {
                canonicalName = "double";
            }
        } else {
            canonicalName = "string";
        }

        return SqlTypes.getTypeCode(canonicalName);
    }

    public static int getPrecision(Object[] args) throws Exception {
        try {
            if(args.length < 3) {
                return -1;
            } else {
                return ArgUtil.toInt(args[2], -1);
            }
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e, ErrorCode.SQL);
        }
    }

    /**
     * Time and timestamp read their scale from the third argument; all other types read it from
     * the fourth. -1 means none.
     */
    public static int getScale(Object[] args) throws Exception {
        try {
            int typeCode = toTypeCode(args);
            // time and timestamp take their scale from the third argument
            if(typeCode != Types.TIMESTAMP && typeCode != Types.TIME) {
                if(args.length < 4) {
                    return -1;
                } else {
                    return ArgUtil.toInt(args[3], -1);
                }
            } else if(args.length >= 3) {
                typeCode = ArgUtil.toInt(args[2], -1);
                return typeCode;
            } else {
                return -1;
            }
        } catch (Exception e) {
            throw ExceptionWrapper.wrap(e, ErrorCode.SQL);
        }
    }

    /**
     * With UseRSBTime the result is a TimeValue with fraction digits taken from the ticks;
     * otherwise a time DateTimeValue. Any scale below -1 throws.
     */
    private Object convertDateTime(Object value, int scale, boolean useRsbTime) throws Exception {
        if(value instanceof DateTimeValue) {
            DateTimeValue dateTime = (DateTimeValue)value;
            if(useRsbTime) {
                if(scale != -1 && scale > -1) {
                    // The ticks within the second are 100ns units, so multiplying by 100 gives
                    // nanos.
                    int nanos = (int)(dateTime.getTicks() % 10000000L) * 100;
                    int divisor;
                    if(scale <= 9) {
                        divisor = (int)Math.pow(10.0D, (double)(9 - scale));
                        nanos = nanos / divisor * divisor;
                    }

                    value = TimeValue.of(dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), nanos);
                    return value;
                } else if(scale == -1) {
                    value = TimeValue.of(dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), dateTime.getNanos());
                    return value;
                } else {
                    throw DbException.create(ErrorCode.SQL, "The scale value \'{0}\' is invalid in CAST function.", Integer.valueOf(scale));
                }
            } else if(scale == -1) {
                value = ValueConverter.createTime(dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), dateTime.getMillisecond());
                int nanos = dateTime.getNanos();
                if(nanos != 0) {
                    ((DateTimeValue)value).setNanos(nanos);
                }

                return value;
            } else if(scale > -1) {
                int nanos = dateTime.getNanos();
                if(scale < 9) {
                    int divisor = (int)Math.pow(10.0D, (double)(9 - scale));
                    nanos = nanos / divisor * divisor;
                }

                value = ValueConverter.createTime(dateTime.getHour(), dateTime.getMinute(), dateTime.getSecond(), nanos / 1000000);
                // Nanos are set only when they hold more precision than whole milliseconds.
                if(nanos % 1000000 > 0) {
                    ((DateTimeValue)value).setNanos(nanos);
                }

                return value;
            } else {
                throw DbException.create(ErrorCode.SQL, "The scale value \'{0}\' is invalid in CAST function.", Integer.valueOf(scale));
            }
        } else if(scale == -1) {
            return value;
        } else if(scale > -1) {
            TimeValue time = (TimeValue)value;
            int nanos = time.getNanos();
            if(scale <= 9) {
                int divisor = (int)Math.pow(10.0D, (double)(9 - scale));
                nanos = nanos / divisor * divisor;
            }

            value = TimeValue.of(time.getHour(), time.getMinute(), time.getSecond(), nanos);
            return value;
        } else {
            throw DbException.create(ErrorCode.SQL, "The scale value \'{0}\' is invalid in CAST function.", Integer.valueOf(scale));
        }
    }

    private TimeValue.ParseSettings getDateFormat() {
        // Built lazily on first use, with strict parsing turned off.
        if(this.dateFormatSettings == null) {
            this.dateFormatSettings = TimeValue.defaultParseSettings();
            this.dateFormatSettings.strict = false;
        }

        return this.dateFormatSettings;
    }
}
