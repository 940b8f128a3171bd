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
                return 1;
            case Types.TINYINT:
                return 3;
            case Types.SMALLINT:
                return 5;
            case Types.INTEGER:
                return 10;
            case Types.BIGINT:
                return 19;
            case Types.REAL:
                return 7;
            case Types.FLOAT:
            case Types.DOUBLE:
                return 15;
            case Types.DATE:
                return 10;
            case Types.TIME:
                return 8;
            case Types.TIMESTAMP:
                return 23;
            default:
                return size;
        }
    }
}
