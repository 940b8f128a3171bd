package LorbeVel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * The column metadata of a table or result in order, with lookup by column name (case
 * insensitive). Key columns are those with the fixed-scale flag.
 */
public class ColumnArrayMetadata extends ArrayList<ColumnSpec> {
	private static final long serialVersionUID = 1L;

	public ColumnArrayMetadata() {
	}

	public ColumnArrayMetadata(ColumnSpec[] columns) {
		if (columns != null) {
			addAll(Arrays.asList(columns));
		}
	}

	public ColumnArrayMetadata(Collection<? extends ColumnSpec> columns) {
		super(columns);
	}

	public int getCount() {
		return size();
	}

	public int getColumnCount() {
		return size();
	}

	public ColumnSpec[] getColumns() {
		return toArray();
	}

	@Override
	public ColumnSpec[] toArray() {
		return toArray(new ColumnSpec[size()]);
	}

	public ColumnSpec getAt(int index) {
		return get(index);
	}

	public ColumnSpec getItem(int index) {
		return get(index);
	}

	public ColumnSpec getColumnAt(int index) {
		return get(index);
	}

	/** The position of the column with the given name, else of the one with the alias name; -1 if none. */
	public int indexOf(String name, String alias) {
		for (int i = 0; i < size(); i++) {
			if (get(i).getColumn() != null && get(i).getColumn().equalsIgnoreCase(name)) {
				return i;
			}
		}
		if (alias != null) {
			for (int i = 0; i < size(); i++) {
				if (get(i).getColumn() != null && get(i).getColumn().equalsIgnoreCase(alias)) {
					return i;
				}
			}
		}
		return -1;
	}

	public int findColumn(String name, String alias) {
		return indexOf(name, alias);
	}

	/** The column with the given name; null when there is none. */
	public ColumnSpec findColumn(String name) {
		int i = indexOf(name, null);
		return i < 0 ? null : get(i);
	}

	public ColumnSpec getColumn(String name) {
		return findColumn(name);
	}

	public ColumnSpec find(String name) {
		return findColumn(name);
	}

	public ColumnSpec lookup(String name) {
		return findColumn(name);
	}

	public boolean contains(String name) {
		return indexOf(name, null) >= 0;
	}

	public boolean containsColumn(String name) {
		return contains(name);
	}

	public boolean hasColumn(String name) {
		return contains(name);
	}

	/** The JDBC type of the named column; VARCHAR when there is no such column. */
	public int getType(String name) {
		ColumnSpec c = findColumn(name);
		return c == null ? java.sql.Types.VARCHAR : c.getDataType();
	}

	public int getColumnType(String name) {
		return getType(name);
	}

	public boolean isKey(int index) {
		return get(index).isFixedScale();
	}

	public boolean isKeyAt(int index) {
		return isKey(index);
	}

	public boolean isKey(String name) {
		ColumnSpec c = findColumn(name);
		return c != null && c.isFixedScale();
	}

	public boolean isKeyColumn(String name) {
		return isKey(name);
	}

	public boolean isReadOnly(String name) {
		ColumnSpec c = findColumn(name);
		return c != null && c.isCaseSensitive();
	}

	public boolean isNullable(String name) {
		ColumnSpec c = findColumn(name);
		return c == null || c.isSearchable();
	}

	public String getName(int index) {
		return get(index).getColumn();
	}

	public String getNameAt(int index) {
		return getName(index);
	}

	public String getColumnNameAt(int index) {
		return getName(index);
	}

	public String getTableNameAt(int index) {
		return get(index).getTable();
	}

	/** A type info attribute of the column at the index; null when not set. */
	public String getAttribute(int index, String attribute) {
		return get(index).lookup(attribute);
	}

	public String getAttributeAt(int index, String attribute) {
		return getAttribute(index, attribute);
	}

	public String getColumnProperty(String name, String attribute) {
		ColumnSpec c = findColumn(name);
		return c == null ? null : c.lookup(attribute);
	}
}
