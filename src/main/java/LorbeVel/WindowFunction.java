package LorbeVel;

import java.util.Date;

/**
 * A time window: TumblingWindow(timestamp, unit, size) cuts time into adjacent windows of size
 * units; HoppingWindow(timestamp, unit, size, hop) into windows of size units that start every
 * hop units (they overlap when hop is less than size). The unit is DAY, HOUR, MINUTE, SECOND or
 * MILLISECOND (a name or a string), size and hop are positive integers. The node's value for a
 * row is the start of the latest window the row's timestamp falls in (NULL when it falls in
 * none), so rows grouped by it share a window. The timestamp is the node's only child.
 */
class WindowFunction extends ConfiguredNodeGroup
{
    private static final String[] TIMESTAMP_FORMATS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd" };

    /** The function call the window was made from. */
    private final FunctionExpression spec;
    /** The length of a window and the distance between window starts, in milliseconds. */
    private final long size;
    private final long hop;

    private WindowFunction(FunctionExpression spec, QueryNode parent, long size, long hop)
    {
        super(spec.getName(), parent);
        this.spec = spec;
        this.size = size;
        this.hop = hop;
    }

    /** The window node of a TumblingWindow or HoppingWindow call. */
    static Clause createWindowOperator(FunctionExpression func, QueryNode parent) throws Exception
    {
        boolean hopping = QueryUtils.equalsIgnoreCase(func.getFunctionName(), "HoppingWindow");
        ColumnList<Expression2> args = func.getArguments();
        if (args == null || args.size() != (hopping ? 4 : 3))
        {
            throw ErrorFactory2.create(new DataSourceException(393217, func.getFunctionName()
                    + (hopping ? " takes (timestamp, unit, size, hop)." : " takes (timestamp, unit, size).")));
        }
        long unit = unitMillis(func, args.get(1));
        long size = unit * count(func, args.get(2));
        long hop = hopping ? unit * count(func, args.get(3)) : size;
        return new WindowFunction(func, parent, size, hop);
    }

    /** The function call the window was made from; its first argument is the timestamp. */
    FunctionExpression getWindowSpec()
    {
        return spec;
    }

    /** Only the first argument, the timestamp, is a child: the others are read when made. */
    @Override
    public void replaceChild(Clause orig, Clause newClause)
    {
        if (orig == null && size() > 0)
        {
            return;
        }
        super.replaceChild(orig, newClause);
    }

    @Override
    public Row evaluate(Target targets) throws Exception
    {
        Row timestamp = isEmpty() ? null : ((Clause) get(0)).evaluate(targets);
        if (timestamp == null || timestamp.isNull())
        {
            return TypedConstant.NULL;
        }
        long time = toMillis(timestamp.getValue());
        long start = Math.floorDiv(time, hop) * hop;
        // With a hop longer than the window, a row between two windows is in none.
        return time - start < size ? new IndexedValue2(new java.sql.Timestamp(start)) : TypedConstant.NULL;
    }

    private static long toMillis(Object value)
    {
        if (value instanceof Date)
        {
            return ((Date) value).getTime();
        }
        if (value instanceof Number)
        {
            return ((Number) value).longValue();
        }
        return DateTime.parse(String.valueOf(value), TIMESTAMP_FORMATS, false).getTime();
    }

    private static long unitMillis(FunctionExpression func, Expression2 arg) throws Exception
    {
        String unit = arg instanceof ColumnExpression ? ((ColumnExpression) arg).getText() : arg.getName();
        unit = unit == null ? "" : unit.toLowerCase();
        switch (unit)
        {
            case "day":
            case "dd":
            case "d":
                return 86400000L;
            case "hour":
            case "hh":
                return 3600000L;
            case "minute":
            case "mi":
            case "n":
                return 60000L;
            case "second":
            case "ss":
            case "s":
                return 1000L;
            case "millisecond":
            case "ms":
                return 1L;
            default:
                throw ErrorFactory2.create(new DataSourceException(393217,
                        "Invalid time unit '" + unit + "' for " + func.getFunctionName() + "."));
        }
    }

    private static long count(FunctionExpression func, Expression2 arg) throws Exception
    {
        Object value = arg.isConstant() ? arg.getConstantValue().getObject() : null;
        if (!(value instanceof Number) || ((Number) value).longValue() <= 0)
        {
            throw ErrorFactory2.create(new DataSourceException(393217,
                    "The window size of " + func.getFunctionName() + " should be a positive integer."));
        }
        return ((Number) value).longValue();
    }
}
