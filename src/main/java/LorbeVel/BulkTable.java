package LorbeVel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * An in-memory table: its columns, a lower-case name index and its rows, each row an item whose
 * attributes are the column values in column order (null is kept as EnvironmentContext.nullMarker).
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
	}

	/**
	 * Adds one row from its values in column order; values past the last column are dropped.
	 */
	public void addRows(Vector values) throws Exception {
		FeedItemWrapper row = new FeedItemWrapper(new AttributeItem(), true);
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

	public ArrayList<String> getExtraNames() {
		return this.extraNames;
	}

	public ColumnSpec[] getColumns() {
		return this.columns.toArray(new ColumnSpec[this.columns.size()]);
	}
}
