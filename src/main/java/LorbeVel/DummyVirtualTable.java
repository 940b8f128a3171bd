package LorbeVel;

import java.sql.Types;

/**
 * Virtual table with one row and one VARCHAR column "id" whose value is "1".
 */
public class DummyVirtualTable implements CacheResultSet {

	private static final TableInfo TABLE_INFO = new TableInfo(null, null, "#dummy", "VIRTUAL TABLE", null, null,
			true, null);
	private static final ColumnSpec[] COLUMNS = new ColumnSpec[1];

	static {
		COLUMNS[0] = ColumnSpec.copyWithValues(0, "#dummy", "#dummy", "id", "id", new ColumnSpec("id", Types.VARCHAR, 0));
	}

	private static final Object[] values;

	static {
		values = new Object[1];
		values[0] = new Object[] { "1" };
	}

	private int rowIndex = -1;

	public static DummyVirtualTable newInstance() {
		return new DummyVirtualTable();
	}

	public static TableInfo getTableInfo() {
		return TABLE_INFO;
	}

	public static boolean isVirtualTable(TableName table) {
		return isReservedName(table.getName());
	}

	public static boolean isReservedName(String name) {
		return ExpressionUtils.isDummyTable(name);
	}

	public static CacheResultSet create() {
		return newInstance();
	}

	public boolean isEof() throws Exception {
		return false;
	}

	@Override
	public boolean next() throws Exception {
		// Only the first call returns true; later calls return false.
		rowIndex++;
		return rowIndex == 0;
	}

	@Override
	public boolean seek(int pos) throws Exception {
		// Only -1, the position before the first row, can be reached.
		if (pos == -1) {
			rowIndex = -1;
			return true;
		}
		return false;
	}

	public void reset() throws Exception {}

	@Override
	public ColumnSpec[] getColumns() throws Exception {
		return COLUMNS;
	}

	@Override
	public Object getValue(int index) throws Exception {
		// Always reads the single row; out-of-range indexes return null.
		return index >= 0 && index < getColumnCount() ? ((Object[]) values[0])[index] : null;
	}

	@Override
	public Object getValue(int row, int column) throws Exception {
		// The row argument is checked against the column count and used as a column index.
		return row >= 0 && row < getColumnCount() ? ((Object[]) values[0])[row] : null;
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	public int getRowId() throws Exception {
		return -1;
	}

	public void setConstraints(ResultHandler handler) {}
	
}
