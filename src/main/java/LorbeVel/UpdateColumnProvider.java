package LorbeVel;

/**
 * Gives the columns (with their values) that an update statement node sets, when it is run.
 */
interface UpdateColumnProvider
{
    RowList<Expression2> evaluate(ConnectionContext2 connection, Context context, Node node) throws Exception;
}
