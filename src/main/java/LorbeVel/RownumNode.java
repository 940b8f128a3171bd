package LorbeVel;

/**
 * A node of the evaluation tree that numbers the rows (ROWNUM): a sub-query filter below it must
 * not cut the rows it reads, as InListFilter's row limit would.
 */
interface RownumNode extends QueryNode
{
}
