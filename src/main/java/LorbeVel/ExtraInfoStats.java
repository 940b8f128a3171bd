package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Collects interning metrics, forwards them to an optional {@link InterningMetrics} listener
 * and prints a summary report to stdout.
 */
class ExtraInfoStats {

	private final boolean interningEnabled;
	private final HashSet<String> interningAttributes;
	private final InterningMetrics listener;

	private int itemsProcessed    = 0;
	private int poolHits          = 0;
	private int nothingInterned   = 0;

	// Per-attribute metrics - parallel arrays indexed by attribute index (in order of first appearance).
	private final ArrayList<String> attributeNames = new ArrayList<String>();
	private final ArrayList<HashSet<String>> attributeValues = new ArrayList<HashSet<String>>();
	private final ArrayList<Integer> appearanceCounts = new ArrayList<Integer>();
	private final HashMap<String, Integer> attributeIndex = new HashMap<String, Integer>();

	/**
	 * @param interningEnabled   Whether value interning is active.
	 * @param interningAttributes The set of attribute names being interned; only used for the
	 *                           interned/not-interned section of the report.
	 * @param listener           Optional per-attribute sink; pass {@code null} to suppress.
	 */
	public ExtraInfoStats(boolean interningEnabled, HashSet<String> interningAttributes, InterningMetrics listener) {
		this.interningEnabled = interningEnabled;
		this.interningAttributes = interningAttributes;
		this.listener = listener;
	}

	/** Call once per processed item. */
	public void recordItem() {
		itemsProcessed++;
	}

	/** Call when an existing interned list is reused. */
	public void recordPoolHit() {
		poolHits++;
	}

	/** Call when the item contributed nothing that could be interned. */
	public void recordNothingInterned() {
		nothingInterned++;
	}

	/**
	 * Records every (attribute-name, value) pair into the listener and, when interning is
	 * enabled, updates the per-attribute distinct sets and appearance counts. When interning is
	 * disabled and no listener is registered this is a no-op.
	 */
	public void addItems(List<String> items) {
		// Items are read as name,value pairs. An odd trailing name is ignored because the loop
		// needs i + 1 < n.
		if (items == null || (listener == null && !interningEnabled)) {
			return;
		}
		int n = items.size();
		for (int i = 0; i + 1 < n; i += 2) {
			String name = items.get(i);
			if (listener != null) {
				listener.addName(name);
			}
			if (interningEnabled) {
				String val = items.get(i + 1);
				Integer idx = attributeIndex.get(name);
				if (idx == null) {
					idx = attributeNames.size();
					attributeNames.add(name);
					attributeValues.add(new HashSet<String>());
					appearanceCounts.add(0);
					attributeIndex.put(name, idx);
				}
				attributeValues.get(idx).add(val);
				appearanceCounts.set(idx, appearanceCounts.get(idx) + 1);
			}
		}
	}

	/**
	 * Flushes the counts to the listener; no-op if none is registered.
	 *
	 * @param poolSize The current number of interned lists in the pool.
	 */
	public void flushCounts(int poolSize) {
		if (listener == null) {
			return;
		}
		listener.addCounts(poolHits, poolSize, nothingInterned);
	}

	/**
	 * Prints a summary of the metrics to stdout. The per-attribute breakdown is only
	 * included when interning is enabled, since without interning there is no per-attribute
	 * data to report on.
	 *
	 * @param poolSize The current number of interned lists in the pool.
	 */
	public void printReport(int poolSize) {
		// The total counts every recorded kind, so "Items processed" is larger than the recordItem
		// count alone.
		int total = itemsProcessed + poolHits + nothingInterned;
		System.out.println("[ExtraInfoBuilder Metrics]");
		printRow("Items processed",                          "" + total);
		printRow("Interned lists reused (pool hits)",        "" + poolHits);
		printRow("Interned lists created (pool size)",       "" + poolSize);
		printRow("Items with nothing interned",              "" + nothingInterned);
		// Guarded so an empty run never divides by zero. For example, 3 hits and 1 item give a
		// reuse rate of 75.00%.
		if (itemsProcessed + poolHits > 0) {
			double reusePercent = (double) poolHits / (itemsProcessed + poolHits) * 100.0;
			printRow("Interned reuse rate", formatPercent(reusePercent) + "%");
		}

		if (interningEnabled) {
			// Build a sorted index array once, then emit both sections from it.
			int[] sorted = sortByReuse();
			printAttributes(sorted, true,  "  Interned attributes (most reused first):");
			printAttributes(sorted, false, "  Not interned attributes - interning candidates (most reused first):");
		}
	}

	/**
	 * Returns an array of indices into {@link #attributeNames} sorted by descending reuse
	 * (appearances per distinct value), using the number of appearances as a tie-breaker.
	 */
	private int[] sortByReuse() {
		// Selection sort, O(n²) in the number of distinct attributes; acceptable for a report.
		int size = attributeNames.size();
		int[] sorted = new int[size];
		boolean[] used = new boolean[size];
		for (int i = 0; i < size; i++) {
			// Find the highest-reuse item among those not yet placed.
			int best = -1;
			for (int j = 0; j < size; j++) {
				if (!used[j] && (best < 0 || ranksBefore(j, best))) {
					best = j;
				}
			}
			used[best] = true;
			sorted[i] = best;
		}
		return sorted;
	}

	/**
	 * Prints the attributes in {@code sorted} order whose interning state matches
	 * {@code wantInterned}. Prints nothing when no attribute matches.
	 */
	private void printAttributes(int[] sorted, boolean wantInterned, String header) {
		int count = 0;
		for (int attrIdx : sorted) {
			String name = attributeNames.get(attrIdx);
			// Names are looked up in interningAttributes by their lookup key, not as written.
			if (interningAttributes.contains(StringUtils.toLookupKey(name)) != wantInterned) {
				continue;
			}
			if (count == 0) {
				System.out.println(header);
				System.out.println("    " + padName("Attribute")
				                   + StringUtils.pad("Distinct",      14, false)
				                   + StringUtils.pad("Appearances",   14, false)
				                   + StringUtils.pad("Reuse factor",  14, false));
			}
			count++;
			int distinct    = attributeValues.get(attrIdx).size();
			int appearances = appearanceCounts.get(attrIdx);
			// An attribute with no distinct values reports a reuse of 0 instead of dividing by
			// zero.
			double reuse    = distinct > 0 ? (double) appearances / distinct : 0;
			System.out.println("    " + padName(name)
			                   + StringUtils.pad("" + distinct,          14, false)
			                   + StringUtils.pad("" + appearances,       14, false)
			                   + StringUtils.pad(formatPercent(reuse),   14, false));
		}
	}

	/** Formats a value as {@code "X.XX"} with exactly two decimal places. */
	private static String formatPercent(double v) {
		// Works only for non-negative values. For example, 12.345 becomes 1235 hundredths, printed
		// as "12.35".
		long hundredths = Math.round(v * 100);
		long hundredth  = hundredths % 100;
		return (hundredths / 100) + "." + (hundredth < 10 ? "0" : "") + hundredth;
	}

	private static void printRow(String label, String value) {
		System.out.println("  " + padName(label) + StringUtils.pad(value, 14, false));
	}

	private static String padName(String s) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < 40) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/** Returns true if attribute {@code a} should appear before attribute {@code b} in the sorted list. */
	private boolean ranksBefore(int a, int b) {
		int distinctA    = attributeValues.get(a).size();
		int distinctB    = attributeValues.get(b).size();
		int appearancesA = appearanceCounts.get(a);
		int appearancesB = appearanceCounts.get(b);
		// Compare appearances per distinct value by cross-multiplication.
		long productA = (long) appearancesA * distinctB;
		long productB = (long) appearancesB * distinctA;
		if (productA != productB) {
			return productA > productB;
		}
		// Tie-breaker: more total appearances ranks first.
		return appearancesA > appearancesB;
	}

}
