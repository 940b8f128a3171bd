package LorbeVel;

import java.sql.Types;

/**
 * The type of an arithmetic result from the types of its two operands: the operand type that can
 * hold the other's values (floating point over decimal over the wider integer), a date-time type
 * over numbers, and text when the operands have nothing in common.
 */
final class TypePromotion
{
    private TypePromotion()
    {
    }

    public static int promote(int left, int right)
    {
        if (left == right)
            return left;
        int leftRank = rank(left);
        int rightRank = rank(right);
        if (leftRank < 0 || rightRank < 0)
            return Types.VARCHAR;
        return leftRank >= rightRank ? left : right;
    }

    /** The place of a type in the promotion order; -1 for types that take part in none. */
    private static int rank(int type)
    {
        switch (type)
        {
        case Types.BIT:
        case Types.BOOLEAN:
            return 0;
        case Types.TINYINT:
            return 1;
        case Types.SMALLINT:
            return 2;
        case Types.INTEGER:
            return 3;
        case Types.BIGINT:
            return 4;
        case Types.DECIMAL:
        case Types.NUMERIC:
            return 5;
        case Types.REAL:
            return 6;
        case Types.FLOAT:
        case Types.DOUBLE:
            return 7;
        case Types.DATE:
        case Types.TIME:
            return 8;
        case Types.TIMESTAMP:
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return 9;
        default:
            return -1;
        }
    }
}
