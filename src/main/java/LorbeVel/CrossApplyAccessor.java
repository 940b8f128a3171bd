package LorbeVel;

/**
 * Gives one output column of a CROSS APPLY result: its description and its value in the current
 * combined row.
 */
interface CrossApplyAccessor
{
    ColumnSpec getColumn() throws Exception;

    /** The value in the current row; source is the source query's result, on its current row. */
    Object getValue(ResultSet2 source) throws Exception;
}
