package LorbeVel;

/**
 * A sorted row map that keeps only a bounded number of the smallest keys.
 */
interface ResultMap extends SortedRowMap
{
}
