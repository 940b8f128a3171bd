package LorbeVel;

import java.sql.Types;

/**
 * Default precisions of JDBC types, for metadata rows that give only a size.
 */
final class DataTypeSizes
{
    private DataTypeSizes()
    {
    }

    /**
     * The precision of a value of the JDBC type: the fixed number of digits (or characters) of
     * numeric, boolean and date/time types; the given size for every other type.
     */
    static int getPrecision(int sqlType, int size)
    {
        switch (sqlType)
        {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return TypeLimits.precisionOf(sqlType);
            default:
                return size;
        }
    }
}
