package LorbeVel;

/**
 * The meaning of a row count given to a query: a positive count limits the rows, -1 (or any other
 * negative count) means no limit, and SCHEMA_ONLY asks for the columns without rows.
 */
final class RowLimits
{
    static final int SCHEMA_ONLY = -2;

    private RowLimits()
    {
    }

    static boolean isSchemaOnly(int rowCount)
    {
        return rowCount == SCHEMA_ONLY;
    }

    static boolean isLimited(int rowCount)
    {
        return rowCount > 0;
    }
}
