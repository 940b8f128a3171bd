package LorbeVel;

/**
 * A statement prepared on the MySQL protocol server (COM_STMT_PREPARE), kept in the EntryTable
 * under its id: the parsed statement, the columns of its parameters with the values the client
 * sends for them (COM_STMT_SEND_LONG_DATA, COM_STMT_EXECUTE), and the columns of its result.
 */
final class QueryEntry
{
    final long id;
    final String tableName;
    ExprParser statement;
    ParseResult parseResult;
    ColumnMetadata[] filterColumns;
    Object[] filterValues;
    /** The MySQL types of the values, as the last COM_STMT_EXECUTE that sent them bound them. */
    int[] filterTypes;
    ColumnMetadata[] subclauseColumns;

    QueryEntry(long id, String tableName)
    {
        this.id = id;
        this.tableName = tableName;
    }
}
