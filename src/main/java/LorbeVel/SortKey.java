package LorbeVel;

/**
 * The key a row is sorted by (the values of its ORDER BY or window order items). In lookup mode a
 * key is compared for finding equal keys rather than for storing.
 */
interface SortKey extends Row
{
    /**
     * Orders this key against another under the query's comparison rules.
     */
    int compareWith(SortKey other, QueryContext3 context);

    void setLookupMode(boolean lookup);
}
