package LorbeVel;

/**
 * A sorted row map that sorts its rows externally, in runs kept on disk.
 */
interface RowMap extends SortedRowMap
{
}
