package LorbeVel;

/**
 * The columns of a table or result with lookup by name and per-index metadata access. Indexes
 * are 0-based; names match case-insensitively.
 */
public class ColumnList2 extends ColumnList<Column> {
	private static final long serialVersionUID = 1L;

	public ColumnList2() {
	}

	public ColumnList2(Column[] columns) {
		super(columns);
	}

	public int getCount() {
		return size();
	}

	public int getColumnCount() {
		return getCount();
	}

	public String getName(int index) {
		return get(index).getColumnName();
	}

	public String getColumnName(int index) {
		return getName(index);
	}

	public int getType(int index) {
		return get(index).getDataType();
	}

	public int getColumnType(int index) {
		return getType(index);
	}

	/** A type info property of the column at the index; null when not set. */
	public String getString(int index, String property) {
		return get(index).lookup(property);
	}

	public String getColumnProperty(int index, String property) {
		return getString(index, property);
	}

	private Column find(String name) {
		for (Column column : this) {
			if (column.getColumnName() != null && column.getColumnName().equalsIgnoreCase(name)) {
				return column;
			}
		}
		return null;
	}

	public boolean hasColumn(String name) {
		return find(name) != null;
	}

	/** The metadata of the named column; null when there is no such column. */
	public ColumnSpec findColumn(String name) {
		Column column = find(name);
		return column == null || column.getInfo() == null ? null : column.getInfo().getColumn();
	}

	public ColumnSpec getColumn(String name) {
		return findColumn(name);
	}

	@Override
	public Column[] toArray() {
		return toArray(new Column[size()]);
	}
}
