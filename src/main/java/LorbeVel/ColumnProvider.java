package LorbeVel;

/**
 * Gives the columns a statement node works on, when the statement is planned.
 */
interface ColumnProvider
{
    RowList<Expression2> plan(ConnectionContext2 connection, Context context, Node node) throws Exception;
}
