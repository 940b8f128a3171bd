package LorbeVel;

/**
 * What the pushdown's slice map holds for a table whose pushed query is run by a cached plan (the
 * plan splits the query into several requests to the source, see SplittableNode).
 */
interface PlanSource
{
    /** Whether the table's query is run by the cached plan. */
    boolean isCached();

    /** The cached plan; the executor runs a copy of it with the pushed statement. */
    Node getPlan();
}
