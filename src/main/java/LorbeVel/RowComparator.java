package LorbeVel;

import java.util.Comparator;

/**
 * Orders the records of a query's filters; a query context hands it to the criteria maps it builds.
 */
interface RowComparator extends Comparator<ComparableRecord> {
}
