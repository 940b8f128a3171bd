package LorbeVel;

/**
 * The value a cursor gives a WHERE condition (in Cursor.getValues) that the executor ran as a merge
 * join; a query context seeing it records the columns of the merged statement.
 */
final class MergeMarker
{
}
