package LorbeVel;

import java.util.Hashtable;

/**
 * The generated row id counters of a RowCountingXmlWriter, kept between pages: the counts, and in
 * per-element mode the element names and their indexes into the counts.
 */
class RowCounters {
	int[] counts;
	String[] names;
	Hashtable<String, Integer> indexes;

	RowCounters(int[] counts, String[] names, Hashtable<String, Integer> indexes) {
		this.counts = counts;
		this.names = names;
		this.indexes = indexes;
	}
}
