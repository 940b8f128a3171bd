package LorbeVel;

/**
 * A part of a query that can be added to a query node as one of its clauses.
 */
interface QueryPart
{
}
