package LorbeVel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.Types;

/**
 * A value with the engine's type codes for it, and the arithmetic the aggregates and parameter
 * binding do on values. The type codes are JDBC type codes; the unsigned integer types use the
 * driver's own codes (994 uint8, 1005 uint16, 1004 uint32, 995 uint64).
 */
public class DialectConstants
{
    /** The type codes of the values a row can hold. */
    public enum types
    {
        int8(Types.TINYINT), int16(Types.SMALLINT), int32(Types.INTEGER), int64(Types.BIGINT),
        uint8(994), uint16(1005), uint32(1004), uint64(995),
        float32(Types.REAL), float64(Types.DOUBLE), decimal(Types.DECIMAL),
        string(Types.VARCHAR), bool(Types.BOOLEAN), dateTime(Types.TIMESTAMP), time(Types.TIME),
        binary(Types.VARBINARY);

        private final int code;

        types(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    /** The type codes of the signed integer values. */
    public enum intTypes
    {
        tinyInt(types.int8), smallInt(types.int16), integer(types.int32), bigInt(types.int64);

        private final types type;

        intTypes(types type)
        {
            this.type = type;
        }

        public int getCode()
        {
            return type.getCode();
        }
    }

    /** The type codes of rows that stand for query tree nodes rather than values. */
    public enum nodeTypes
    {
        group(Types.OTHER);

        private final int code;

        nodeTypes(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return code;
        }
    }

    private final Object value;
    private final boolean nullable;

    public DialectConstants(Object value, boolean nullable)
    {
        this.value = value;
        this.nullable = nullable;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean isNull()
    {
        return value == null;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    /**
     * The type code of the held value, from its Java class; -99 for null or an unknown class.
     */
    public int getTypeCode()
    {
        return typeCodeOf(value);
    }

    static int typeCodeOf(Object value)
    {
        if (value instanceof Byte) return types.int8.getCode();
        if (value instanceof Short) return types.int16.getCode();
        if (value instanceof Integer) return types.int32.getCode();
        if (value instanceof Long) return types.int64.getCode();
        if (value instanceof Float) return types.float32.getCode();
        if (value instanceof Double) return types.float64.getCode();
        if (value instanceof BigDecimal) return types.decimal.getCode();
        if (value instanceof String) return types.string.getCode();
        if (value instanceof Boolean) return types.bool.getCode();
        if (value instanceof DateTimeValue) return types.dateTime.getCode();
        if (value instanceof TimeValue) return types.time.getCode();
        if (value instanceof byte[]) return types.binary.getCode();
        return -99;
    }

    public static Row add(Row a, Row b, QueryContext3 context)
    {
        return arithmetic(a, b, '+');
    }

    public static Row subtract(Row a, Row b, QueryContext3 context)
    {
        return arithmetic(a, b, '-');
    }

    /**
     * Divides a value by a count; integers give a double, decimals keep decimal precision.
     */
    public static Row divide(Row a, long count)
    {
        if (a == null || a.isNull())
        {
            return new IndexedValue2(null);
        }
        Object v = a.getValue();
        if (v instanceof BigDecimal)
        {
            return new IndexedValue2(((BigDecimal)v).divide(BigDecimal.valueOf(count), MathContext.DECIMAL128));
        }
        return new IndexedValue2(toNumber(v).doubleValue() / count);
    }

    /**
     * The value of row converted to the type of target (its type code); the row is returned as it
     * is when the types already agree or the target type is not a value type.
     */
    public static Row convert(ValueBase target, Row row, QueryContext3 context)
    {
        if (row == null || row.isNull())
        {
            return new IndexedValue2(null);
        }
        int code = target.getTypeCode();
        Object v = row.getValue();
        if (code == -99 || code == typeCodeOf(v))
        {
            return row;
        }
        return new IndexedValue2(convertValue(v, code), row.getIndex(), false);
    }

    /**
     * The row in the form used to tell equal values apart: numbers of any class become decimals
     * without trailing zeros, so 1, 1L and 1.0 compare equal; other values are kept.
     */
    public static Row toComparable(Row row, Object metadata, Object format, Object consumer)
    {
        if (row == null || row.isNull())
        {
            return row;
        }
        Object v = row.getValue();
        if (v instanceof Number)
        {
            BigDecimal d = toDecimal((Number)v);
            return new IndexedValue2(d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros(), row.getIndex(), false);
        }
        return row;
    }

    private static Row arithmetic(Row a, Row b, char op)
    {
        if (a == null || a.isNull() || b == null || b.isNull())
        {
            return new IndexedValue2(null);
        }
        Number x = toNumber(a.getValue());
        Number y = toNumber(b.getValue());
        if (x instanceof BigDecimal || y instanceof BigDecimal)
        {
            BigDecimal l = toDecimal(x), r = toDecimal(y);
            return new IndexedValue2(op == '+' ? l.add(r) : l.subtract(r));
        }
        if (x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float)
        {
            double l = x.doubleValue(), r = y.doubleValue();
            return new IndexedValue2(op == '+' ? l + r : l - r);
        }
        long l = x.longValue(), r = y.longValue();
        return new IndexedValue2(op == '+' ? Math.addExact(l, r) : Math.subtractExact(l, r));
    }

    private static Number toNumber(Object v)
    {
        if (v instanceof Number)
        {
            return (Number)v;
        }
        if (v instanceof Boolean)
        {
            return ((Boolean)v) ? 1 : 0;
        }
        return new BigDecimal(v.toString().trim());
    }

    private static BigDecimal toDecimal(Number n)
    {
        if (n instanceof BigDecimal)
        {
            return (BigDecimal)n;
        }
        if (n instanceof BigInteger)
        {
            return new BigDecimal((BigInteger)n);
        }
        if (n instanceof Double || n instanceof Float)
        {
            return BigDecimal.valueOf(n.doubleValue());
        }
        return BigDecimal.valueOf(n.longValue());
    }

    private static Object convertValue(Object v, int code)
    {
        if (code == types.string.getCode())
        {
            return v.toString();
        }
        if (code == types.bool.getCode())
        {
            return v instanceof Boolean ? v : Boolean.valueOf(toNumber(v).doubleValue() != 0);
        }
        if (code == types.int8.getCode()) return toNumber(v).byteValue();
        if (code == types.uint8.getCode()) return toNumber(v).shortValue();
        if (code == types.int16.getCode()) return toNumber(v).shortValue();
        if (code == types.uint16.getCode()) return toNumber(v).intValue();
        if (code == types.int32.getCode()) return toNumber(v).intValue();
        if (code == types.uint32.getCode()) return toNumber(v).longValue();
        if (code == types.int64.getCode()) return toNumber(v).longValue();
        if (code == types.uint64.getCode()) return new BigDecimal(toDecimal(toNumber(v)).toBigInteger());
        if (code == types.float32.getCode()) return toNumber(v).floatValue();
        if (code == types.float64.getCode()) return toNumber(v).doubleValue();
        if (code == types.decimal.getCode()) return toDecimal(toNumber(v));
        return v;
    }
}
