package LorbeVel;

/**
 * Joins a row of one side with a row of the other: gives the combined row, the kind of join and
 * the row used when a side has no match.
 */
interface JoinEvaluator
{
    Target evaluate(Target left, Target right) throws Exception;

    RowMode getJoinType();

    Target getDefaultRow() throws Exception;
}
