package LorbeVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Helpers that build the column descriptions of a result from existing columns: the columns
 * renumbered in result order, and the extra type information (flat ["name","value",...] lists or
 * name/value tables) that a new column takes over from the column it is made from.
 */
final class ResultBuilder {
	private ResultBuilder() {
	}

	/**
	 * The extra type information of the column as a flat ["name","value",...] list; empty when it
	 * has none.
	 */
	static List<String> fromProperties(ColumnSpec column) {
		List<String> entries = column == null ? null : column.getTypeInfoList();
		return entries == null ? new ArrayList<String>() : entries;
	}

	/**
	 * The pairs of the list with the table's pairs merged in: a name in the table replaces the
	 * list's pair of that name.
	 */
	static List<String> mergeInto(List<String> fields, Hashtable<String, String> values) {
		ParameterSet2 merged = ParameterSet2.removeMatching(ParameterSet2.ofValues(fields), values);
		return merged == null ? new ArrayList<String>() : merged.getEntries();
	}

	/**
	 * The extra type information of the column as a name/value table, for the constructors that
	 * take it that way.
	 */
	static Hashtable<String, String> toAttributes(ColumnSpec column) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		List<String> entries = fromProperties(column);
		for (int i = 0; i + 1 < entries.size(); i += 2) {
			if (entries.get(i) != null && entries.get(i + 1) != null) {
				table.put(entries.get(i), entries.get(i + 1));
			}
		}
		return table;
	}

	/**
	 * Copies of the columns numbered by their position in the result (0-based); a null array gives
	 * no columns.
	 */
	static Column[] normalize(Column[] columns) {
		if (columns == null) {
			return new Column[0];
		}
		Column[] result = new Column[columns.length];
		for (int i = 0; i < columns.length; i++) {
			result[i] = Column.withOrdinal(columns[i], i);
		}
		return result;
	}

	/**
	 * The description of a result with the given columns: copies numbered by their position in the
	 * result.
	 */
	static ColumnSpec[] fromColumns(ColumnSpec[] columns) {
		if (columns == null) {
			return new ColumnSpec[0];
		}
		ColumnSpec[] result = new ColumnSpec[columns.length];
		for (int i = 0; i < columns.length; i++) {
			result[i] = ColumnSpec.withId(columns[i], i);
		}
		return result;
	}
}
