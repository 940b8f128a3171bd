package LorbeVel;

/**
 * A plan source whose plan is built for each query from the column groups it gives (a RowsNode
 * over the table: the query is sliced vertically, one request per group).
 */
interface DynamicPlanSource extends PlanSource
{
    /** The column groups, one row of column names for each slice. */
    String[][] getRows();
}
