package LorbeVel;

/**
 * One column of the data type listing: its name, size and JDBC type code.
 */
final class TypeInfo
{
    final String name;
    final int size;
    final int sqlType;

    TypeInfo(String name, int size, int sqlType)
    {
        this.name = name;
        this.size = size;
        this.sqlType = sqlType;
    }
}
