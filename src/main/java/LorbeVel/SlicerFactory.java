package LorbeVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Splits a range condition on a time-span sliced column (Disjunction.splitOn) into one condition
 * per span: the slicer of a date or time column cuts [lower, upper] into consecutive spans of the
 * slicing mode's length. Columns of other types are not split.
 */
abstract class SlicerFactory
{
    /** The ticks (100 ns units) of a second. */
    private static final long TICKS_PER_SECOND = 10000000L;

    /**
     * The disjunctions, one per span, that together cover the range of the given one; null when it
     * is not split.
     */
    abstract List<Disjunction> split(Disjunction range, TimeSpanSlicingMode mode, QueryContext3 context) throws Exception;

    /** The slicer for a column of the given JDBC type. */
    static SlicerFactory forType(int sqlType)
    {
        switch (sqlType)
        {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return new TimeSpanSlicer(sqlType);
            default:
                return new SlicerFactory()
                {
                    @Override
                    List<Disjunction> split(Disjunction range, TimeSpanSlicingMode mode, QueryContext3 context)
                    {
                        return null;
                    }
                };
        }
    }

    private static final class TimeSpanSlicer extends SlicerFactory
    {
        private final int sqlType;

        TimeSpanSlicer(int sqlType)
        {
            this.sqlType = sqlType;
        }

        /**
         * The range needs a lower bound (&gt; or &gt;=) and an upper bound (&lt; or &lt;=) with date-time
         * values. The first span keeps the original lower bound and the last the original upper
         * bound; the spans between are [start, start + span).
         */
        @Override
        List<Disjunction> split(Disjunction range, TimeSpanSlicingMode mode, QueryContext3 context) throws Exception
        {
            Constraint lower = null;
            Constraint upper = null;
            for (Constraint constraint : range.get(0))
            {
                ComparisonOperator op = constraint.getOperator();
                if (op == ComparisonOperator.BIGGER || op == ComparisonOperator.BIGGER_EQUAL)
                {
                    lower = constraint;
                }
                else if (op == ComparisonOperator.SMALLER || op == ComparisonOperator.SMALLER_EQUAL)
                {
                    upper = constraint;
                }
            }
            if (lower == null || upper == null || mode.getTimeSpanSeconds() <= 0)
            {
                return null;
            }
            DateTimeValue from = toDateTime(lower);
            DateTimeValue to = toDateTime(upper);
            if (from == null || to == null)
            {
                return null;
            }
            long start = from.getTicks();
            long end = to.getTicks();
            long step = mode.getTimeSpanSeconds() * TICKS_PER_SECOND;
            if (start >= end || step <= 0)
            {
                return null;
            }
            List<Disjunction> result = new ArrayList<Disjunction>();
            for (long t = start; t < end; t = end - t > step ? t + step : end)
            {
                long next = end - t > step ? t + step : end;
                PredicateList terms = new PredicateList();
                terms.add(t == start ? lower : bound(t, ComparisonOperator.BIGGER_EQUAL, context));
                terms.add(next == end ? upper : bound(next, ComparisonOperator.SMALLER, context));
                result.add(new Disjunction(range.getExpression(), terms));
            }
            return result;
        }

        private Constraint bound(long ticks, ComparisonOperator op, QueryContext3 context) throws Exception
        {
            BaseStatement value = new BaseStatement(new Literal(new SqlValue(sqlType, new DateTimeValue(ticks), null)), null, null);
            value.resolve(context);
            return new Constraint(new ComparableRecord(value, context.getComparator()), op, PropagationMode.ValuePropagation);
        }

        private static DateTimeValue toDateTime(Constraint constraint)
        {
            Operand operand = constraint.getRecord().getOperand();
            if (!operand.hasValue() || operand.isNull())
            {
                return null;
            }
            Object value = operand.getRawValue();
            if (value instanceof DateTimeValue)
            {
                return (DateTimeValue) value;
            }
            return value instanceof Date ? new DateTimeValue((Date) value) : null;
        }
    }
}
