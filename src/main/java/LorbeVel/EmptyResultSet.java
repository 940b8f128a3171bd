package LorbeVel;

import java.util.List;

/**
 * A result over rows already read into memory (each a Parameters set, an Object[] or a List); with
 * no rows it is an empty result that only reports its row count and columns.
 */
public class EmptyResultSet extends AbstractResultSet {
	private List rows;
	private boolean fullColumnNames;
	private boolean tableAliasAsPrefix = true;
	private boolean batchSupport;

	public EmptyResultSet(SettingsProvider2 settings, AbstractDatabaseCatalog statement, List rows) {
		super(settings, statement);
		this.rows = rows;
	}

	/** Column names include the table name when columns of joined tables are read. */
	public void setFullColumnNames(boolean value) {
		this.fullColumnNames = value;
	}

	/** With full column names, the table alias is used as the prefix. */
	public void setTableAliasAsPrefix(boolean value) {
		this.tableAliasAsPrefix = value;
	}

	public void setBatchSupport(boolean value) {
		this.batchSupport = value;
	}

	@Override
	public int getRowCount() {
		return this.rows == null ? 0 : this.rows.size();
	}

	@Override
	protected Object fetchValue(int index) throws Exception {
		if (this.rows == null || this.rowIndex < 0 || this.rowIndex >= this.rows.size()) {
			return null;
		}
		Object row = this.rows.get(this.rowIndex);
		// An item a script pushed is read by the column's name, not position.
		if (row instanceof FeedItemWrapper) {
			return ((FeedItemWrapper) row).getValue(this.columnSpecs[index].getColumn(), 0);
		}
		if (row instanceof Parameters) {
			return ((Parameters) row).getValueAt(index);
		}
		if (row instanceof Object[]) {
			return ((Object[]) row)[index];
		}
		if (row instanceof List) {
			return ((List) row).get(index);
		}
		return row;
	}

	/** Replaces the rows with the given list and moves before the first row. */
	@Override
	void bindValue(Object newValue) throws Exception {
		if (newValue instanceof List) {
			this.rows = (List) newValue;
			this.rowIndex = -1;
		}
	}
}
