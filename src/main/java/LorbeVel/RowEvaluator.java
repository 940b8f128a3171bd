package LorbeVel;

/**
 * A node of the evaluation tree that evaluates to a whole row of a source (a row group read
 * from a cache), rather than to a single value.
 */
interface RowEvaluator extends Clause
{
}
