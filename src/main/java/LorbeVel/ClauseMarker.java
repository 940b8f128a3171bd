package LorbeVel;

/**
 * Stands for a part of a clause in trace output: the part of the WHERE clause or of the GROUP BY
 * clause that was pushed to the source.
 */
enum ClauseMarker
{
    PARTIAL_WHERE,
    PARTIAL_GROUP_BY
}
