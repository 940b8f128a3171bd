package LorbeVel;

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
            case -6:
                return 5000; //Types.TINYINT
            case -5:
                return 5003; //Types.BIGINT
            case 4:
                return 5002; //Types.INTEGER
            case 5:
                return 5001; //Types.SMALLINT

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
                return -6; //Types.TINYINT
            case 5003:
                return -5; //Types.BIGINT
            case 5002:
                return 4; //Types.INTEGER
            case 5001:
                return 5; //Types.SMALLINT

            default:
                return type;
        }
    }
}
