package LorbeVel;

/**
 * The key of a row in a sorted row map.
 */
interface RowKey extends SortKey
{
}
