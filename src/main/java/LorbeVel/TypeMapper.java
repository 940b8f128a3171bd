package LorbeVel;

import java.sql.Types;

public class TypeMapper
{
    /**
     * Maps the four JDBC integer type codes to codes 5000 to 5003 and leaves all others as they
     * are.
     */
    public static int toExternal(int type)
    {
        switch(type)
        {
            case Types.TINYINT:
                return 5000;
            case Types.BIGINT:
                return 5003;
            case Types.INTEGER:
                return 5002;
            case Types.SMALLINT:
                return 5001;

            default:
                return type;
        }
    }

    /**
     * The JDBC type code of a type code that may be one of 5000 to 5003: {@link #toInternal}.
     */
    public static int toSqlType(int type)
    {
        return toInternal(type);
    }

    /**
     * Reverses toExternal; codes other than 5000 to 5003 pass through.
     */
    public static int toInternal(int type)
    {
        switch(type)
        {
            case 5000:
                return Types.TINYINT;
            case 5003:
                return Types.BIGINT;
            case 5002:
                return Types.INTEGER;
            case 5001:
                return Types.SMALLINT;

            default:
                return type;
        }
    }
}
