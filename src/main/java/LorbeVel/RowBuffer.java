package LorbeVel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects rows read from a stream: a row opens at its element path, takes name/value columns and
 * is queued when it ends. Rows before the start row (1-based) or among the rows to ignore are
 * dropped, and at most maxRows rows (when positive) are queued. A condition of the form
 * name=value keeps only rows whose column has that value.
 */
public class RowBuffer {
	private boolean collectColumns = true;
	private String condition;
	private int rowsToIgnore;
	private int maxRows = -1;
	private int startRow = 1;

	private String rowPath;
	private boolean inRow;
	private Map<String, String> columns;
	private int rowsRead;
	private int rowsQueued;
	private final Deque<Object[]> ready = new ArrayDeque<Object[]>();
	private Object[] current;

	public void setCollectColumns(boolean collectColumns) {
		this.collectColumns = collectColumns;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public void setRowsToIgnore(int rowsToIgnore) {
		this.rowsToIgnore = rowsToIgnore;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}

	/** Clears all rows and counts; the settings stay. */
	public void reset() {
		this.rowPath = null;
		this.inRow = false;
		this.columns = null;
		this.rowsRead = 0;
		this.rowsQueued = 0;
		this.ready.clear();
		this.current = null;
	}

	public boolean isInRow() {
		return this.inRow;
	}

	public String getRowPath() {
		return this.rowPath;
	}

	public void startRow(String path) {
		this.rowPath = path;
		this.inRow = true;
		this.columns = new LinkedHashMap<String, String>();
	}

	/** Adds a column of the open row; with column collection off only the first value of a name is kept. */
	public void addColumn(String path, String name, String value) {
		if (!this.inRow || name == null) {
			return;
		}
		if (!this.collectColumns && this.columns.containsKey(name)) {
			return;
		}
		this.columns.put(name, value);
	}

	public void endRow() {
		if (!this.inRow) {
			return;
		}
		this.inRow = false;
		this.rowsRead++;
		if (this.rowsRead <= this.rowsToIgnore || this.rowsRead < this.startRow) {
			return;
		}
		if (this.maxRows > 0 && this.rowsQueued >= this.maxRows) {
			return;
		}
		if (!matchesCondition()) {
			return;
		}
		this.rowsQueued++;
		this.ready.add(new Object[] { this.rowPath + "[" + this.rowsRead + "]", this.columns });
	}

	private boolean matchesCondition() {
		if (this.condition == null || this.condition.trim().isEmpty()) {
			return true;
		}
		int eq = this.condition.indexOf('=');
		if (eq < 0) {
			return this.columns.containsKey(this.condition.trim());
		}
		String name = this.condition.substring(0, eq).trim();
		String value = this.condition.substring(eq + 1).trim();
		if (value.length() >= 2 && (value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\""))) {
			value = value.substring(1, value.length() - 1);
		}
		return value.equals(this.columns.get(name));
	}

	/** Moves to the next queued row; false when none is left. */
	public boolean nextRow() {
		this.current = this.ready.poll();
		return this.current != null;
	}

	/** The key of the current row: its element path with its position. */
	public String getRowKey() {
		return this.current == null ? null : (String) this.current[0];
	}

	/** The columns (name to value) of the current row. */
	@SuppressWarnings("unchecked")
	public Map<String, String> getRowColumns() {
		return this.current == null ? null : (Map<String, String>) this.current[1];
	}

	/** The number of rows queued since the last reset. */
	public int getRowCount() {
		return this.rowsQueued;
	}
}
