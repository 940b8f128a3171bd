package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * An in-memory table: its columns, a lower-case name index and its rows, each row an item whose
 * attributes are the column values in column order (null is kept as EnvironmentContext.nullMarker),
 * read by position (EntryEnumerator) or by the column's name in its own case (LastResultInfo has
 * both an Id column and the written table's key columns, such as ID).
 */
class BulkTable {
	private final ArrayList<ColumnSpec> columns = new ArrayList<ColumnSpec>();
	private final HashMap nameIndex = new HashMap();
	private final ArrayList<String> extraNames = new ArrayList<String>();
	private final List<Parameters> rows = new ArrayList<Parameters>();

	/**
	 * Adds a column; its position is found under its lower-case name.
	 */
	public void addColumn(ColumnSpec column) {
		this.nameIndex.put(column.getColumn().toLowerCase(), Integer.valueOf(this.columns.size()));
		this.columns.add(column);
		this.extraNames.add(column.getColumn());
	}

	/**
	 * Adds one row from its values in column order; values past the last column are dropped.
	 */
	public void addRows(Vector values) throws Exception {
		FeedItemWrapper row = new FeedItemWrapper(new AttributeItem("anonymous", true, false), true);
		for (int i = 0; i < this.columns.size(); i++) {
			Object value = i < values.size() ? values.get(i) : null;
			row.setAttribute(this.columns.get(i).getColumn(), value == null ? (String) EnvironmentContext.nullMarker : value.toString());
		}
		this.rows.add(row);
	}

	public HashMap getNameIndex() {
		return this.nameIndex;
	}

	public List<Parameters> getParameters() {
		return this.rows;
	}

	/** The names of the columns, as a cursor over the table lists them (EntryEnumerator.getNames). */
	public ArrayList<String> getExtraNames() {
		return this.extraNames;
	}

	public ColumnSpec[] getColumns() {
		return this.columns.toArray(new ColumnSpec[this.columns.size()]);
	}
}
