package LorbeVel;

/**
 * A sorted row map that sorts its entries in memory once they are read.
 */
interface ValueMap extends SortedRowMap
{
}
