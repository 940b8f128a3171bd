package LorbeVel;

/**
 * Visits the rows a query node evaluates; nodes are told of it through onEvaluate.
 */
interface RowVisitor
{
}
